package com.belbelix.sdk.nativead;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Log;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.mediation.VisibilityOptions;
import com.belbelix.sdk.mediation.VisibilityTracker;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.StreamNativeAdCallback;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterRegistry;
import com.belbelix.sdk.network.HandshakeCall;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.ServerException;
import com.belbelix.sdk.network.StreamAdSettingsLoadable;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Gives the ability to include Native Ads in existing, third party, ListViews or GridViews.
 * It automatically wrap the {@link android.widget.Adapter}'s views when a Native Ad has to be included.
 */
public class StreamAdBaseAdapter extends PlacedInterleavedAdapter implements Loader.Callback {

    @NonNull
    private final Context context;
    @NonNull
    private final NativeAdView.Builder adViewBuilder;
    @Nullable
    private final NativeAdView.Attributes attributes;

    private static class DumpPrinter implements Printer {
        @Override
        public void println(String string) {
            Log.d("Dump", string);
        }
    }

    @NonNull
    private static final VisibilityOptions visibilityOptions = new VisibilityOptions(1);
    @NonNull
    private static final StandaloneVisibilityChecker visibilityChecker = new StandaloneVisibilityChecker();

    @Nullable
    private StreamNativeAdCallback streamNativeAdCallback;
    @NonNull
    private final Loader.Loadable loadable;
    @Nullable
    private Loader loader;
    @NonNull
    private final VisibilityTracker visibilityTracker;
    @NonNull
    private final StreamAdPlacement positionManager;
    @NonNull
    private final WeakHashMap<View, Integer> viewPositions;
    @NonNull
    private final DataSetObservable placedDataSetObservable = new DataSetObservable();

    protected StreamAdBaseAdapter(
            @NonNull Context context,
            @NonNull BaseAdapter originalAdapter,
            @NonNull String instanceId,
            @NonNull NativeAdView.Builder adViewBuilder,
            @Nullable NativeAdView.Attributes attributes,
            @Nullable StreamNativeAdCallback streamNativeAdCallback) {
        // This is a reference comparison, so only the shared DynamicNativeAdView.BUILDER instance
        // sets the flag, not another builder of the same kind.
        this(context, originalAdapter, instanceId, adViewBuilder, attributes,
                VisibilityTracker.build(context),
                new StreamAdPlacement(
                        StreamAdSource.getInstance(context, instanceId),
                        streamNativeAdCallback,
                        adViewBuilder == DynamicNativeAdView.BUILDER
                ),
                streamNativeAdCallback
        );
    }

    /**
     * Default constructor for {@link StreamAdBaseAdapter}.
     *
     * @param context           the context
     * @param originalAdapter   the original adapter whose items are shown along with the ads
     * @param instanceId        the ad unit id of your stream placement
     * @param adViewBuilder     the builder for the view, necessary for rendering
     * @param attributes        additional attributes for the ad view
     * @param visibilityTracker the visibility tracker for the ads to be loaded
     */
    @VisibleForTesting
    StreamAdBaseAdapter(
            @NonNull Context context,
            @NonNull BaseAdapter originalAdapter,
            @NonNull String instanceId,
            @NonNull NativeAdView.Builder adViewBuilder,
            @Nullable NativeAdView.Attributes attributes,
            @NonNull VisibilityTracker visibilityTracker,
            @NonNull StreamAdPlacement positionManager,
            @Nullable StreamNativeAdCallback streamNativeAdCallback) {
        super(originalAdapter);
        this.context = context;
        this.adViewBuilder = adViewBuilder;
        this.attributes = attributes;
        this.visibilityTracker = visibilityTracker;
        this.positionManager = positionManager;
        this.streamNativeAdCallback = streamNativeAdCallback;
        viewPositions = new WeakHashMap<>();

        // Ad unit storage is looked up by instance id and the NATIVE type. The loadable and its
        // handshake share it.
        AdUnitStorage storage = AdUnitStorage.getInstance(instanceId, AdType.NATIVE);
        loadable = new StreamAdSettingsLoadable(context, storage, new HandshakeCall(instanceId,
                NativeMediationAdapterRegistry.getAvailableAdapters(), AdType.NATIVE, storage, new HttpClient()));

        visibilityTracker.setListener(new VisibilityTracker.Listener() {
            @Override
            public void onVisibilityChanged(@NonNull List<View> visibleViews, @NonNull List<View> goneViews) {
                // Visibility changes narrow the range the placement considers on screen. See
                // updatePositions.
                updatePositions(visibleViews);
            }
        });
        positionManager.setUpdateListener(new StreamAdPlacement.UpdateListener() {
            @Override
            public void onAdsChanged() {
                // Changes to placed ads are reported only to observers registered through
                // registerPlacedDataSetObserver.
                placedDataSetObservable.notifyChanged();
            }
        });

        registerObservers();
    }

