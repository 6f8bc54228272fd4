/*
 * Drives one native ad unit: the BaseAd superclass runs mediation, while this class builds the
 * native adapter for each mediation command, forwards adapter events to a NativeAdCallback and
 * renders the loaded ad into a NativeAdView. With dynamic templates enabled, loadMediation also
 * fetches a layout template on a background Loader, and the ad is reported loaded only when a
 * stored template has a layout, no template load is running and the adapter is ready. A template
 * failure clears the ad and fails the whole load. The inner AdapterFactory builds client, server
 * or show adapters, and AdapterListener reports each loaded banner's video completion at most
 * once.
 */
package com.belbelix.sdk.nativead;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.BaseAd;
import com.belbelix.sdk.base.BaseMediationAdapterListener;
import com.belbelix.sdk.base.GetClientAdCommand;
import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.MediationCommand;
import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.device.DeviceUtils;
import com.belbelix.sdk.json2view.DynamicLayoutTemplate;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.mediation.Dumpable;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationAdapterFactory;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.nativead.adapter.NativeAdController;
import com.belbelix.sdk.nativead.adapter.ServerNativeAdapter;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterRegistry;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;
import com.belbelix.sdk.nativead.mediation.NativeVideoAdapter.NativeAdEventListener;
import com.belbelix.sdk.network.DynamicLayoutTemplateLoadable;
import com.belbelix.sdk.network.GetAdCall;
import com.belbelix.sdk.network.GetAdLoadable;
import com.belbelix.sdk.network.HandshakeCall;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.ServerException;
import com.belbelix.sdk.network.VideoReportApiRequest;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.MediationResponse;
import com.belbelix.sdk.user.UserDataStorage;

import java.io.IOException;

/**
 * Native Ad that loads from the network and implements the {@link NativeAd} interface
 */
public class NativeAdImpl extends BaseAd<NativeMediationAdapter> implements NativeAd {

    /**
     * Receives load, click, open, close, failure and completion events; every notify method skips
     * the call while this is null.
     */
    @Nullable
    private NativeAdCallback callback;

    /**
     * Used by renderAdView() to create a view; while null that method logs and returns null.
     */
    @Nullable
    private NativeAdView.Builder adViewBuilder;

    /**
     * Applied to each view passed to renderAdView(NativeAdView) before it is shown, when set.
     */
    @Nullable
    private NativeAdView.Attributes adViewAttributes;

    /**
     * The checker renderAdView uses; callers of showAdView can pass a different one.
     */
    @NonNull
    private final VisibilityChecker visibilityChecker;

    /**
     * Passed to every server and show adapter the factory builds; may be null.
     */
    @Nullable
    private final NativeAdEventListener nativeAdEventListener;

    /**
     * Stays false until a mediation response sets it.
     */
    @VisibleForTesting
    boolean nativeVideoAllowed;

    /**
     * When true, a load also needs a dynamic layout template, and notifyOnAdLoaded waits for it.
     */
    private boolean dynamicTemplateEnabled;

    /**
     * Created on the first template load, then released and nulled in destroy(), after which
     * getTemplateLoader would create a new one.
     */
    @Nullable
    private Loader templateLoader;

    /**
     * Built on first use and reused for every later template load of this instance.
     */
    @Nullable
    private Loader.Loadable templateLoadable;

    /**
     * Unique id of the adapter current at the last reported load; keeps its previous value if no
     * adapter exists at that moment.
     */
    public int adapterUniqueId;

    boolean clearOnDestroy;


    /**
     * Native ads always use the interstitial banner size and the adapters listed by the native
     * registry; the storage is looked up by the ad unit id and the native type.
     */
    NativeAdImpl(
            @NonNull Context context,
            @NonNull String adUnitId,
            @Nullable NativeAdView.Builder adViewBuilder,
            @Nullable NativeAdView.Attributes adViewAttributes,
            @NonNull VisibilityChecker visibilityChecker,
            @Nullable NativeAdEventListener nativeAdEventListener,
            boolean dynamicTemplateEnabled) {
        super(context,
                adUnitId,
                AdType.NATIVE,
                BannerSize.BANNER_SIZE_INTERSTITIAL,
                NativeMediationAdapterRegistry.getAvailableAdapters(),
                AdUnitStorage.getInstance(adUnitId, AdType.NATIVE));

        this.adViewBuilder = adViewBuilder;
        this.adViewAttributes = adViewAttributes;
        this.visibilityChecker = visibilityChecker;
        this.nativeAdEventListener = nativeAdEventListener;
        this.dynamicTemplateEnabled = dynamicTemplateEnabled;
    }

