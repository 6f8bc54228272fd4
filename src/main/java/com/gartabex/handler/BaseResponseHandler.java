package com.gartabex.handler;

import android.os.Handler;

/**
 * Receives the responses of an asynchronous request on its own looper.
 */
public abstract class BaseResponseHandler extends Handler {
}
