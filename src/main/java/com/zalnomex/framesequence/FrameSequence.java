package com.zalnomex.framesequence;

/**
 * A decoded animation (or still image) ready to be drawn frame by frame.
 */
public abstract class FrameSequence {

    public abstract int getWidth();

    public abstract int getHeight();
}
