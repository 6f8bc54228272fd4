/*
 * A HashMap from string keys to values of any type, with no added behavior.
 */
package com.flurry.sdk;

import java.util.HashMap;

public final class ParamMap extends HashMap<String, Object> {
}
