/*
 * Maps an integer age to a bracket, and Gson writes each constant under its SerializedName label.
 * A per-country minimum-age check runs first and gives null on failure. Otherwise the age drops
 * through rising upper bounds to the first bracket that fits.
 */
package com.drarino.appkit.enums;

import com.google.gson.annotations.SerializedName;

public enum EmAgeGroup
{
	@SerializedName("unknown")
	Unknown,
	@SerializedName("0-12")
	Age_0_12,
	@SerializedName("13-15")
	Age_13_15,
	@SerializedName("16-17")
	Age_16_17,
	@SerializedName("18-20")
	Age_18_20,
	@SerializedName("21-24")
	Age_21_24,
	@SerializedName("25-34")
	Age_25_34,
	@SerializedName("35-44")
	Age_35_44,
	@SerializedName("45-54")
	Age_45_54,
	@SerializedName("55-64")
	Age_55_64,
	@SerializedName("65+")
	Age_65_plus;
	
	public static EmAgeGroup getAgeGroup(int age)
	{
		// Applies USA rules.
		return getAgeGroup(age, EmCountryCode.USA);
	}
	
	public static EmAgeGroup getAgeGroup(int age, EmCountryCode countryCode)
	{
		// For example, age 30 with USA passes age > 13, fails the tests below 16, 18, 21 and 25,
		// and returns Age_25_34.
		boolean validAge = validateAgePolicy(age, countryCode);
		if(!validAge)
		{
			return null;
		}
		
		if(age < 16)
		{
			return Age_13_15;
		}		
		if(age < 18)
		{
			return Age_16_17;
		}
		if(age < 21)
		{
			return Age_18_20;
		}
		if(age < 25)
		{
			return Age_21_24;
		}
		if(age < 35)
		{
			return Age_25_34;
		}		
		if(age < 45)
		{
			return Age_35_44;
		}
		if(age < 55)
		{
			return Age_45_54;
		}
		if(age < 65)
		{
			return Age_55_64;
		}
		else
		{
			return Age_65_plus;
		}
	}

	private static boolean validateAgePolicy(int age, EmCountryCode countryCode)
	{
		// The bounds are strict, so Germany and France need 17 or more, and every other code needs
		// 19 or more.
		switch (countryCode)
		{		
		case USA:
		case Canada:
			return age > 13;
		
		case Germany:
		case France:
			return age > 16;
	
		default:
			return age > 18;
		}
	}
	
}
