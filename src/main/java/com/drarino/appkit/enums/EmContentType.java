/*
 * Builds comma-separated lists of content type codes from a list or an array of types; these are
 * the same codes Gson uses through SerializedName.
 */
package com.drarino.appkit.enums;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public enum EmContentType 
{
	@SerializedName("emo")
	Drarino("emo"),
	@SerializedName("gif")
	Gif("gif"),
	@SerializedName("sti")
	Sticker("sti");
	
	private String _type;
	
	EmContentType(String type)
	{
		_type = type;
	}
	
	public static String getContentTypeCsv(List<EmContentType> contentTypes)
	{
		List<EmContentType> tempContentTypes = contentTypes;
		
		// Null or empty input means all types, which gives "emo,gif,sti".
		if(contentTypes != null)
		{
			if(contentTypes.size() == 0)
			{
				tempContentTypes = Arrays.asList(values());
			}
		}
		else
		{
			tempContentTypes = Arrays.asList(values());
		}
		
		String typeCsv = "";
		
		for(EmContentType contentType : tempContentTypes)
		{
			typeCsv += contentType.getType() + ",";
		}
		
		// Drops the trailing comma added by the loop; the list is not empty here, so at least one
		// comma exists.
		typeCsv = typeCsv.substring(0, typeCsv.length() - 1);
		
		return typeCsv;
	}
	
	public static String getContentTypeCsv(EmContentType[] contentTypes)
	{
		if(contentTypes == null)
		{
			// The cast picks the List overload, whose null handling then applies.
			return getContentTypeCsv((List<EmContentType>)null);
		}
		
		return getContentTypeCsv(Arrays.asList(contentTypes));
	}
	
	String getType()
	{
		return _type;
	}
}
