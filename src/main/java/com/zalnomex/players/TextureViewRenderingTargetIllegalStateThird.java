/*
 * Holds one eagerly built instance, returned by create, whose call returns a newly allocated
 * IllegalStateException with no message each time, so callers never share an exception object.
 */
package com.zalnomex.players;

import android.support.annotation.NonNull;

import rx.functions.Func0;

final class TextureViewRenderingTargetIllegalStateThird implements Func0<IllegalStateException> {
    private static final TextureViewRenderingTargetIllegalStateThird instance = new TextureViewRenderingTargetIllegalStateThird();

    @NonNull
    public static Func0<IllegalStateException> create() {
        return instance;
    }

    private TextureViewRenderingTargetIllegalStateThird() { }

    @Override
    public IllegalStateException call() {
        return new IllegalStateException();
    }
}
