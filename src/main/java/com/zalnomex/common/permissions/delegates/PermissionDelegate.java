/*
 * Base for delegates that hold one target and make permission calls on its behalf; the
 * package-private constructor limits subclasses to this package.
 */
package com.zalnomex.common.permissions.delegates;

import android.content.Context;
import android.support.annotation.NonNull;

public abstract class PermissionDelegate<T> {
    private T target;

    PermissionDelegate(T target) {
        this.target = target;
    }

    public abstract void requestPermission(@NonNull String[] permissions, int code);

    public abstract Context getContext();

    public abstract boolean shouldShowRequestPermissionRationale(@NonNull String[] permissions);

    T getTarget() {
        return target;
    }
}
