/*
 * Drives one server-delivered native ad through loading, an optional VAST video check, rendering
 * and user events, and reports each stage to a NativeMediationListener. loadAd starts the resource
 * loader, and onAllResourceLoaded stores the loaded AdData and hands control to videoChecker,
 * which is this object unless another listener is injected. The default onResourcesLoaded either
 * reports the banner loaded or runs checkVideo, after which onVideoChecked starts media caching
 * and reports the banner loaded. renderAdView binds the stored AdData to a NativeAdView, can
 * insert a MediaContainerView that plays the VAST media, and registers impression tracking and
 * click listeners. The destroyed flag, set by invalidateAd, makes most later callbacks return
 * without reporting.
 */
package com.belbelix.sdk.nativead.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Printer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.Dumpable;
import com.belbelix.sdk.mediation.ImpressionOptions;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.mediation.Latent;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.ViewImpressionTracker;
import com.belbelix.sdk.mediation.ViewImpressionTrackerManager;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.nativead.NativeAdView;
import com.belbelix.sdk.nativead.R;
import com.belbelix.sdk.nativead.mediation.NativeAdVastCacheLoader;
import com.belbelix.sdk.nativead.mediation.NativeAdVastLoader;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;
import com.belbelix.sdk.nativead.mediation.NativeVideoAdapter;
import com.belbelix.sdk.nativead.mediation.NativeVideoAdapter.NativeAdEventListener;
import com.belbelix.sdk.nativead.video.listener.CacheStatusLoader;
import com.belbelix.sdk.nativead.video.listener.MediaViewListener;
import com.belbelix.sdk.nativeassets.mediation.NativeAdResourceLoader;
import com.belbelix.sdk.nativeassets.model.AdData;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.network.parsers.Callbacks;
import com.belbelix.sdk.vast.EventManager;
import com.belbelix.sdk.vast.EventSubscriber;
import com.belbelix.sdk.vast.VastMediaLoadingEventSubscriber;
import com.belbelix.sdk.vast.domain.CacheStatus;
import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.widget.NativeVastView;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class NativeAdController
        implements View.OnClickListener,
        Dumpable, Latent, ViewImpressionTracker.Listener,
        NativeAdResourceLoader.Listener,
        CacheStatusLoader,
        MediaViewListener,
        NativeAdVastLoader.VastLoadListener,
        NativeMediationAdapter,
        NativeVideoAdapter,
        NativeAdEventListener {

    /**
     * Fixed at construction; it gates the video check in onResourcesLoaded, media caching in
     * startVideoLoading and media-view creation in renderAdView.
     */
    private final boolean videoAllowed;

    @NonNull
    private final NativeAdResourceLoader resourceLoader;

    @NonNull
    private final NativeAdVastLoader vastLoader;

    @NonNull
    private final NativeAdVastCacheLoader vastCacheLoader;

    /**
     * Set by startVideoLoading only when the media model needs a subscriber; invalidateAd
     * unsubscribes it from the shared EventManager.
     */
    @Nullable
    private EventSubscriber eventSubscriber;


    /**
     * Present only when video is allowed and the API level is ICE_CREAM_SANDWICH or later; each
     * use checks it for null, and most also check the API level.
     */
    @Nullable
    private final MediaViewRegistry mediaViewRegistry;

    /**
     * Receives onResourcesLoaded and the VAST result from onSuccess and onError; it defaults to
     * this controller so the built-in flow runs when the caller supplies none.
     */
    @NonNull
    private final NativeAdEventListener videoChecker;

    /**
     * Watches rendered views and calls recordImpression; emptied by clear().
     */
    @NonNull
    private final ViewImpressionTrackerManager impressionTracker;
    @NonNull
    private final MediationLogger logger;

    @NonNull
    private final Context context;

    @NonNull
    private final NativeAdData nativeAdData;

    @NonNull
    private final Callbacks callbacks;

    @NonNull
    private final NativeMediationListener listener;

    /**
     * True only after startVideoLoading found a media model; cleared when caching fails or no
     * video is used.
     */
    private boolean videoAvailable;
    /**
     * Set when media caching starts and cleared only by setAdDataWithoutVideo; while it is set,
     * recordImpression reports nothing, so with video the impression comes from notifyBannerShown
     * when playback starts.
     */
    private boolean videoLoading;
    /**
     * Set by invalidateAd and never reset, so a destroyed controller stays destroyed.
     */
    private boolean destroyed;

    @NonNull
    private final Latency.Builder latencyBuilder;

    /**
     * Null until onAllResourceLoaded; it is later replaced by onSuccess with the VAST-parsed data
     * and by the cache listener with a copy carrying the cache status. renderAdView only logs
     * while it is null.
     */
    @Nullable
    private AdData adData;


    /**
     * Creates the default resource loader, cache loader and latency builder, then delegates;
     * throws InvalidConfigurationException when nativeAdData is null.
     */
    public NativeAdController(@NonNull Context context,
                              @Nullable NativeAdData nativeAdData,
                              @NonNull Callbacks callbacks,
                              boolean videoAllowed,
                              @Nullable NativeAdEventListener videoChecker,
                              @NonNull NativeMediationListener listener,
                              @NonNull MediationLogger logger)
            throws InvalidConfigurationException
    {

       this(
               context,
               nativeAdData,
               callbacks,
               videoAllowed,
               new NativeAdResourceLoader(context),
               new NativeAdVastCacheLoader(context),
               new Latency.Builder(),
               videoChecker,
               listener,
               logger
       );

    }

    /**
     * Takes injectable loaders and latency builder; the VAST loader and the impression tracker are
     * still created here.
     */
    @VisibleForTesting
    NativeAdController(@NonNull Context context,
                       @Nullable NativeAdData nativeAdData,
                       @NonNull Callbacks callbacks,
                       boolean videoAllowed,
                       @NonNull NativeAdResourceLoader nativeAdResourceLoader,
                       @NonNull NativeAdVastCacheLoader nativeAdVastCacheLoader,
                       @NonNull Latency.Builder latencyBuilder,
                       @Nullable NativeAdEventListener videoChecker,
                       @NonNull NativeMediationListener mediationAdapterListener,
                       @NonNull MediationLogger logger)
                throws InvalidConfigurationException
    {
        // Rejecting null here lets every later method read nativeAdData without a check.
        if (nativeAdData == null) {
            throw new InvalidConfigurationException("Received wrong data for server native controller");
        }
        this.videoAllowed = videoAllowed;
        this.context = context;
        this.listener = mediationAdapterListener;
        this.logger = logger;
        this.videoChecker = videoChecker != null ? videoChecker : this;

        this.nativeAdData = nativeAdData;
        this.callbacks = callbacks;
        this.resourceLoader = nativeAdResourceLoader;
        this.latencyBuilder = latencyBuilder;
        this.vastCacheLoader = nativeAdVastCacheLoader;
        this.vastLoader = new NativeAdVastLoader(context);
        this.impressionTracker = new ViewImpressionTrackerManager();

        // The media registry exists only for video on API 14 or later, matching the @RequiresApi
        // on MediaContainerView and MediaViewRegistry.
        if(videoAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mediaViewRegistry = new MediaViewRegistry();
        } else {
            mediaViewRegistry = null;
        }
    }

    @Override
    @UiThread
    public void onActivityResumed() {
        //no-op
    }

    @Override
    @UiThread
    public void onActivityPaused() {
        //no-op
    }

    @Override
    @UiThread
    public void onActivityDestroyed() {
        // Destroying the activity invalidates the ad for good, because destroyed is never reset.
        invalidateAd();
    }

    /**
     * Registration makes this controller the container's MediaViewListener, so playback start and
     * completion reach notifyBannerShown and notifyVideoComplete. The fallback image gets this
     * controller as its click listener, so tapping it counts as an ad click.
     */
    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private MediaContainerView createMediaView(@NonNull Context context,
                                               @NonNull MediaViewRegistry registry,
                                               @NonNull VastModel vastModel,
                                               @Nullable Drawable imageDrawable)
    {
        MediaContainerView mediaView = new MediaContainerView(context);
        // The fixed id lets removeMediaView find and remove this container on the next render.
        mediaView.setId(R.id.avo_nativead_media_view);
        registry.register(mediaView, this);
        mediaView.setVast(vastModel);

        if(imageDrawable != null) {
            mediaView.setImage(imageDrawable, this);
        }

        return mediaView;
    }

    @Override
    @UiThread
    public void loadAd() {
        loadAdResources(videoChecker);
    }


    @UiThread
    public void loadAdResources(@NonNull NativeAdEventListener eventListener) {

        // After invalidateAd a load request is ignored and no onStartLoad is reported.
        if (destroyed) {
            return;
        }

        listener.onStartLoad();
        // Latency measuring starts here and stops in onAllResourceLoaded or onFailedToLoad.
        latencyBuilder.startCdnMeasure();
        // The loader gets a copy built from nativeAdData.adData and reports back to
        // onAllResourceLoaded or onFailedToLoad.
        resourceLoader.load(new AdData.Builder(nativeAdData.adData).build(), this);
    }

    @Override
    public void interruptLoadAd() {
        if (destroyed) {
            return;
        }

        // Invalidating first means that later callbacks which check destroyed report nothing after
        // this failure.
        invalidateAd();

        listener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @Override
    public void invalidateAd() {
        destroyed = true;
        resourceLoader.release();
        // Unsubscribing stops media-loading events from reaching this ad's CacheStatusListener.
        EventManager.getInstance().unsubscribe(eventSubscriber);
        // clear() drops impression tracking and resets every registered media view.
        clear();
    }

    @Override
    @Nullable
    public Latency getLatency() {
        return latencyBuilder.build();
    }

    @Override
    public void onAllResourceLoaded(@NonNull AdData adData) {
        // adData is stored before the hand-off because checkVideo and startVideoLoading read it.
        latencyBuilder.stopCdnMeasure();
        this.adData = adData;
        videoChecker.onResourcesLoaded(this);
    }

    @Override
    public void onFailedToLoad(@NonNull IOException e) {
        if (destroyed) {
            return;
        }
        latencyBuilder.stopCdnMeasure();
        logger.error("[Belbelix] failed to load images", e);
        listener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @Override
    public void onResourcesLoaded(@NonNull NativeVideoAdapter adapter) {
        if (destroyed) {
            return;
        }
        // with video allowed the banner is reported as loaded only after the video check
        if (videoAllowed) {
            // checkVideo(this) sends the no-VAST result straight to this object's onVideoChecked;
            // with VAST XML, the loader's result goes to videoChecker instead.
            checkVideo(this);
            return;
        }
        // Without video, the banner counts as loaded as soon as its resources are.
        listener.onBannerLoaded();
    }

    @Override
    public void notifyBannerLoaded() {
        if (destroyed) {
            return;
        }
        listener.onBannerLoaded();
    }

    @Override
    public void checkVideo(@NonNull NativeAdEventListener eventListener) {
        // Without VAST XML the result is reported at once, with no network load. Otherwise the
        // outcome arrives in onSuccess or onError, which report to videoChecker.
        if(adData == null || adData.vastTag == null || TextUtils.isEmpty(adData.vastTag.xml)) {
            // Example: when vastTag.xml is null or empty and eventListener is this controller,
            // false goes to onVideoChecked, which runs startVideoLoading(false) and then reports
            // the banner loaded.
            eventListener.onVideoChecked(false, this);
        } else {
            // The loader answers through onSuccess with the parsed data or through onError.
            vastLoader.load(adData, this);
        }
    }

    @Override
    public void onSuccess(@NonNull AdData adData) {
        if (destroyed) {
            return;
        }
        // Replaces the stored data with the VAST-parsed copy, so later reads see its media model.
        this.adData = adData;
        // A media model means playable video was found; without one the result is false even
        // though the VAST loaded.
        if (this.adData.getMediaModel() != null) {
            videoChecker.onVideoChecked(true, this);
            return;
        }
        videoChecker.onVideoChecked(false, this);
    }

    @Override
    public void onError(@NonNull IOException e) {
        // A VAST load failure reports no video; the banner is still reported loaded through
        // onVideoChecked.
        videoChecker.onVideoChecked(false, this);
    }

    @Override
    public void onVideoChecked(boolean loadVideo, @NonNull NativeVideoAdapter adapter) {
        // Caching starts first, then the banner is reported loaded whether or not video was found.
        startVideoLoading(loadVideo);
        notifyBannerLoaded();
    }

    @Override
    public void startVideoLoading(boolean videoAvailable) {
        // Video is used only if it is allowed, the check found it and data is present. Example:
        // videoAllowed true and videoAvailable false give null, so videoAvailable stays false.
        VastMediaModel vastMediaModel = videoAllowed && videoAvailable && adData != null
                ? adData.getMediaModel()
                : null;

        if (vastMediaModel != null) {
            // Both flags are set even when no subscriber is created below.
            this.videoAvailable = true;
            this.videoLoading = true;
            // The listener captures the current adData, so cache results are applied to a copy of
            // this snapshot.
            eventSubscriber = createEventSubscriber(vastMediaModel, new CacheStatusListener(adData, this));
            // When the media model needs no subscriber, no caching is started here and no cache
            // result arrives, so videoLoading stays set.
            if (eventSubscriber != null) {
                vastCacheLoader.load(vastMediaModel);
                // The subscription covers the event actions that VastMediaLoadingEventSubscriber
                // lists, which drive CacheStatusListener.
                EventManager.getInstance().subscribe(eventSubscriber, VastMediaLoadingEventSubscriber.getEventActions());
            }
        } else {
            this.videoAvailable = false;
        }
    }

    @Override
    public void setAdData(@NonNull AdData adData) {
        // Called when caching succeeds: it swaps in data that carries the local media URL and
        // leaves videoLoading set.
        this.adData = adData;
    }

    @Override
    public void setAdDataWithoutVideo(@NonNull AdData adData) {
        // Called when caching fails: it keeps the data but turns video off, which lets
        // recordImpression report again.
        this.adData = adData;
        this.videoLoading = false;
        this.videoAvailable = false;
    }

    @Override
    public void recordImpression(@NonNull View view) {
        // While video is pending, the visibility-based impression is skipped; the media view's
        // onStarted reports it through notifyBannerShown instead.
        if (destroyed || videoLoading) {
            return;
        }
        // Impression URLs come from the server callbacks, not from adData.
        listener.onBannerShow(this.callbacks.impressionUrls);
    }

    @Override
    public void notifyBannerShown() {
        if (destroyed) {
            return;
        }
        listener.onBannerShow(this.callbacks.impressionUrls);
    }

    @Override
    public void notifyVideoComplete() {
        if (destroyed) {
            return;
        }
        listener.onVideoComplete();
    }

    @Override
    @NonNull
    public String toString() {
        // Shows only the three flags; dump prints this.
        return super.toString() + "; isDestroyed:"
                + destroyed + "; isVideoAllowed:" + videoAllowed
                + "; isVideoAvailable:" + videoAvailable;
    }

    @Override
    @UiThread
    public void renderAdView(@NonNull NativeAdView adView, @NonNull VisibilityChecker visibilityChecker, @NonNull ImpressionOptions impressionOptions) {
        // Rendering before the resources have loaded only logs an error.
        if (adData == null) {
            logger.error("[Belbelix] nativeAd does not available for showing");
            return;
        }

        NativeAdData.AdData dataForRender = adData.coreAdData;

        // Any media container left from an earlier render of the same view is reset and removed
        // before a new one may be added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            removeMediaView(adView);
        }
        VastModel vastModel = adData.getVastModel();
        MediaContainerView mediaContainerView = null;
        // A media container is built only on API 14 or later, with video allowed, a media slot in
        // the view, the registry present and a VAST model in the data; otherwise null is passed
        // and the view renders without media.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                videoAllowed && adView.getMediaContainerView() != null && mediaViewRegistry != null && vastModel != null) {
            // The static image, if there is one, becomes the fallback shown when VAST playback
            // fails.
            mediaContainerView = createMediaView(adView.getContext(), mediaViewRegistry, vastModel,
                    dataForRender.image != null ? dataForRender.image.drawable : null);
        }

        adView.renderAdData(dataForRender, null, mediaContainerView);

        // The tracker calls recordImpression when the view meets the impression options; a false
        // result is only logged and rendering goes on.
        if (!impressionTracker.add(adView, this, impressionOptions, visibilityChecker)) {
            logger.error("[Belbelix] nativeAd was unable to track impression");
        }
        // Every clickable view of the ad is routed to onClick.
        setClickListeners(adView.getClickableViews());
    }

    private void setClickListeners(@NonNull Collection<View> clickableViews) {
        for (View clickableAsset : clickableViews) {
            clickableAsset.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        if (destroyed) {
            return;
        }
        // The click is reported before the destination opens; both are skipped after destroy.
        listener.onBannerClicked(callbacks.clickUrls, callbacks.impressionUrls);

        nativeAdData.openDestinationUrl(context);
    }

    @Override
    public void onClose() {
        if (destroyed) {
            return;
        }
        this.listener.onBannerClose();
    }

    @Override
    public int getUniqueId() {
        return 3;
    }

    @Override
    public void clear() {
        // Unlike invalidateAd, this leaves destroyed unchanged and does not release the loader.
        impressionTracker.clear();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mediaViewRegistry != null) {
            // Each registered container loses its listener and clears its VAST view.
            mediaViewRegistry.clearAll();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void removeMediaView(@NonNull NativeAdView nativeAdView) {
        // Finds the container by the id set in createMediaView; if none is found there is nothing
        // to remove.
        MediaContainerView view = (MediaContainerView) nativeAdView.findViewById(R.id.avo_nativead_media_view);

        if(view != null) {
            // reset detaches the listener, so the old container no longer reports shows or
            // completions to the controller.
            view.reset();
            view.removeAllViews();
            nativeAdView.removeView(view);
        }
    }

    @Override
    public boolean isVideoAllowed() {
        return videoAllowed;
    }

    @Override
    public boolean isVideoAvailable() {
        return videoAvailable;
    }

    @Override
    public void dump(@NonNull Printer p, @NonNull String prefix) {
        // The hex identity hash tells instances apart; the impression tracker's dump follows with
        // the same prefix.
        p.println(prefix + "BelbelixNativeAdapter (" + this.toString() + ") {"
                + Integer.toHexString(System.identityHashCode(this)) + "}");
        impressionTracker.dump(p, prefix);
    }

    /**
     * Full-size transparent layout that stacks a fallback image under a NativeVastView. It listens
     * to the VAST view, forwards start and completion to its MediaViewListener, and on error swaps
     * in the image or hides itself.
     */
    @RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static class MediaContainerView extends RelativeLayout implements NativeVastView.Listener {

        /**
         * Null until setListener and again after reset; the callbacks check it before forwarding.
         */
        @Nullable
        private MediaViewListener listener;

        @NonNull
        final NativeVastView vastView;

        @NonNull
        final ImageView imageView;

        MediaContainerView(@NonNull Context context) {
            this(context, null);
        }

        MediaContainerView(@NonNull Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        MediaContainerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            // set layout params for self
            setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
                    )
            );
            setBackgroundColor(Color.TRANSPARENT);

            // create and set up imageView
            RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );
            // -1 is RelativeLayout.TRUE, so the rule centers the image.
            imageViewParams.addRule(CENTER_IN_PARENT, -1);
            imageView = new ImageView(context);
            imageView.setLayoutParams(imageViewParams);
            imageView.setBackgroundColor(Color.TRANSPARENT);
            // The image stays hidden until playback fails.
            imageView.setVisibility(View.GONE);

            // The image is added first, so the VAST view added later draws on top of it.
            addView(imageView);

            // create and set up vast view
            RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );
            webViewParams.addRule(CENTER_IN_PARENT, -1);

            vastView = new NativeVastView(context);
            vastView.setLayoutParams(webViewParams);
            vastView.setBackgroundColor(Color.TRANSPARENT);

            addView(vastView);
        }

        void reset() {
            // Drops the listener so later VAST callbacks forward nothing, then clears the VAST
            // view.
            listener = null;
            vastView.clear();
        }

        void setImage(@Nullable Drawable drawable, @NonNull OnClickListener listener) {
            imageView.setImageDrawable(drawable);
            imageView.setOnClickListener(listener);
        }

        void setVast(@NonNull VastModel vast) {
            vastView.setVast(vast);
        }

        void setListener(@Nullable MediaViewListener listener) {
            this.listener = listener;
            // The container itself listens to the VAST view and passes events on to the stored
            // listener.
            vastView.setListener(this);
        }

        @Override
        public void onClick() {
            // ignore this event
        }

        @Override
        public void onStarted() {
            // Playback start shows the whole container, even if an earlier error hid it.
            setVisibility(VISIBLE);
            imageView.setVisibility(GONE);
            vastView.setVisibility(VISIBLE);
            // notify that banner is actually shown
            if (listener != null) {
                listener.notifyBannerShown();
            }
        }

        @Override
        public void onCompleted() {
            // notify that video is completed
            if (listener != null) {
                listener.notifyVideoComplete();
            }
        }

        @Override
        public void onError() {
            // Posting puts the visibility change on the UI thread's message queue, so it runs
            // after this callback returns.
            post(new Runnable() {
                @Override
                public void run() {
                    // show image stub and hide vast view
                    if (imageView.getDrawable() != null) {
                        imageView.setVisibility(VISIBLE);
                        vastView.setVisibility(GONE);
                    } else {
                        // hide the whole media view
                        setVisibility(GONE);
                    }
                }
            });
        }
    }

    /**
     * Keeps each container that was given a listener so clearAll can reset all of them;
     * registering the same view again replaces its entry.
     */
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static class MediaViewRegistry {

        @NonNull
        @VisibleForTesting
        final Map<MediaContainerView, MediaViewListener> listenersByView;

        private MediaViewRegistry() {
            listenersByView = new HashMap<>();
        }

        public void clearAll() {
            // Each container is reset before the map is emptied, so none keeps a listener.
            for (MediaContainerView view : listenersByView.keySet()) {
                view.reset();
            }
            listenersByView.clear();
        }

        public void register(@NonNull MediaContainerView view, @NonNull MediaViewListener listener) {
            view.setListener(listener);
            listenersByView.put(view, listener);
        }

    }

    /**
     * Turns media-cache events into a rebuilt AdData and hands it back to the controller through
     * CacheStatusLoader.
     */
    private static class CacheStatusListener implements VastMediaLoadingEventSubscriber.Listener {
        @NonNull
        private final AdData adData;

        @NonNull
        private final CacheStatusLoader listener;

        CacheStatusListener(@NonNull AdData adData, @NonNull CacheStatusLoader listener) {
            this.adData = adData;
            this.listener = listener;
        }

        @Override
        public void onLoaded(@NonNull String vastId, @NonNull String localUrl) {
            // LOADED with the local file URL; the controller keeps video enabled.
            final CacheStatus cacheStatus = new CacheStatus(CacheStatus.Status.LOADED, localUrl);
            final AdData adData = buildCachedAdData(cacheStatus);
            listener.setAdData(adData);
        }

        @Override
        public void onError(@NonNull String vastId, @Nullable String localUrl) {
            // ERROR carries no URL; the controller switches video off.
            final CacheStatus cacheStatus = new CacheStatus(CacheStatus.Status.ERROR);
            final AdData adData = buildCachedAdData(cacheStatus);
            listener.setAdDataWithoutVideo(adData);
        }

        @NonNull
        private AdData buildCachedAdData(final @NonNull CacheStatus cacheStatus) {
            // Rebuilds from the captured adData and changes only the cache status, nested as
            // vastTag, then VAST model, then media model; each Setter receives the builder for its
            // level.
            return adData.newBuilder()
                    .setVastTag(new NativeAdData.Setter<AdData.VastTag.Builder>() {
                        @NonNull
                        @Override
                        public AdData.VastTag.Builder set(@NonNull AdData.VastTag.Builder vastTagBuilder) {
                            return vastTagBuilder.setVast(new VastModel.Setter<VastModel.Builder>() {
                                @NonNull
                                @Override
                                public VastModel.Builder set(@NonNull VastModel.Builder vastModelBuilder) {
                                    return vastModelBuilder.setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
                                        @NonNull
                                        @Override
                                        public VastMediaModel.Builder set(@NonNull VastMediaModel.Builder mediaModelBuilder) {
                                            return mediaModelBuilder.setCacheStatus(cacheStatus);
                                        }
                                    });
                                }
                            });
                        }
                    })
                    .build();
        }
    }

    @Nullable
    private static EventSubscriber createEventSubscriber(@NonNull VastMediaModel vastMediaModel,
                                                         @NonNull CacheStatusListener listener) {
        // Returning null makes startVideoLoading skip caching and subscribing.
        if (!vastMediaModel.isVastEventSubscriberRequired()) {
            return null;
        }

        // The subscriber is built with the media URL and reports to the given CacheStatusListener.
        VastMediaLoadingEventSubscriber eventSubscriber =
                new VastMediaLoadingEventSubscriber(vastMediaModel.mediaUrl);
        eventSubscriber.setListener(listener);
        return eventSubscriber;
    }
}
