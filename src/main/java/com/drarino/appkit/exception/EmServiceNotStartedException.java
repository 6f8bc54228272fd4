package com.drarino.appkit.exception;

/**
 * Thrown when the host uses the kit before startService.
 */
public class EmServiceNotStartedException extends RuntimeException {
}
