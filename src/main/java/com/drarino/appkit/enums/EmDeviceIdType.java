package com.drarino.appkit.enums;

/**
 * Where the identity's device ID comes from.
 */
public enum EmDeviceIdType
{
	AAID
}
