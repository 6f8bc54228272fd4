/*
 * An Rx error action bound to one frame-sequence source: create builds a new handler on every
 * call, and call passes each Throwable straight to that source's handleError.
 */
package com.zalnomex.webp;

import android.support.annotation.NonNull;

import rx.functions.Action1;

final class ZalnomexWebpErrorHandler implements Action1<Throwable> {
    /**
     * Fixed at construction, so a handler never switches to another source.
     */
    @NonNull private final ZalnomexWebpFrameSequenceSource source;

    @NonNull
    private static Action1<Throwable> newInstance(@NonNull ZalnomexWebpFrameSequenceSource source) {
        return new ZalnomexWebpErrorHandler(source);
    }

    @NonNull
    public static Action1<Throwable> create(@NonNull ZalnomexWebpFrameSequenceSource source) {
        return newInstance(source);
    }

    private ZalnomexWebpErrorHandler(@NonNull ZalnomexWebpFrameSequenceSource source) {
        this.source = source;
    }

    @Override
    public void call(Throwable e) {
        source.handleError(e);
    }
}