    @Override
    @NonNull
    @UiThread
    protected NativeMediationAdapter buildMediationAdapter(@NonNull MediationCommand mediationCommand)
            throws InvalidConfigurationException {
        return createNativeAdapter(mediationCommand);
    }

    /**
     * The command builds the adapter through a new AdapterFactory whose listener is bound to that
     * same command, so each adapter reports through a listener that knows which command created
     * it.
     */
    @NonNull
    @UiThread
    protected NativeMediationAdapter createNativeAdapter(@NonNull MediationCommand mediationCommand)
            throws InvalidConfigurationException {
        return mediationCommand
                .buildMediationAdapter(
                        new AdapterFactory(
                                new AdapterListener(mediationCommand)
                        )
                );
    }

    /**
     * Writes one line with toString() and the identity hash in hex, such as "NativeAd (id:7,
     * state:READY) {1a2b3c}" for an empty prefix; a Dumpable adapter then writes its own lines
     * indented by two more spaces.
     */
    public void dump(@NonNull Printer printer, @NonNull String prefix) {
        printer.println(prefix + "NativeAd (" + toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");

        if (adapter instanceof Dumpable) {
            ((Dumpable) adapter).dump(printer, prefix + "  ");
        }
    }

    /**
     * Renders only when the ad is ready and has an adapter, otherwise it just logs. A dynamic view
     * is emptied and re-inflated from the stored template, and a missing template stops the show;
     * a fullscreen view is first placed in a dialog; then the adapter renders into the view with
     * the unit's impression options.
     */
    @UiThread
    public void showAdView(@NonNull final NativeAdView adView, @NonNull final VisibilityChecker visibilityChecker) {
        if (isReady() && adapter != null) {
            if (adView instanceof DynamicNativeAdView) {
                // Removes views from an earlier inflate so the template is not inflated on top of
                // them.
                if (adView.getChildCount() > 0) {
                    adView.removeAllViews();
                }
                final DynamicLayoutTemplate template = adUnitStorage.getDynamicLayoutTemplate();
                if (template == null) {
                    Logger.error("Can't show ad ID: " + adUnitId + ". Dynamic template it's not ready. "
                            + "State is " + adState);
                    return;
                }
                ((DynamicNativeAdView) adView).inflate(adView.getContext(), template);
            }
            // The dialog is shown before the adapter renders, so rendering happens into a view
            // already inside the dialog.
            if (adView instanceof FullscreenNativeAdView) {
                showFullscreen((FullscreenNativeAdView) adView);
            }
            adapter.renderAdView(adView, visibilityChecker, adUnitStorage.getImpressionOptions());
        } else {
            Logger.info("Can't show ad ID: " + adUnitId + ". Cause it's not ready. State is " + adState);
        }
    }

    /**
     * clearOnDestroy selects clear() instead of the superclass destroy(); either way the template
     * loader is released and dropped.
     */
    @Override
    public void destroy() {
        if (clearOnDestroy) {
            clear();
        } else {
            super.destroy();
        }
        if (templateLoader != null) {
            templateLoader.release();
            templateLoader = null;
        }
    }

    @Override
    @Nullable
    public NativeAdCallback getCallback() {
        return callback;
    }

    @Override
    @Nullable
    public NativeAdView.Builder getAdViewBuilder() {
        return adViewBuilder;
    }

    @Override
    @Nullable
    public NativeAdView.Attributes getAdViewAttributes() {
        return adViewAttributes;
    }


    /**
     * Mediation starts first; with dynamic templates enabled, a template load also starts, but
     * only when no valid template is stored. Both run side by side, and notifyOnAdLoaded reports
     * only after both have finished.
     */
    @Override
    @UiThread
    public void loadMediation() {
        super.loadMediation();
        if (!dynamicTemplateEnabled) {
            return;
        }
        final DynamicLayoutTemplate template = adUnitStorage.getDynamicLayoutTemplate();
        if (template == null || !template.isValid()) {
            final Loader loader = getTemplateLoader();
            loader.startLoading(getTemplateLoadable(), loaderCallback);

        }
    }

    @Override
    protected void loadMediationSuccess(@NonNull MediationResponse mediationResponse) {
        // Stored before the superclass handles the response, because the adapter factory passes
        // nativeVideoAllowed to the server and show adapters it builds.
        this.nativeVideoAllowed = mediationResponse.isNativeVideoAllowed();
        super.loadMediationSuccess(mediationResponse);
    }

    @Override
    protected void notifyOnAdClicked() {
        if (callback != null) {
            callback.onAdClicked(this);
        }
    }

    @Override
    protected void notifyOnAdClosed() {
        if (callback != null) {
            callback.onAdClosed(this);
        }
    }

    @Override
    protected void notifyOnAdFailed(@NonNull ResponseStatus reason) {
        if (callback != null) {
            callback.onAdFailed(this, reason);
        }
    }

    @Override
    protected void notifyOnAdLoaded() {
        // With dynamic templates enabled, this runs both from the template loader callback and on
        // the normal load path. It stays silent until the stored template has a layout, no template
        // load is running and the ad is ready, so only the later of the two reaches the callback.
        final DynamicLayoutTemplate template;
        if (dynamicTemplateEnabled) {
            template = adUnitStorage.getDynamicLayoutTemplate();
            if (template == null || !template.hasLayout()
                    || (templateLoader != null && templateLoader.isLoading())) {
                return;
            }
            if (!isReady()) {
                return;
            }
        }
        if (callback != null) {
            callback.onAdLoaded(this);
        }
        // Recorded after the callback, so during onAdLoaded the field still holds the previous
        // adapter's id.
        if (adapter != null) {
            adapterUniqueId = adapter.getUniqueId();
        }
    }

    @Override
    protected void notifyOnAdOpened() {
        if (callback != null) {
            callback.onAdOpened(this);
        }
    }

    @Override
    public void reloadAd() {
        loadAd();
    }

    /**
     * Creates a view with the builder, using this ad's context and a null parent, and renders into
     * it; the view is returned even when showAdView declined to render, so it may be empty.
     */
    @Override
    @Nullable
    @UiThread
    public NativeAdView renderAdView() {
        if (adViewBuilder != null) {
            final NativeAdView nativeAdView = adViewBuilder.createAdView(getContext(), null);
            renderAdView(nativeAdView);
            return nativeAdView;
        }
        Logger.info("Can't show ad ID: " + adUnitId + ". No NativeAdView.Builder defined");
        return null;
    }

    @Override
    @UiThread
    public void renderAdView(@NonNull NativeAdView nativeAdView) {
        // Attributes are applied before showAdView, so they are set even when rendering is
        // skipped.
        if (adViewAttributes != null) {
            nativeAdView.setAttributes(adViewAttributes);
        }
        showAdView(nativeAdView, visibilityChecker);

    }

    @Override
    public void setCallback(@Nullable final NativeAdCallback callback) {
        this.callback = callback;
    }

    @Override
    @NonNull
    public String toString() {
        return "id:" + id + ", state:" + adState;
    }

    /**
     * Hosts the view in a translucent fullscreen dialog; the close button dismisses it, and
     * dismissal by any route calls onClose on whichever adapter is current at that moment, not the
     * one present when the dialog was built.
     */
    private void showFullscreen(@NonNull FullscreenNativeAdView nativeAdView) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(@NonNull DialogInterface dialog) {
                if (adapter != null) {
                    adapter.onClose();
                }
            }
        });
        dialog.addContentView(nativeAdView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nativeAdView.setCloseBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Built once, from a handshake call that uses the native adapter list and an HttpClient made
     * with true, plus a second HttpClient made with false for the template download.
     */
    @NonNull
    private Loader.Loadable getTemplateLoadable() {
        if (templateLoadable == null) {
            final HandshakeCall call =
                    new HandshakeCall(adUnitId, availableAdapters, AdType.NATIVE, adUnitStorage, new HttpClient(true));
            templateLoadable = new DynamicLayoutTemplateLoadable(context, adUnitId, adUnitStorage, call, new HttpClient(false));
        }
        return templateLoadable;
    }

    @NonNull
    private Loader getTemplateLoader() {
        if (templateLoader == null) {
            templateLoader = new Loader("Belbelix_Loader_DynamicTemplate");
        }
        return templateLoader;
    }

    /**
     * Handles the end of a template load: a non-null result is stored and triggers
     * notifyOnAdLoaded, which reports only if mediation is also ready; a cancel fails the ad as
     * EMPTY, and a null result or an I/O error fails it as ERROR.
     */
    @NonNull
    private final Loader.Callback loaderCallback = new Loader.Callback() {

        @Override
        @UiThread
        public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            failLoad(ResponseStatus.EMPTY);
        }

        @Override
        @UiThread
        public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            final DynamicLayoutTemplate dynamicLayoutTemplate = ((DynamicLayoutTemplateLoadable) loadable).getResult();
            if (dynamicLayoutTemplate != null) {
                adUnitStorage.setDynamicLayoutTemplate(dynamicLayoutTemplate);
                notifyOnAdLoaded();
            } else {
                failLoad(ResponseStatus.ERROR);
            }

        }

        @Override
        @UiThread
        public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException exception) {
            // Server errors log only their message; other I/O errors also log the exception with
            // its stack trace.
            if (exception instanceof ServerException) {
                Logger.error(exception.getMessage());
            } else {
                Logger.error(exception.getMessage(), exception);
            }
            failLoad(ResponseStatus.ERROR);
        }
    };

    /**
     * A template failure fails the whole ad, once: the mediation load still running is released
     * (the next load gets a fresh loader) and the adapter still loading is invalidated, so neither
     * later reports a load or a second failure for an ad that already failed.
     */
    private void failLoad(@NonNull ResponseStatus responseStatus) {
        clear();
        loadMediationFailure(responseStatus);
        // newAdapter may be null, in which case there is nothing to invalidate.
        if (newAdapter != null) {
            newAdapter.invalidateAd();
        }
    }

    /**
     * Builds native adapters for the three kinds of mediation command; every adapter built by one
     * factory reports to the same listener, which is bound to one command.
     */
    @VisibleForTesting
    class AdapterFactory extends MediationAdapterFactory<NativeMediationAdapter> {

        @NonNull
        private final NativeMediationListener listener;

        private AdapterFactory(@NonNull NativeMediationListener listener) {
            this.listener = listener;
        }

        /**
         * Combines the stored user data, the interstitial size, the device location and the
         * command's network settings into request data, then asks the registry for the adapter
         * registered under the command's network id, passing the global test mode flag.
         */
        @NonNull
        public NativeMediationAdapter createClientAdapter(@NonNull GetClientAdCommand request) throws InvalidConfigurationException {
            final AdRequestData requestData = new AdRequestData.Builder()
                    .setUserProfile(UserDataStorage.getInstance().getUserData())
                    .setBannerSize(BannerSize.BANNER_SIZE_INTERSTITIAL)
                    .setLocation(DeviceUtils.getLocation(context.getApplicationContext()))
                    .setServerParameters(request.getAdNetworkSettings())
                    .build();

            return NativeMediationAdapterRegistry.build(request.getAdNetworkId(),
                    context,
                    requestData,
                    Belbelix.isTestMode(),
                    listener,
                    MediationLogger.LOGGER);
        }

        @NonNull
        public NativeMediationAdapter createServerAdapter(@NonNull GetServerAdCommand request) throws InvalidConfigurationException {
            final String endpoint = request.getRequestData();
            final String token = request.getMediationToken();
            if (TextUtils.isEmpty(endpoint) || TextUtils.isEmpty(token)) {
                throw new InvalidConfigurationException("Not all mandatory parameters are present");
            } else {
                final GetAdCall callParams = new GetAdCall(
                        adUnitId,
                        NativeMediationAdapterRegistry.getAvailableAdapters(),
                        AdType.NATIVE,
                        BannerSize.BANNER_SIZE_INTERSTITIAL,
                        token,
                        endpoint,
                        adUnitStorage,
                        new HttpClient());
                final GetAdLoadable loadable = new GetAdLoadable(context, callParams);
                return new ServerNativeAdapter(context,
                        request,
                        nativeVideoAllowed,
                        loadable,
                        nativeAdEventListener,
                        listener,
                        MediationLogger.LOGGER);
            }
        }

        /**
         * Builds a controller from the native data and callbacks carried by the show command;
         * nativeVideoAllowed is read now, so it reflects the latest mediation response.
         */
        @NonNull
        public NativeMediationAdapter createShowAdapter(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException {
            return new NativeAdController(context,
                    showAdCommand.getNativeData(),
                    showAdCommand.getCallbacks(),
                    nativeVideoAllowed,
                    nativeAdEventListener,
                    listener,
                    MediationLogger.LOGGER);
        }

        @Override
        @NonNull
        public NativeMediationAdapter build(@NonNull GetClientAdCommand request) throws InvalidConfigurationException {
            return createClientAdapter(request);
        }

        @Override
        @NonNull
        public NativeMediationAdapter build(@NonNull GetServerAdCommand request) throws InvalidConfigurationException {
            return createServerAdapter(request);
        }

        @Override
        @NonNull
        public NativeMediationAdapter build(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException {
            return createShowAdapter(showAdCommand);
        }

    }

    /**
     * Listener bound to one mediation command; on top of the base handling, it reports video
     * completion at most once per loaded banner.
     */
    private final class AdapterListener extends BaseMediationAdapterListener<NativeMediationAdapter, NativeAdImpl> implements NativeMediationListener {

        /**
         * Set by the first completion report and reset on each banner load, so repeated
         * completions for one banner are ignored.
         */
        private boolean adCompleted;

        private AdapterListener(@NonNull MediationCommand mediationCommand) {
            super(NativeAdImpl.this, mediationCommand);
        }

        @Override
        protected void onBannerLoaded(@NonNull MediationCommand mediationCommand) {
            super.onBannerLoaded(mediationCommand);
            // Reset after the superclass handles the load, so the new banner can report its own
            // completion.
            adCompleted = false;
        }

        @Override
        public final void onVideoComplete() {
            if (isUnknownMediationCommand(mediationCommand)) {
                return;
            }
            reportCompletion(mediationCommand);
        }

        /**
         * The first call after a banner load logs, posts notifyCompleted and sends a video report
         * with the unit, the adapters, the native type and the command's network id and token;
         * later calls return at once. Example: two onVideoComplete calls for one banner give one
         * report and one onAdCompleted.
         */
        @CallSuper
        final void reportCompletion(@NonNull final MediationCommand command) {
            if (adCompleted) {
                return;
            }
            adCompleted = true;

            Logger.info(String.format("Ad video from [%s] network is completed: ", command.getAdNetworkId()));
            final String token = command.getMediationToken();
            Logger.debug("With token: " + token);

            // Posted to UI_HANDLER, so the callback runs from that handler's queue rather than
            // inside this call.
            UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    notifyCompleted();
                }
            });
            new VideoReportApiRequest()
                    .withAdUnitId(adUnitId)
                    .withAvailableAdapters(availableAdapters)
                    .withBannerType(AdType.NATIVE)
                    .withAdNetworkId(command.getAdNetworkId())
                    .withMediationToken(command.getMediationToken())
                    .post(context.getApplicationContext());
        }

    }

    /**
     * Runs from the posted task, so it uses whatever callback is set when the task runs and does
     * nothing if none is set.
     */
    private void notifyCompleted() {
        if (callback != null) {
            callback.onAdCompleted(this);
        }
    }

}
