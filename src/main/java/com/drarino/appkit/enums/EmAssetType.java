/*
 * Pairs each asset type with its file extension and resolves extensions back to types through a
 * map built once in the static block.
 */
package com.drarino.appkit.enums;

import java.util.HashMap;
import java.util.Map;

public enum EmAssetType
{
	PNG("png"), GIF("gif"), WEBM("webm"), MP4("mp4");

	private static Map<String, EmAssetType> _enumLookup;

	static
	{
		_enumLookup = new HashMap<String, EmAssetType>();
		for (EmAssetType assetType : EmAssetType.values())
		{
			_enumLookup.put(assetType.getExtension(), assetType);
		}
	}

	public static EmAssetType getAssetType(final String extension)
	{
		EmAssetType assetType = null;
		// Null input stays null, but any unmatched extension falls back to PNG, as "JPG" does once
		// lowercased to "jpg".
		if (extension != null)
		{
			final String lowerCaseExtension = extension.toLowerCase();
			assetType = _enumLookup.get(lowerCaseExtension);
			if (assetType == null)
			{
				assetType = EmAssetType.getDefault();
			}
		}
		return assetType;
	}

	private static EmAssetType getDefault()
	{
		return EmAssetType.PNG;
	}

	private String _extension;

	EmAssetType(final String extension)
	{
		_extension = extension;
	}

	public String getExtension()
	{
		return _extension;
	}
}
