/*
 * A stateless Func1 singleton that builds a new WebPFrameSequence from each byte array it
 * receives, so it can be passed to an Rx map step.
 */
package com.zalnomex.webp;

import rx.functions.Func1;

final class WebpBytesToFrameSequence implements Func1<byte[], WebPFrameSequence> {
    private static final WebpBytesToFrameSequence instance = new WebpBytesToFrameSequence();

    public static Func1<byte[], WebPFrameSequence> create() {
        return instance;
    }

    private WebpBytesToFrameSequence() {
    }

    @Override
    public WebPFrameSequence call(byte[] bytes) {
        return new WebPFrameSequence(bytes);
    }
}
