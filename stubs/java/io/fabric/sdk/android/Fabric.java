package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Fabric's kit host (crash reporting; not served): keeps the kits an app starts with,
 * and reports nothing anywhere.
 */
public class Fabric {
    private static final List<Object> KITS = new ArrayList<>();

    public static void with(Context context, Object... kits) {
        Collections.addAll(KITS, kits);
    }

    public static List<Object> getKits() {
        return KITS;
    }
}
