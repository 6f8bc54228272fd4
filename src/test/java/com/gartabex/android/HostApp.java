package com.gartabex.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.provider.Settings;

import com.gartabex.android.voice.CallHandlingService;
import com.gartabex.android.voice.LinphoneCallStackService;

import org.robolectric.Robolectric;

/**
 * The app as a device hosts it, for tests that start it (@Config(application = HostApp.class)):
 * what the platform gives before the app's own onCreate runs — a microphone, the install-time
 * permissions, a device id, and the app's two call services ready to be bound.
 */
public class HostApp extends GartaBexApplication {
    public CallHandlingService callHandlingService;
    public LinphoneCallStackService linphoneCallStackService;

    @Override
    public void onCreate() {
        // a new process: the flag is static, and narrowed by every start without a microphone
        isCallingEnabled = true;
        // likewise the notification handler, which holds the context and storage of the app that made it
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.gartabex.android.notification.NotificationHandler.class, "instance", null);
        // and the API's analytics, which the first API of a process builds for all later ones
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.gartabex.npi.impl.GartaBexApiImpl.class, "haveAnalyticsBeenInitialized", false);
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf((Application) this).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        callHandlingService = Robolectric.buildService(CallHandlingService.class).create().get();
        linphoneCallStackService = Robolectric.buildService(LinphoneCallStackService.class).create().get();
        bindable(CallHandlingService.class, callHandlingService.onBind(null));
        bindable(LinphoneCallStackService.class, linphoneCallStackService.onBind(null));
        super.onCreate();
    }

    private void bindable(Class<?> service, IBinder binder) {
        shadowOf((Application) this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(this, service), new ComponentName(this, service), binder);
    }
}
