package com.gartabex.handler;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the calling service's events on the looper it is created with.
 */
public abstract class BaseCallingServiceHandler extends Handler {

    public BaseCallingServiceHandler(Looper looper) {
        super(looper);
    }
}
