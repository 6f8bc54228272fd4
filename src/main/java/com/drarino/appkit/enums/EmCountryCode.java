package com.drarino.appkit.enums;

/**
 * Countries with their own age policy in EmAgeGroup.
 */
public enum EmCountryCode
{
	USA, Canada, Germany, France
}
