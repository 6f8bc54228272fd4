package com.gartabex.android;

import android.os.Handler;

import com.gartabex.npi.UIHandler;

/**
 * Runs listener callbacks on the thread of the given handler (the UI thread when it was made there).
 */
public class ListenerRunnable implements UIHandler {

    private final Handler handler;

    public ListenerRunnable(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        // Already on the handler's thread: run now, as Activity.runOnUiThread does.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
