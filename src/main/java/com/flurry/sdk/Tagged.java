/*
 * Marker interface with no members; implementing it adds only the type.
 */
package com.flurry.sdk;

public interface Tagged {
}
