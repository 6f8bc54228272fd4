package com.belbelix.sdk.nativead.recyclerview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.InFeedAdPoolSettings;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.nativead.FullscreenNativeAdView;
import com.belbelix.sdk.nativead.NativeAd;
import com.belbelix.sdk.nativead.NativeAdImpl;
import com.belbelix.sdk.nativead.NativeAdView;
import com.belbelix.sdk.nativead.StreamAdSource;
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

/**
 * Adapter class for RecyclerView that lets you show native ads interspersed with your content.
 */
@Keep
public class StreamAdRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Loader.Callback {
    /**
     * Ad view types are adapterUniqueId + BASE_AD_TYPE, and onCreateViewHolder treats -99..-91 as
     * ad types. The wrapped adapter's own view types must stay outside that range, or its rows get
     * ad views. For example, adapterUniqueId 3 gives type -96.
     */
    private static final int BASE_AD_TYPE = -99;
    @NonNull
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    @NonNull
    private final RecyclerView.Adapter wrappedAdapter;
    @NonNull
    private final StreamAdPositions placedAds;
    @NonNull
    private final StreamAdSource adSource;
    @NonNull
    private final Loader.Loadable loadable;

    @NonNull
    private final UpdateDispatcher updateDispatcher;
    @NonNull
    private final ViewPositionTracker viewPositionTracker;
    @NonNull
    private final NativeAdView.Builder adViewBuilder;
    @Nullable
    private final NativeAdView.Attributes adViewAttributes;
    @Nullable
    private StreamNativeAdCallback adEventCallback;

    @Nullable
    private Loader loader;

    /**
     * Creates a {@link StreamAdRecyclerAdapter} in order to enable native ads for a {@link RecyclerView}.
     *
     * @param context         the associated {@link Context}
     * @param adapter         a {@link RecyclerView.Adapter} for the {@link RecyclerView}
     * @param adUnitId        the ad unit id
     * @param adViewBuilder   the ad view builder
     * @param adViewAttributes the ad view attributes
     * @param adEventCallback the ad events listener
     */
    @UiThread
    public StreamAdRecyclerAdapter(@NonNull Context context,
                                   @NonNull RecyclerView.Adapter adapter,
                                   @NonNull String adUnitId,
                                   @NonNull NativeAdView.Builder adViewBuilder,
                                   @Nullable NativeAdView.Attributes adViewAttributes,
                                   @Nullable StreamNativeAdCallback adEventCallback) {
        this(
                adapter,
                new AdPositionProvider(AdUnitStorage.getInstance(adUnitId, AdType.NATIVE)),
                StreamAdSource.getInstance(context, adUnitId),
                new StreamAdSettingsLoadable(
                        context,
                        AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                        new HandshakeCall(adUnitId,
                                NativeMediationAdapterRegistry.getAvailableAdapters(),
                                AdType.NATIVE,
                                AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                                new HttpClient())
                ),
                adViewBuilder,
                adViewAttributes,
                adEventCallback
        );
    }

    @UiThread
    @VisibleForTesting
    StreamAdRecyclerAdapter(
            @NonNull RecyclerView.Adapter adapter,
            @NonNull AdPositionProvider positionProvider,
            @NonNull StreamAdSource adSource,
            @NonNull Loader.Loadable loadable,
            @NonNull NativeAdView.Builder adViewBuilder,
            @Nullable NativeAdView.Attributes adViewAttributes,
            @Nullable StreamNativeAdCallback adEventCallback) {
        wrappedAdapter = adapter;
        // This is an identity check: only the shared DynamicNativeAdView.BUILDER instance enables
        // the dynamic template.
        adSource.setDynamicTemplate(adViewBuilder == DynamicNativeAdView.BUILDER);
        this.adSource = adSource;
        // placedAds holds the stream layout, meaning content rows plus ad slots. It maps stream
        // positions to ads and to wrapped-adapter indexes.
        placedAds = new StreamAdPositions(adSource, positionProvider);

        updateDispatcher = new UpdateDispatcher();
        viewPositionTracker = new ViewPositionTracker(updateDispatcher);

        this.adViewAttributes = adViewAttributes;
        this.adViewBuilder = adViewBuilder;
        this.adEventCallback = adEventCallback;
        this.loadable = loadable;

        // The dispatcher must observe the wrapped adapter from the start, so that content changes
        // are translated into stream positions.
        wrappedAdapter.registerAdapterDataObserver(updateDispatcher);
        // This calls the superclass method directly. The overridden setHasStableIds would also
        // call setHasStableIds on the wrapped adapter, which already has an observer.
        setHasStableIdsInternal(wrappedAdapter.hasStableIds());

        // The count is seeded here so that getItemCount is valid before the wrapped adapter sends
        // any change.
        placedAds.setCount(wrappedAdapter.getItemCount());
    }

