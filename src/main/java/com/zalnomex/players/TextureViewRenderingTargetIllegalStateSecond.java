/*
 * A stateless Func0 singleton: create always hands back the same instance, and each call builds a
 * new IllegalStateException with no message for an Rx chain to use.
 */
package com.zalnomex.players;

import android.support.annotation.NonNull;

import rx.functions.Func0;

final class TextureViewRenderingTargetIllegalStateSecond implements Func0<IllegalStateException> {
    private static final TextureViewRenderingTargetIllegalStateSecond instance = new TextureViewRenderingTargetIllegalStateSecond();

    @NonNull
    public static Func0<IllegalStateException> create() {
        return instance;
    }

    private TextureViewRenderingTargetIllegalStateSecond() { }

    @Override
    public IllegalStateException call() {
        return new IllegalStateException();
    }
}
