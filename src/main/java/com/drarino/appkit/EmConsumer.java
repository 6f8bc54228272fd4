package com.drarino.appkit;

/**
 * The host app's user, as the host sets it on the kit.
 */
public class EmConsumer {
}
