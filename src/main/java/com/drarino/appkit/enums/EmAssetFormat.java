/*
 * Links each asset format to its short URL token and resolves tokens back to formats through a
 * map. The map is filled once in the static block, keyed by getUrlString.
 */
package com.drarino.appkit.enums;

import java.util.HashMap;
import java.util.Map;

public enum EmAssetFormat
{
	Embeddable("embed"),
	Full("full"),
	Medium("medium"),
	Preview("pre"),
	SquareThumbnail("sq-thumb"),
	Thumbnail("thumb");

	private static Map<String, EmAssetFormat> _enumLookUp;

	static
	{
		_enumLookUp = new HashMap<String, EmAssetFormat>();
		for (EmAssetFormat assetFormat : EmAssetFormat.values())
		{
			_enumLookUp.put(assetFormat.getUrlString(), assetFormat);
		}
	}

	public static EmAssetFormat getAssetFormat(final String urlString)
	{
		if (urlString == null)
		{
			return null;
		}
		// Lowercasing lets "THUMB" match Thumbnail; null or unmatched strings give null.
		final String lowerCaseUrlString = urlString.toLowerCase();
		return _enumLookUp.get(lowerCaseUrlString);
	}

	private String _urlString;

	EmAssetFormat(final String urlString)
	{
		_urlString = urlString;
	}

	public String getUrlString()
	{
		return _urlString;
	}
}