    // region StreamAdPlacement
    @Override
    public int getAdjustedCount() {
        return positionManager.getPositionCount();
    }

    @Override
    public int getOriginalPosition(int position) {
        return positionManager.toOriginalPosition(position);
    }

    @Override
    @Nullable
    public Object getPlacedItem(int position) {
        return positionManager.getAdAt(position);
    }

    @Override
    public long getPlacedItemId(int position) {
        Object item = getPlacedItem(position);
        // Negating the identity hash gives each ad object the same id on every call, for as long
        // as that object is placed. With no ad, the id is 0. For example, a hash of 12345 gives
        // -12345.
        return item != null ? -System.identityHashCode(item) : 0;
    }

    @Override
    public int getPlacedItemViewType(int position) {
        NativeAdImpl ad = positionManager.getAdAt(position);
        // Placed view types stay within the 8 declared by getPlacedViewTypeCount only while
        // adapterUniqueId is 1 to 8; PlacedInterleavedAdapter takes them as 1..N. A position
        // without an ad reports -1.
        return ad == null ? -1 : ad.adapterUniqueId;
    }

    @Override
    @Nullable
    public View getPlacedView(int position, @Nullable View convertView, @Nullable ViewGroup parent) {
        NativeAdImpl ad = positionManager.getAdAt(position);
        if (ad != null) {
            NativeAdView adView = null;
            // A recycled NativeAdView already showing this same ad is returned as is, without
            // rendering again.
            if (convertView instanceof NativeAdView) {
                adView = (NativeAdView) convertView;
                if (ad.id.equals(adView.adId)) {
                    // the adView corresponds to the ad
                    return adView;
                }
            }

            // Render Ad
            if (adView == null) {
                adView = adViewBuilder.createAdView(context, parent);
                if (attributes != null) {
                    adView.setAttributes(attributes);
                }
            } else {
                // A recycled view that showed a different ad has every click listener in its tree
                // cleared before re-rendering, so handlers from the previous ad cannot fire on the
                // new one.
                disableClicks(adView);
            }

            ad.renderAdView(adView);
            // Tag the view with the ad id so a later call for the same ad can reuse it without
            // rendering.
            adView.adId = ad.id;
            return adView;
        } else {
            return null;
        }
    }

    @Override
    public int getPlacedViewTypeCount() {
        // This must cover every value getPlacedViewTypeCount's counterpart, getPlacedViewType, can
        // return for an ad.
        return 8;
    }
    // endregion

    @RequiresPermission("android.permission.INTERNET")
    @UiThread
    public void loadAd() {
        // The loader is created on first use. After destroy a fresh one is created, so loadAd can
        // be called again.
        obtainLoader().startLoading(loadable, this);
    }

    @UiThread
    public void destroy() {
        // Releasing the loader and clearing the field lets a later loadAd start cleanly.
        if (loader != null) {
            loader.release();
            loader = null;
        }
        visibilityTracker.destroy();
        positionManager.reset();
    }

    @Override
    public boolean isPlacedPosition(int position) {
        return positionManager.hasAdAt(position);
    }

