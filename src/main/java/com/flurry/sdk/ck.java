package com.flurry.sdk;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The ids of ads that must not be shown again; cs rejects them.
 */
public final class ck {
    public static ck a;
    public final Set<String> b = Collections.synchronizedSet(new HashSet<String>());
}
