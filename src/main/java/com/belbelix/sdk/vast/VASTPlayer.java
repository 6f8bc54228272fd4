/*
 * Loads a VAST ad document in the background and later shows it in VASTActivity, reporting
 * progress to an optional listener. prepareVastModel clears any previous model and starts a worker
 * thread that builds a VastModel; only the newest load may store its model or report ready. play()
 * needs that model and a network connection, registers a receiver for player events and starts the
 * activity. Ready and error callbacks are posted to the UI thread, which requires the context to
 * be an Activity whenever a listener is set.
 */
package com.belbelix.sdk.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.content.LocalBroadcastManager;

import com.belbelix.sdk.vast.activity.VASTActivity;
import com.belbelix.sdk.vast.domain.CompanionAdPicker;
import com.belbelix.sdk.vast.domain.IconPicker;
import com.belbelix.sdk.vast.domain.MediaPicker;
import com.belbelix.sdk.vast.domain.Vast;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.domain.VastParseException;
import com.belbelix.sdk.vast.domain.VastProcessException;
import com.belbelix.sdk.vast.util.NetworkChecker;
import com.belbelix.sdk.vast.util.VASTLog;

import java.io.IOException;

public class VASTPlayer {

    public interface VASTPlayerListener {

        void vastReady();

        void vastShow();

        void vastClick();

        void vastComplete();

        void vastClose();

        void vastDismiss();

        void vastError(int error);
    }

    @NonNull
    public static final String VAST_PLAYER_EVENTS = "vast_player_events";

    /**
     * Codes passed to vastError; this class raises only no network, XML parse, schema validation,
     * post validation and video open-or-read.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NO_NETWORK = 1;
    public static final int ERROR_XML_OPEN_OR_READ = 2;
    public static final int ERROR_XML_PARSE = 3;
    public static final int ERROR_SCHEMA_VALIDATION = 4;
    public static final int ERROR_POST_VALIDATION = 5;
    public static final int ERROR_EXCEEDED_WRAPPER_LIMIT = 6;
    public static final int ERROR_VIDEO_PLAYBACK = 7;
    public static final int ERROR_VIDEO_LOAD = 8;
    public static final int ERROR_VIDEO_OPEN_OR_READ = 9;

    @NonNull
    private final Context context;

    private final boolean allowSkip;

    @Nullable
    private final VASTPlayerListener listener;

    // instance members
    @Nullable
    @VisibleForTesting
    volatile VastModel vastModel;

    /**
     * Token of the newest prepareVastModel call; a worker whose token no longer matches discards
     * its result.
     */
    @Nullable
    private volatile Object currentLoad;

    public VASTPlayer(@NonNull final Context context,
                      final boolean allowSkip,
                      @Nullable final VASTPlayerListener listener) {

        this.context = context;
        this.listener = listener;
        this.allowSkip = allowSkip;
    }

    @VisibleForTesting
    void sendReady() {

        VASTLog.d("VASTPlayer", "sendReady");

        // The context is cast to Activity to post onto its UI thread; a non-Activity context with
        // a listener throws ClassCastException here.
        if (listener != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.vastReady();
                }
            });
        }
    }

    @VisibleForTesting
    void sendError(final int errorCode) {

        VASTLog.d("VASTPlayer", "sendError[" + errorCode + "]");
        if (listener != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    listener.vastError(errorCode);
                }
            });
        }
    }

    public void play() {

        VASTLog.d("VASTPlayer", "play");

        if (vastModel != null) {
            if (NetworkChecker.isConnected(context)) {
                // vastShow runs directly on the caller's thread, before the activity starts,
                // unlike the ready and error callbacks.
                if (listener != null) {
                    listener.vastShow();
                }
                final Intent intent = VASTActivity.createIntent(context, vastModel, allowSkip);
                // Each shown ad registers its own receiver for VAST_PLAYER_EVENTS with the app-wide
                // LocalBroadcastManager, which forwards events to the listener until the ad closes.
                LocalBroadcastManager.getInstance(context).registerReceiver(
                        new VastBroadcastReceiver(this.listener),
                        new IntentFilter(VAST_PLAYER_EVENTS)
                );
                context.startActivity(intent);
            } else {
                sendError(ERROR_NO_NETWORK);
            }
        } else {
            // A missing model, whether never loaded, still loading or failed, is reported as an
            // open-or-read error.
            sendError(ERROR_VIDEO_OPEN_OR_READ);
        }
    }

    public void prepareVastModel(@NonNull final String vastData) {

        VASTLog.v("VASTPlayer", "loadVideoWithData" + System.getProperty("line.separator") + vastData);

        final Object load = new Object();
        // Clearing the model and setting a fresh token together makes any earlier worker stale, so
        // play() cannot show an old ad while a new one loads.
        synchronized (this) {
            vastModel = null;
            currentLoad = load;
        }

        // Without a network no worker starts and the model stays null.
        if (NetworkChecker.isConnected(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Parsing and model preparation run on this new thread, off the caller's
                        // thread.
                        Vast vast = Vast.process(vastData);
                        final VastModel model = VastModel.
                                Processor.
                                prepare(vast, new MediaPicker(context), new IconPicker(), new CompanionAdPicker(context));

                        // The token check and assignment share the lock with the reset above, so a
                        // newer call cannot slip in between them.
                        synchronized (VASTPlayer.this) {
                            if (currentLoad != load) {
                                return;
                            }
                            vastModel = model;
                        }

                        // The model is assigned before ready fires, so play() called from
                        // vastReady finds it. A model that could not be prepared is an error.
                        if (model != null) {
                            sendReady();
                        } else {
                            sendError(ERROR_POST_VALIDATION);
                        }
                    } catch (final VastProcessException e) {
                        VASTLog.e(e.getMessage(), e);
                        // Read without the lock; the volatile token still stops an outdated load
                        // from reporting errors after a newer one began.
                        if (currentLoad == load) {
                            sendError(ERROR_SCHEMA_VALIDATION);
                        }
                    } catch (final VastParseException e) {
                        VASTLog.e(e.getMessage(), e);
                        if (currentLoad == load) {
                            sendError(ERROR_XML_PARSE);
                        }
                    } catch (final IOException e) {
                        VASTLog.e(e.getMessage(), e);
                        if (currentLoad == load) {
                            sendError(ERROR_VIDEO_OPEN_OR_READ);
                        }
                    }
                }
            }).start();
        } else {
            sendError(ERROR_NO_NETWORK);
        }
    }
}