    /**
     * setClickable(false) must come after setOnClickListener. The platform marks a view clickable
     * even when the listener passed is null.
     */
    private static void clearClickListener(@NonNull View view) {
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    /**
     * This walks the whole view tree, so a recycled ad view keeps no click handler from the ad it
     * showed before.
     */
    private static void clearClickListeners(@NonNull ViewGroup view) {
        clearClickListener(view);
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            final View content = view.getChildAt(i);
            if (content instanceof ViewGroup) {
                clearClickListeners((ViewGroup) content);
            } else if (content != null) {
                clearClickListener(content);
            }
        }
    }

    private void dump(@NonNull Printer pw, @NonNull String prefix) {
        pw.println(prefix + this + " @ " + SystemClock.uptimeMillis());
        viewPositionTracker.dump(pw, prefix + "  ");
        adSource.dump(pw, prefix + "  ");
        placedAds.dump(pw, prefix + "  ");
    }

    @NonNull
    private Loader getLoader() {
        // The loader is created lazily and dropped by destroy(). Calling loadAd() after destroy()
        // creates a fresh loader.
        if (loader == null) {
            loader = new Loader("Belbelix_RecyclerAdAdapter_Loader");
        }
        return loader;
    }

    /**
     * Sets the stable-ids flag on this adapter only, without touching the wrapped adapter.
     */
    private void setHasStableIdsInternal(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    /**
     * Releases the loader, stops observing the wrapped adapter and clears the placed ads.
     */
    @UiThread
    public void destroy() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
        // This detaches from the wrapped adapter. Later content changes are no longer translated.
        wrappedAdapter.unregisterAdapterDataObserver(updateDispatcher);
        placedAds.clear();
    }

    /**
     * Dumps the content of the highly-mutable objects that are taking part on this adapter.
     */
    public void dump() {
        final Printer pw = new LogPrinter();
        dump(pw, "  ");
    }

