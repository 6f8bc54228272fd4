package com.drarino.appkit.enums;

/**
 * Set by the host on the device description.
 */
public enum EmNetworkConnectionType
{
}
