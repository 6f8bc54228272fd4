/*
 * Plays a VAST model full screen in landscape and reports playback as local broadcasts.
 * createIntent packs the model and a closable flag, and onCreate unpacks them into a VastView. The
 * view's listener maps clicks, completion, closing and errors onto event strings that sendEvent
 * broadcasts on the "vast_player_events" action. Pause and resume are forwarded to the view, and
 * the completed flag gates the back button.
 */
package com.belbelix.sdk.vast.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.view.WindowManager;

import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.util.VASTLog;
import com.belbelix.sdk.vast.widget.VastView;
import com.google.firebase.perf.metrics.AppStartTrace;

/**
 * Activity for use play VAST media
 */

public class VASTActivity extends Activity {

    /**
     * Set once by onCompleted; until then the back button does nothing.
     */
    private boolean completed = false;
    @Nullable
    private VastView vastView;
    @Nullable
    private VastModel vastModel;

    @NonNull
    public static Intent createIntent(@NonNull final Context context, @NonNull final VastModel vastModel,
                                      final boolean closable) {
        // These extra keys must match those read in onCreate, where a missing closable extra is
        // read as true.
        return new Intent(context, VASTActivity.class)
                .putExtra("vastModel", vastModel)
                .putExtra("closable", closable);
    }

    @Override
    public void onBackPressed() {
        VASTLog.d("VASTActivity", "entered onBackPressed");
        // Super is not called, so back is ignored before completion; afterwards only video_closed
        // is sent, not video_dismissed.
        if (completed) {
            if (vastView != null) {
                vastView.destroy();
            }
            sendEvent("video_closed");
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Records this activity's create time in the Firebase Performance app-start trace before
        // any other work.
        AppStartTrace.setLauncherActivityOnCreateTime(VASTActivity.class.getName());
        super.onCreate(savedInstanceState);

        // check orientation
        int currentOrientation = getResources().getConfiguration().orientation;
        VASTLog.d("VASTActivity", "currentOrientation:" + currentOrientation);
        // When not already landscape, only the orientation request is made and no view is built;
        // setup continues only on an onCreate that runs in landscape.
        if (!(currentOrientation == Configuration.ORIENTATION_LANDSCAPE)) {
            VASTLog.d("VASTActivity", "Orientation is not landscape.....forcing landscape");

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return;
        }
        // hide bars
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together with the no-title request, which Android accepts only before setContentView,
        // this hides the title and status bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        vastModel = intent.getParcelableExtra("vastModel");

        if (vastModel == null) {
            VASTLog.e("VASTActivity", "vastModel is null. Stopping activity.");
            finish();
            return;
        }

        // A model with neither media nor companion has nothing to show, so the activity ends
        // without sending any event.
        if (vastModel.mediaModel == null && vastModel.companionAdModel == null) {
            VASTLog.e("VASTActivity", "Media url and companion object are empty. Stopping activity.");
            finish();
            return;
        }

        vastView = new VastView(this);
        vastView.setVast(vastModel);
        vastView.setCloseButtonEnabled(intent.getBooleanExtra("closable", true));
        vastView.setListener(new VastView.Listener() {
            @Override
            public void onClick() {
                sendEvent("video_clicked");
            }

            @Override
            public void onCompleted() {
                // Guards against repeated completion callbacks, so video_completed is broadcast at
                // most once.
                if (!completed) {
                    completed = true;
                    sendEvent("video_completed");
                }
            }

            @Override
            public void onClosed() {
                // video_dismissed goes first because the receiver unregisters itself on
                // video_closed and would miss anything sent after it.
                sendEvent("video_dismissed");
                sendEvent("video_closed");
                finish();
            }

            @Override
            public void onError() {
                VASTLog.e("VASTActivity", "Error while playing video");
                sendEvent("video_failed");
            }
        });
        setContentView(vastView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (vastView != null) {
            vastView.onPause();
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(VASTActivity.class.getName());
        super.onResume();
        if (vastView != null) {
            vastView.onResume();
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(VASTActivity.class.getName());
        super.onStart();
    }

    private void sendEvent(String message) {
        VASTLog.d(String.format("Video activity sent message [%s]", message));
        // LocalBroadcastManager delivers only within this process; receivers read the event from
        // the "message" extra.
        final Intent intent = new Intent("vast_player_events").putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
