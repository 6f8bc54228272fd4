/*
 * Caches ad objects per ad unit id through weak references, so the cache alone never keeps an ad
 * alive. get returns the cached instance only if it is still reachable and passes every validator.
 * A collected entry is pruned, and an instance that fails any validator is passed to the
 * subclass's invalidate and evicted. put keys by the ad's own getAdUnitId and returns the replaced
 * instance if it is still alive. All map access synchronizes on this object.
 */
package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.validators.AdSourceValidator;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class AdSource<T1 extends Ad, T2 extends T1> {

    @NonNull
    private final Map<String, WeakReference<T2>> adRefInstances = new HashMap<>();

    protected AdSource() {
    }

    @Nullable
    @SafeVarargs
    public final T2 get(@NonNull String key, @NonNull AdSourceValidator<T1>... validators) {
        synchronized (this) {
            final WeakReference<T2> weakRef = adRefInstances.get(key);
            T2 instance = weakRef == null ? null : weakRef.get();

            if (instance == null) {
                if (weakRef != null) {
                    // Only a stale entry is removed here; remove takes the same monitor again,
                    // which Java's reentrant locks allow.
                    remove(key);
                }
            } else {
                for (AdSourceValidator<T1> validator : validators) {
                    if (!validator.isValid(instance)) {
                        invalidate(instance);
                        remove(key);
                        instance = null;
                        break;
                    }
                }
            }

            return instance;
        }
    }

    protected abstract void invalidate(@NonNull T1 adObject);

    @Nullable
    protected T2 put(@NonNull T2 adObject) {
        synchronized (this) {
            final WeakReference<T2> previous = adRefInstances.put(
                    adObject.getAdUnitId(),
                    new WeakReference<>(adObject));
            return previous == null ? null : previous.get();
        }
    }

    @Nullable
    protected T2 remove(@NonNull String key) {
        synchronized (this) {
            final WeakReference<T2> weakRef = adRefInstances.remove(key);
            return weakRef == null ? null : weakRef.get();
        }
    }
}