    @Override
    public boolean isViewInstantiated(@Nullable View viewObject) {
        return viewObject instanceof NativeAdView;
    }

    @Override
    public void onBindView(@NonNull View view, int wrappedPosition) {
        // Weak keys let views dropped by the list be collected without being removed here.
        // Rebinding a view overwrites its old position.
        viewPositions.put(view, wrappedPosition);
        visibilityTracker.addView(view, visibilityChecker, visibilityOptions);
    }

    @Override
    public void registerPlacedDataSetObserver(@NonNull DataSetObserver dataSetObserver) {
        placedDataSetObservable.registerObserver(dataSetObserver);
    }

    @Override
    public void setOriginalCount(int originalCount) {
        positionManager.setPositionCount(originalCount);
    }

    // region Loadable
    @Override
    public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
        // The cast holds because loadAd only ever hands this loadable to the loader.
        StreamAdSettingsLoadable settingsLoadable = (StreamAdSettingsLoadable) loadable;
        // The translator and pool settings must be in place before loadAds, which relies on them
        // to place and fetch ads.
        positionManager.setPositionTranslator(settingsLoadable.getStreamAdPositioning());
        positionManager.setPoolSettings(settingsLoadable.getInFeedAdPoolSettings());
        positionManager.loadAds();
    }

    @Override
    public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException exception) {
        // Server errors are logged by message only. Other I/O errors also log the stack trace.
        if (exception instanceof ServerException) {
            Logger.error(exception.getMessage());
        } else {
            Logger.error(exception.getMessage(), exception);
        }
        // The callback may be null, or replaced later through setStreamNativeAdCallback.
        if (streamNativeAdCallback != null) {
            streamNativeAdCallback.onStreamAdLoadFailed();
        }
    }

    @Override
    public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
        // Nothing to do
    }
    // endregion


    // region Inner
    private static void disableClick(@NonNull View view) {
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    private static void disableClicks(@NonNull ViewGroup view) {
        disableClick(view);
        // This recurses through the whole tree so nested clickable children are also cleared. Null
        // children are skipped.
        for (int i = view.getChildCount() - 1; i >= 0; --i) {
            View v = view.getChildAt(i);
            if (v instanceof ViewGroup) {
                disableClicks((ViewGroup) v);
            } else if (v != null) {
                disableClick(v);
            }
        }
    }

    private void updatePositions(@NonNull List<View> visibleViews) {
        // If no visible view has a recorded position, this passes the range (Integer.MAX_VALUE,
        // 1).
        int startPosition = Integer.MAX_VALUE;
        int endPosition = 0;
        for (View view : visibleViews) {
            Integer position = viewPositions.get(view);
            if (position != null) {
                startPosition = Math.min(position, startPosition);
                endPosition = Math.max(position, endPosition);
            }
        }
        // The end is exclusive. Visible positions 3, 5 and 4 give setVisibleRange(3, 6).
        positionManager.setVisibleRange(startPosition, endPosition + 1);
    }

    @NonNull
    private Loader obtainLoader() {
        if (null == loader) {
            // The loader is named after this adapter, which helps identify it in logs and thread
            // dumps.
            loader = new Loader("Examplesoft_StreamAdAdapter_Loader");
        }
        return loader;
    }

    private void dumpTo(@NonNull Printer printer, @NonNull String indentation) {
        // Uptime is used so successive dumps can be ordered regardless of wall-clock changes.
        printer.println(indentation + this + " @ " + SystemClock.uptimeMillis());
        visibilityTracker.dump(printer, indentation + "  ");
        positionManager.dump(printer, indentation + "  ");
    }
    // endregion

    /**
     * The Builder for the {@link StreamAdBaseAdapter}.
     */
    public static class Builder {

        @Nullable
        private BaseAdapter adapter;
        @Nullable
        private String adUnitId;
        @Nullable
        private NativeAdView.Builder viewBuilder;
        @Nullable
        private NativeAdView.Attributes attributes;
        @Nullable
        private StreamNativeAdCallback callback;

        /**
         * Returns a new instance of the {@link StreamAdBaseAdapter}, using the current settings assigned to this {@link StreamAdBaseAdapter.Builder}.
         *
         * @param context the context
         * @return the new instance of the {@link StreamAdBaseAdapter}
         */
        @NonNull
        public StreamAdBaseAdapter build(@NonNull Context context) {
            if (adapter == null) {
                throw new IllegalArgumentException("adapter");
            }
            // TextUtils.isEmpty rejects both null and "".
            if (TextUtils.isEmpty(adUnitId)) {
                throw new IllegalArgumentException("adUnitId");
            }
            // Fullscreen ad views cannot be placed in a stream, so their builder is rejected along
            // with a missing one.
            if (viewBuilder == null || viewBuilder == FullscreenNativeAdView.BUILDER) {
                throw new IllegalArgumentException("adViewBuilder");
            }

            return new StreamAdBaseAdapter(context, adapter, adUnitId, viewBuilder, attributes, callback);
        }

        /**
         * Set the ad unit id assigned for your Stream Ad placement.
         *
         * @param adUnitId the ad unit id
         * @return the builder
         */
        @NonNull
        public Builder setAdUnitId(@Nullable String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        /**
         * Set the additional attributes, like call to action font color etc, that will be applied when the stream ads are rendered.
         *
         * @param attributes the attributes for styling
         * @return the builder
         */
        @NonNull
        public Builder setAdViewAttributes(@Nullable NativeAdView.Attributes attributes) {
            this.attributes = attributes;
            return this;
        }

        /**
         * Set the builder that will be used for rendering ads in your stream.
         * <strong>On Stream Ads, FullscreenNativeAdView is not supported.</strong>
         *
         * @param viewBuilder the view builder
         * @param attributes the attributes for styling
         * @return the builder
         */
        @NonNull
        public Builder setAdViewBuilder(@NonNull NativeAdView.Builder viewBuilder, @Nullable NativeAdView.Attributes attributes) {
            this.viewBuilder = viewBuilder;
            // This always overwrites attributes, so passing null clears any set by
            // setAdViewAttributes.
            this.attributes = attributes;
            return this;
        }

        /**
         * @param adapter the adapter that you use to show your stream
         * @return the builder
         */
        @NonNull
        public Builder setAdapter(@Nullable BaseAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        /**
         * @param nativeAdCallback the callback for stream ads events
         * @return the builder
         */
        @Deprecated
        @NonNull
        public Builder setNativeAdCallback(@Nullable StreamNativeAdCallback nativeAdCallback) {
            // This writes the same field as setStreamNativeAdCallback, so whichever is called last
            // wins.
            this.callback = nativeAdCallback;
            return this;
        }

        /**
         * A callback that inform you about your Ads' fetch failures
         *
         * @param streamNativeAdCallback @nullable callback that you can listen for stream ads events
         * @return the builder
         */
        @NonNull
        public Builder setStreamNativeAdCallback(@Nullable StreamNativeAdCallback streamNativeAdCallback) {
            this.callback = streamNativeAdCallback;
            return this;
        }

        /**
         * Set the builder that will be used for rendering ads in your stream.
         *
         * @param viewBuilder the view builder
         * @return the builder
         */
        @NonNull
        public Builder setViewBuilder(@Nullable NativeAdView.Builder viewBuilder) {
            this.viewBuilder = viewBuilder;
            return this;
        }
    }

    /**
     * The placement keeps the callback it was constructed with. This setter changes only the
     * callback used for load errors in onLoadError.
     */
    public void setStreamNativeAdCallback(@Nullable StreamNativeAdCallback streamNativeAdCallback) {
        this.streamNativeAdCallback = streamNativeAdCallback;
    }

    // region Debugging
    public void dump() {
        dumpTo(new DumpPrinter(), "  ");
    }
    // endregion

}
