package com.gartabex.android.notification;

import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;

import com.gartabex.data.GartaBexCall;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.Locale;

/**
 * Keeps the in-call notification (NotificationHandler.IN_CALL_NOTIFICATION) showing the time
 * since the call started: each tick writes the elapsed time ("m:ss", or "h:mm:ss" from an hour
 * on) into the call notification's builder and posts it again. Ticks stop doing anything once
 * the call is no longer connected; NotificationHandler cancels the timer when the call ends.
 */
public class CustomCountDown extends CountDownTimer {

    private static final String TAG = CustomCountDown.class.getSimpleName();

    private final GartaBexAPI gartaBexAPI;
    private final String otherPartyAddress;
    private final String displayName;
    private final long startTime;
    private final NotificationCompat.Builder builder;

    public CustomCountDown(GartaBexAPI gartaBexAPI, String otherPartyAddress, long millisInFuture,
                           long countDownInterval, String displayName, long startTime,
                           NotificationCompat.Builder builder) {
        super(millisInFuture, countDownInterval);
        this.gartaBexAPI = gartaBexAPI;
        this.otherPartyAddress = otherPartyAddress;
        this.displayName = displayName;
        this.startTime = startTime;
        this.builder = builder;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (gartaBexAPI == null || builder == null) {
            return;
        }
        GartaBexCall call = gartaBexAPI.getCallingService().getCall(otherPartyAddress);
        NotificationHandlerWrapper notificationHandler = gartaBexAPI.getNotificationHandler();
        if (call == null || call.getCallState() != GartaBexCall.CallState.CONNECTED
                || !(notificationHandler instanceof NotificationHandler)) {
            return;
        }
        String elapsed = formatElapsed(System.currentTimeMillis() - startTime);
        Logger.debug(TAG, "onTick " + displayName + " " + elapsed);
        builder.setContentText(elapsed);
        ((NotificationHandler) notificationHandler).showNotificationForStaticCalling(builder, call);
    }

    @Override
    public void onFinish() {
    }

    private static String formatElapsed(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
