/*
 * Hands out integer view ids for views built from JSON, choosing once at class load between the
 * platform's View.generateViewId on API 17 and later and a local atomic counter on older releases;
 * generateId is the only entry point.
 */
package com.belbelix.sdk.nativead.json2view;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

final class ViewIdGenerator {

    @NonNull
    private static IdGenerator generator;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            generator = new ModernIdGenerator();
        } else {
            generator = new CompatIdGenerator();
        }
    }

    static int generateId() {
        return generator.generate();
    }

    private interface IdGenerator {
        int generate();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static final class ModernIdGenerator implements IdGenerator {

        @Override
        public int generate() {
            return View.generateViewId();
        }

    }

    private static final class CompatIdGenerator implements IdGenerator {

        // Next id to hand out; the sequence starts at 1, so 0 is never returned.
        @NonNull
        private static final AtomicInteger nextId = new AtomicInteger(1);

        @Override
        public int generate() {
            // Compare-and-set loop: if another thread moved nextId between the get and the
            // compareAndSet, the swap fails and the loop retries with the fresh value, so
            // concurrent callers get distinct ids. At 0x00FFFFFF the call returns 0x00FFFFFF and
            // stores 1.
            for (;;) {
                final int result = nextId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (nextId.compareAndSet(result, newValue)) {
                    return result;
                }
            }

        }

    }

}
