package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's token refresh service base (not served): the platform starts it with an
 * intent of action com.google.firebase.INSTANCE_ID_EVENT carrying the new token in the extra
 * "token"; the token is kept in FirebaseInstanceId, then onTokenRefresh runs.
 */
public abstract class FirebaseInstanceIdService extends Service {
    public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    public static final String EXTRA_TOKEN = "token";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            FirebaseInstanceId.getInstance().setToken(intent.getStringExtra(EXTRA_TOKEN));
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
