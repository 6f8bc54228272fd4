package com.drarino.appkit.enums;

/**
 * What a plaset trigger matches in typed text.
 */
public enum EmTriggerType
{
	Emoji, Term
}
