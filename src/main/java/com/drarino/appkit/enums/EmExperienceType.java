package com.drarino.appkit.enums;

/**
 * The kind of experience the host creates.
 */
public enum EmExperienceType
{
	Suggestions
}