    @Override
    public int getItemCount() {
        // The count includes placed ads as well as the wrapped adapter's items.
        return placedAds.getTotalCount();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids follow the wrapped adapter's flag, not this adapter's.
        if (!wrappedAdapter.hasStableIds()) {
            return RecyclerView.NO_ID;
        } else {
            final NativeAdImpl ad = placedAds.getAd(position);
            if (ad != null) {
                // ads get a negative id derived from their identity hash code
                return -System.identityHashCode(ad);
            } else {
                // A stream position is converted to the wrapped adapter's index before it is
                // forwarded.
                return wrappedAdapter.getItemId(placedAds.toAdjustedIndex(position));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        final NativeAdImpl ad = placedAds.getAd(position);
        if (ad != null) {
            // For example, adapterUniqueId 2 gives view type -97.
            return ad.adapterUniqueId + BASE_AD_TYPE;
        } else {
            return wrappedAdapter.getItemViewType(placedAds.toAdjustedIndex(position));
        }
    }

    /**
     * Starts loading the ad settings; the ads are loaded once the settings are available.
     */
    @UiThread
    @RequiresPermission(value = "android.permission.INTERNET")
    public void loadAd() {
        // Only the settings load starts here. onLoadCompleted then asks adSource for ads.
        getLoader().startLoading(loadable, this);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // The scroll listener feeds visible-range updates. It is removed in
        // onDetachedFromRecyclerView, so attaching to several RecyclerViews adds one listener
        // each.
        recyclerView.addOnScrollListener(viewPositionTracker);
        wrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final NativeAd ad = placedAds.getAd(position);
        if (ad != null) {
            // The cast relies on ad positions reporting ad view types, whose holders are created
            // in onCreateViewHolder with a NativeAdView.
            final NativeAdView adView = (NativeAdView) holder.itemView;

            clearClickListeners(adView);

            ad.renderAdView(adView);
        } else {
            wrappedAdapter.onBindViewHolder(holder, placedAds.toAdjustedIndex(position));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position,
                                 @NonNull List<Object> payloads) {
        // Ad rows ignore payloads and always get a full bind. Only content rows receive the
        // payloads.
        if (placedAds.isPlaced(position)) {
            onBindViewHolder(holder, position);
        } else {
            wrappedAdapter.onBindViewHolder(holder, placedAds.toAdjustedIndex(position), payloads);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Nine ad view types are accepted: BASE_AD_TYPE up to BASE_AD_TYPE + 8.
        if (viewType >= BASE_AD_TYPE && viewType <= BASE_AD_TYPE + 8) {
            NativeAdView adView = adViewBuilder.createAdView(parent.getContext(), parent);
            if (adViewAttributes != null) {
                adView.setAttributes(adViewAttributes);
            }
            return new AdViewHolder(adView);
        } else {
            return wrappedAdapter.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(viewPositionTracker);
        wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        // Ad holders use the default behaviour. Every other holder belongs to the wrapped adapter.
        if (holder instanceof AdViewHolder) {
            return super.onFailedToRecycleView(holder);
        } else {
            return wrappedAdapter.onFailedToRecycleView(holder);
        }
    }

    @Override
    public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
        // nothing to do
    }

    @Override
    public void onLoadCompleted(@NonNull Loader.Loadable uncastedLoadable) {
        // The cast assumes the loadable is a StreamAdSettingsLoadable. Any other Loadable passed
        // to the test constructor fails here with ClassCastException.
        StreamAdSettingsLoadable loadable = (StreamAdSettingsLoadable) uncastedLoadable;
        final InFeedAdPoolSettings poolSettings = loadable.getInFeedAdPoolSettings();
        // When no pool settings arrive, adSource keeps its current ttl and capacity, and ads are
        // still requested.
        if (poolSettings != null) {
            adSource.setSettings(poolSettings.adUnitTtlMillis, poolSettings.capacity);
        }
        // updateDispatcher is the availability listener, so new ads trigger placement through
        // onAdsAvailable.
        adSource.loadAd(adEventCallback, updateDispatcher);
    }

    @Override
    public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException e) {
        // let the user know about the error
        if (e instanceof ServerException) {
            // A ServerException is logged by message only. Other IO errors also get their stack
            // trace.
            Logger.error(e.getMessage());
        } else {
            Logger.error(e.getMessage(), e);
        }
        if (adEventCallback != null) {
            adEventCallback.onStreamAdLoadFailed();
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) {
            super.onViewAttachedToWindow(holder);
        } else {
            wrappedAdapter.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) {
            super.onViewDetachedFromWindow(holder);
        } else {
            wrappedAdapter.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) {
            super.onViewRecycled(holder);
        } else {
            wrappedAdapter.onViewRecycled(holder);
        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        setHasStableIdsInternal(hasStableIds);
        // RecyclerView.Adapter.setHasStableIds throws while observers are registered. The
        // dispatcher is therefore removed around the call and re-added afterwards. Any other
        // observer on the wrapped adapter still makes the call throw.
        wrappedAdapter.unregisterAdapterDataObserver(updateDispatcher);
        wrappedAdapter.setHasStableIds(hasStableIds);
        wrappedAdapter.registerAdapterDataObserver(updateDispatcher);
    }

    /**
     * Set a listener to receive a callbacks when a particular event happened. This method is
     * the same as passing a listener at the constructor. Use it when a callback is not yet available.
     *
     * @param listener the callback, or null to remove it
     */
    public void setStreamNativeAdCallback(@Nullable StreamNativeAdCallback listener) {
        // The new listener is used by later onLoadCompleted and onLoadError calls. Calls that have
        // already run keep the listener they were given.
        adEventCallback = listener;
    }

    private static class LogPrinter implements Printer {

        @Override
        public void println(String x) {
            // The dump goes to logcat at debug level under the tag "Dump".
            Log.d("Dump", x);
        }
    }

    /**
     * {@link RecyclerView.ViewHolder} implementation hosting the provided {@link NativeAdView}
     */
    @VisibleForTesting
    static class AdViewHolder extends RecyclerView.ViewHolder {

        @VisibleForTesting
        AdViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Forwards changes of the wrapped adapter, of ad availability and of the visible range
     * to this adapter.
     */
    private class UpdateDispatcher extends RecyclerView.AdapterDataObserver implements StreamAdSource.AdsAvailableListener, ViewPositionTracker.VisibleRangeListener {

        /**
         * Changes are computed inside the posted task, against placedAds as it is when the task
         * runs, not when it was posted.
         */
        private void notifyAdsInRange(@NonNull final VisibleRange visibleRange) {
            UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    final List<ItemChange> changes = placedAds.computeChanges(visibleRange);
                    for (ItemChange change : changes) {
                        change.applyTo(StreamAdRecyclerAdapter.this);
                    }
                }
            });
        }

        @Override
        public void onVisibleRangeChanged(@NonNull VisibleRange visibleRange) {
            notifyAdsInRange(visibleRange);
        }

        @Override
        public void onAdsAvailable() {
            // While scrolling, placement waits for the next onVisibleRangeChanged.
            if (viewPositionTracker.isIdle()) {
                // not scrolling, so place the ads in the current visible range
                notifyAdsInRange(viewPositionTracker.getVisibleRange());
            }
        }

        @Override
        public void onChanged() {
            // The count must be updated before computeChanges. The returned changes are discarded
            // because notifyDataSetChanged refreshes everything.
            placedAds.setCount(wrappedAdapter.getItemCount());
            placedAds.computeChanges(viewPositionTracker.getVisibleRange());
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // Empty or negative ranges are ignored.
            if (itemCount < 1) {
                return;
            }
            // The stream range spans any ads between the first and last changed item. For example,
            // content 2..4 mapping to stream 3..6 notifies 4 rows.
            final int lastStreamPosition = placedAds.toStreamPosition(positionStart + itemCount - 1);
            final int firstStreamPosition = placedAds.toStreamPosition(positionStart);
            StreamAdRecyclerAdapter.this.notifyItemRangeChanged(firstStreamPosition,
                    lastStreamPosition - firstStreamPosition + 1);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (itemCount < 1) {
                return;
            }
            // This is computed before setCount, so the position reflects the layout before the
            // insertion. Only the inserted content items are notified.
            final int firstStreamPosition = placedAds.toStreamPosition(positionStart);
            placedAds.setCount(wrappedAdapter.getItemCount());
            StreamAdRecyclerAdapter.this.notifyItemRangeInserted(firstStreamPosition, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // A move onto the same position is a no-op. Multi-item moves fall back to a full
            // refresh.
            if (fromPosition == toPosition) {
                return;
            }
            // optimize for single-item moves
            if (itemCount == 1) {
                StreamAdRecyclerAdapter.this.notifyItemMoved(placedAds.toStreamPosition(fromPosition), placedAds.toStreamPosition(toPosition));
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (itemCount < 1) {
                return;
            }
            // This is computed before setCount, against the layout that still contains the removed
            // items.
            final int firstStreamPosition = placedAds.toStreamPosition(positionStart);
            placedAds.setCount(wrappedAdapter.getItemCount());
            // pruneInvalid returns how many ads were dropped. Those ads are notified together with
            // the removed content. For example, 2 items and 1 ad removed notify 3 rows.
            final int pruned = placedAds.pruneInvalid();
            StreamAdRecyclerAdapter.this.notifyItemRangeRemoved(firstStreamPosition, itemCount + pruned);
        }
    }

    /**
     * Builder for creating a {@link StreamAdRecyclerAdapter} instance.
     * <pre>
     * {@code
     *   // create the adapter with a native template
     *   final StreamAdRecyclerAdapter adAdapter = new StreamAdRecyclerAdapter.Builder()
     *           .setAdapter(recyclerViewAdapter)
     *           .setAdUnitId("adUnitIdentifierFromBelbelix")
     *           .setAdViewBuilder(TemplateNativeAdView.BUILDER)
     *           .build(activity);
     *   // load an ad
     *   adAdapter.loadAd();
     *
     *   // set the adapter to your recycler view
     *   recyclerView.setAdapter(adAdapter);
     * }
     * </pre>
     * @see StreamAdRecyclerAdapter
     */
    @Keep
    public static class Builder {
        @Nullable
        private RecyclerView.Adapter adapter;
        @Nullable
        private String adUnitId;
        @Nullable
        private NativeAdView.Builder adViewBuilder;
        @Nullable
        private NativeAdView.Attributes adViewAttributes;
        @Nullable
        private StreamNativeAdCallback callback;

        /**
         * Adds an {@link RecyclerView.Adapter} hosting the ad views.
         *
         * @param adapter the recycler view adapter
         * @return builder
         */
        @NonNull
        public Builder setAdapter(@Nullable RecyclerView.Adapter adapter) {
            this.adapter = adapter;
            return this;
        }

        /**
         * Adds the ad unit id to load for.
         *
         * @param adUnitId the ad unit id
         * @return builder
         */
        @NonNull
        public Builder setAdUnitId(@Nullable String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        /**
         * Adds the {@link NativeAdView} builder to use for the views that will
         * be used to represent the ads.
         *<p>
         * For example:
         * <pre>
         * {@code
         *  builder.setAdViewBuilder(TemplateNativeAdView.BUILDER)
         * }
         * </pre>
         *
         * @param adViewBuilder the ad view builder
         * @return builder
         */
        @NonNull
        public Builder setAdViewBuilder(@NonNull NativeAdView.Builder adViewBuilder,
                                        @Nullable NativeAdView.Attributes adViewAttributes) {
            // Both fields are set here. setViewBuilder changes only the builder and keeps any
            // attributes set earlier.
            this.adViewBuilder = adViewBuilder;
            this.adViewAttributes = adViewAttributes;
            return this;
        }

        /**
         * Adds the {@link NativeAdView} builder to use for the views that will
         * be used to represent the ads.
         *<p>
         * For example:
         * <pre>
         * {@code
         *  builder.setViewBuilder(TemplateNativeAdView.BUILDER)
         * }
         * </pre>
         *
         * @param adViewBuilder the ad view builder
         * @return builder
         */
        @NonNull
        public Builder setViewBuilder(@Nullable NativeAdView.Builder adViewBuilder) {
            this.adViewBuilder = adViewBuilder;
            return this;
        }

        /**
         * Adds a callback to listen for ad events triggered by the native ad views.
         *
         * @param callback the event callback
         * @return builder
         * @deprecated in favor of {@link Builder#setStreamNativeAdCallback(StreamNativeAdCallback)}
         */
        @Deprecated
        @NonNull
        public Builder setEventCallback(@Nullable StreamNativeAdCallback callback) {
            // This shares the callback field with setStreamNativeAdCallback, so whichever is
            // called last wins.
            this.callback = callback;
            return this;
        }

        /**
         * Adds a callback to listen for ad events triggered by the native ad views.
         *
         * @param callback the event callback
         * @return builder
         */
        @NonNull
        public Builder setStreamNativeAdCallback(@Nullable StreamNativeAdCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Creates and returns a {@link StreamAdRecyclerAdapter}.
         *
         * @param context the {@link Context} for this {@link StreamAdRecyclerAdapter}
         *                to use. This should be your Activity
         *
         * @return new adapter instance
         */
        @NonNull
        public StreamAdRecyclerAdapter build(@NonNull Context context) {
            // Checks run in order, so only the first missing argument is reported. The fullscreen
            // builder is rejected for stream ads.
            if (adapter == null) {
                throw new IllegalArgumentException("adapter");
            } else if (TextUtils.isEmpty(adUnitId)) {
                throw new IllegalArgumentException("adUnitId");
            } else if (adViewBuilder == null || adViewBuilder == FullscreenNativeAdView.BUILDER) {
                throw new IllegalArgumentException("adViewBuilder");
            }

            final AdUnitStorage adUnitStorage = AdUnitStorage.getInstance(adUnitId, AdType.NATIVE);

            return new StreamAdRecyclerAdapter(
                    adapter,
                    new AdPositionProvider(adUnitStorage),
                    StreamAdSource.getInstance(context, adUnitId),
                    new StreamAdSettingsLoadable(
                            context,
                            adUnitStorage,
                            new HandshakeCall(adUnitId,
                                    NativeMediationAdapterRegistry.getAvailableAdapters(),
                                    AdType.NATIVE,
                                    AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                                    new HttpClient())
                    ),
                    adViewBuilder,
                    adViewAttributes,
                    callback
            );
        }
    }

}
