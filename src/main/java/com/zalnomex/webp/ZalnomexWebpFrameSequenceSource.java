/*
 * Describes one WebP item from fixed metadata and leaves the real work to the two Observables
 * given at construction. loadFrameSequence decodes the byte stream into a FrameSequence and logs
 * any failure through handleError. loadPosterAsFile returns the poster stream as it was given.
 */
package com.zalnomex.webp;

import android.support.annotation.NonNull;
import android.util.Log;

import com.zalnomex.common.ContextDetails;
import com.zalnomex.framesequence.FrameSequence;
import com.zalnomex.framesequence.view.FrameSequenceSource;

import java.io.File;

import rx.Observable;
import rx.Single;

/**
 * A WebP item whose bytes and poster come from the given streams; decoding errors reach
 * handleError.
 */
public class ZalnomexWebpFrameSequenceSource implements FrameSequenceSource {
    private static final String TAG = "ZalnomexWebpSource";
    private final ContextDetails contextDetails;
    private final String id;
    private final int width;
    private final int height;
    private final int averageColor;
    private final Observable<byte[]> webpBytes;
    private final Observable<File> poster;

    public ZalnomexWebpFrameSequenceSource(ContextDetails contextDetails, String id, int width, int height,
                                           int averageColor, Observable<byte[]> webpBytes, Observable<File> poster) {
        this.contextDetails = contextDetails;
        this.id = id;
        this.width = width;
        this.height = height;
        this.averageColor = averageColor;
        this.webpBytes = webpBytes;
        this.poster = poster;
    }

    @NonNull
    @Override
    public ContextDetails getContextDetails() {
        return contextDetails;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getAverageColorInt() {
        return averageColor;
    }

    @Override
    public String getType() {
        return "webp";
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Single<FrameSequence> loadFrameSequence() {
        // Nothing runs until the Single is subscribed. toSingle expects the byte stream to emit
        // exactly one array, and none or more than one ends in an error. doOnError only logs, so
        // the error still reaches the subscriber.
        return webpBytes.<FrameSequence>map(WebpBytesToFrameSequence.create())
                .doOnError(ZalnomexWebpErrorHandler.create(this))
                .toSingle();
    }

    @Override
    public Observable<File> loadPosterAsFile() {
        return poster;
    }

    /**
     * Package-private, so ZalnomexWebpErrorHandler in the same package, which is handed this
     * source, can reach it; it writes a warning tagged with the item's id.
     */
    void handleError(Throwable e) {
        Log.w(TAG, "frame sequence " + id + " failed", e);
    }
}
