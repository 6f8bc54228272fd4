package com.flurry.sdk;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The ids of ads that must not be shown again; ValidAdFilter rejects them.
 */
public final class BlockedAdIds {
    public static BlockedAdIds instance;
    public final Set<String> ids = Collections.synchronizedSet(new HashSet<String>());
}
