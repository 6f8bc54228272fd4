/*
 * Describes a source of a frame sequence: its size, average color, type, id and context, plus
 * asynchronous loaders.
 */
package com.zalnomex.framesequence.view;

import android.support.annotation.NonNull;

import com.zalnomex.common.ContextDetails;
import com.zalnomex.framesequence.FrameSequence;

import java.io.File;

import rx.Observable;
import rx.Single;

public interface FrameSequenceSource {
    @NonNull
    ContextDetails getContextDetails();

    int getWidth();

    int getHeight();

    int getAverageColorInt();

    String getType();

    String getId();

    /**
     * A Single yields exactly one sequence or one error.
     */
    Single<FrameSequence> loadFrameSequence();

    /**
     * The poster is delivered as a File through an Observable.
     */
    Observable<File> loadPosterAsFile();
}
