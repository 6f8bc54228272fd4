/*
 * Supplies one shared factory object that creates a fresh IllegalStateException on each call, for
 * places where an RxJava Func0 producing an exception is expected.
 */
package com.zalnomex.players;

import android.support.annotation.NonNull;

import rx.functions.Func0;

final class TextureViewRenderingTargetIllegalStateFirst implements Func0<IllegalStateException> {
    private static final TextureViewRenderingTargetIllegalStateFirst instance = new TextureViewRenderingTargetIllegalStateFirst();

    @NonNull
    public static Func0<IllegalStateException> create() {
        return instance;
    }

    private TextureViewRenderingTargetIllegalStateFirst() { }

    @Override
    public IllegalStateException call() {
        return new IllegalStateException();
    }
}
