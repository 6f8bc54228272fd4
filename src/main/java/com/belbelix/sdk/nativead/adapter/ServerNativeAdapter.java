/*
 * Adapts server ad fetching from ServerAdMediationAdapter to native ads. initBelbelixAdapter
 * builds a NativeAdController from a ShowAdCommand, and the native and video calls made on this
 * adapter are passed on to that controller. While no controller exists, each forwarding method
 * does nothing or returns false.
 */
package com.belbelix.sdk.nativead.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.adapters.ServerAdMediationAdapter;
import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.mediation.ImpressionOptions;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.nativead.NativeAdView;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;
import com.belbelix.sdk.nativead.mediation.NativeVideoAdapter;
import com.belbelix.sdk.nativead.mediation.NativeVideoAdapter.NativeAdEventListener;
import com.belbelix.sdk.network.GetAdLoadable;

public class ServerNativeAdapter extends ServerAdMediationAdapter
        implements NativeMediationAdapter, NativeVideoAdapter {

    @NonNull
    private final MediationLogger logger;

    /**
     * Also answers isVideoAllowed before any controller exists.
     */
    private final boolean videoAllowed;

    /**
     * May be null; the controller then uses itself as the checker.
     */
    @Nullable
    private final NativeAdEventListener videoChecker;


    public ServerNativeAdapter(@NonNull Context context,
                        @NonNull GetServerAdCommand getServerAdCommand,
                        boolean videoAllowed,
                        @NonNull GetAdLoadable getAdLoadable,
                        @Nullable NativeAdEventListener videoChecker,
                        @NonNull NativeMediationListener mediationAdapterListener,
                        @NonNull MediationLogger logger) {
        // The listener handed to the superclass is a NativeMediationListener, and the later casts
        // of mediationListener depend on that.
        super(context, getServerAdCommand, getAdLoadable, mediationAdapterListener);

        this.logger = logger;
        this.videoAllowed = videoAllowed;
        this.videoChecker = videoChecker;
    }


    /**
     * The ShowAdCommand supplies the native data and the callbacks; null native data makes the
     * controller constructor throw InvalidConfigurationException, which propagates to the caller.
     */
    @NonNull
    protected NativeAdController createAdapter(@NonNull ShowAdCommand showAdCommand)
            throws InvalidConfigurationException {

        return new NativeAdController(
                context,
                showAdCommand.getNativeData(),
                showAdCommand.getCallbacks(),
                videoAllowed,
                videoChecker,
                (NativeMediationListener) mediationListener,
                logger
        );
    }

    @Override
    protected MediationAdapter initBelbelixAdapter(@NonNull ShowAdCommand showAdCommand)
            throws InvalidConfigurationException {

        return createAdapter(showAdCommand);
    }


    @Override
    @UiThread
    public void renderAdView(@NonNull final NativeAdView adView,
                             @NonNull final VisibilityChecker visibilityChecker,
                             @NonNull final ImpressionOptions impressionOptions) {
        // Each cast to NativeAdController relies on this.adapter holding the controller built by
        // createAdapter.
        if (this.adapter != null) {
            ((NativeAdController) this.adapter).renderAdView(adView, visibilityChecker, impressionOptions);
        }
    }

    @Override
    public void startVideoLoading(boolean showVideo) {
        if (this.adapter != null) {
            ((NativeAdController) this.adapter).startVideoLoading(showVideo);
        }
    }

    @Override
    public boolean isVideoAllowed() {
        return videoAllowed;
    }

    @Override
    public void notifyBannerLoaded() {
        if (this.adapter != null) {
            ((NativeAdController) this.adapter).notifyBannerLoaded();
        }
    }

    /**
     * Check video availability and call onVideoChecked callback with correct status
     *
     * @param eventListener will be used to listen callback
     */
    @Override
    public void checkVideo(@NonNull final NativeAdEventListener eventListener) {
        if (this.adapter != null) {
            ((NativeAdController) this.adapter).checkVideo(eventListener);
        }
    }

    @Override
    public boolean isVideoAvailable() {
        // Reports false until a controller exists.
        return this.adapter != null && ((NativeAdController) this.adapter).isVideoAvailable();
    }

    @Override
    public void clear() {
        if (this.adapter != null) {
            ((NativeAdController) this.adapter).clear();
        }
    }

    @Override
    public int getUniqueId() {
        // Returns the same constant as NativeAdController.getUniqueId.
        return 3;
    }

    @Override
    public void onClose() {
        // Close goes straight to the listener rather than through the controller, guarded by this
        // adapter's own isDestroyed flag.
        if (this.isDestroyed) {
            return;
        }
        ((NativeMediationListener) this.mediationListener).onBannerClose();
    }
}
