/*
 * Keeps a pool of preloaded native ads for each ad unit and hands them out in rotation. Callers
 * get the shared instance from getInstance, register callbacks with loadAd, and pull ads with
 * dequeueAd. Those calls, and several ad events, post loadAdRunnable to the handler, where
 * performLoadAd tops up the pool in batches limited by Settings and threadCount. Loaded ads move
 * from loadingNativeAds into entries, replacing an opened or expired entry chosen by
 * EntryComparator, and ad events are passed on to weakly held callbacks. One monitor on the
 * instance guards entries, loadingNativeAds and settings.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.util.Printer;

import com.belbelix.sdk.base.InFeedCapacity;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;
import com.belbelix.sdk.nativead.mediation.NativeVideoAdapter;
import com.belbelix.sdk.utils.ConnectionPolicy;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * StreamAdSource is responsible for creating {@link NativeAdImpl} instances
 * that will be used as In-Feed ads.
 */

@Keep
public class StreamAdSource implements NativeAdCallback, NativeVideoAdapter.NativeAdEventListener {

    /**
     * Shared, stateless ordering that ranks entries by how replaceable they are; onAdLoaded takes
     * its maximum.
     */
    @NonNull
    private static final EntryComparator COMPARATOR = new EntryComparator();

    /**
     * One pool per ad unit ID, read and written only while holding the class lock.
     */
    private static final HashMap<String, StreamAdSource> INSTANCES = new HashMap<>();

    /**
     * Runs load attempts; posting to it moves the work out of the calling method and out of its
     * lock.
     */
    @NonNull
    private final Handler handler;

    @NonNull
    private final CallbackDispatcher adCallbacks = new CallbackDispatcher();

    @NonNull
    private final Runnable loadAdRunnable;

    /**
     * Ads whose mediation load is in flight; while this is non-empty, performLoadAd starts nothing
     * new.
     */
    @NonNull
    private final Deque<NativeAdImpl> loadingNativeAds;

    @NonNull
    @VisibleForTesting
    Settings settings;

    /**
     * Ready ads in dequeue order: dequeueAd takes from the front and appends to the back.
     */
    @SuppressWarnings("NullableProblems")
    @NonNull
    @VisibleForTesting
    List<Entry> entries;

    @NonNull
    private final String adUnitId;

    /**
     * Held weakly, so a listener is dropped once its owner is collected; callers must keep their
     * own reference.
     */
    @NonNull
    private final LinkedList<WeakReference<AdsAvailableListener>> listenerRefs = new LinkedList<>();

    /**
     * Passed to every NativeAdImpl created by later load batches; ads that already exist keep the
     * value they were given.
     */
    private boolean dynamicTemplate;

    @Nullable
    @VisibleForTesting
    WeakReference<Context> weekContext;

    /**
     * Upper bound on ads loading at once, recomputed by ConnectionPolicy.adjustCount from the
     * context and capacity.max whenever the context or settings change.
     */
    @VisibleForTesting
    private int threadCount;

    /**
     * Creates an instance of StreamAdSource
     *
     * @param adUnitId the ad-unit by which ad's will be requested
     */
    @UiThread
    private StreamAdSource(@NonNull final String adUnitId) {
        // Starts with default settings (min 1, max 3, maxVideo 2, 30-minute lifetime) and a
        // Handler bound to the calling thread's looper.
        this(adUnitId, new Settings.SettingsBuilder().build(), new ArrayDeque<NativeAdImpl>(),
                new Handler());
    }

    @VisibleForTesting
    @UiThread
    StreamAdSource(@NonNull final String adUnitId,
                   @NonNull final Settings settings,
                   @NonNull final Deque<NativeAdImpl> loadingNativeAds,
                   @NonNull final Handler handler) {
        this.handler = handler;
        this.adUnitId = adUnitId;
        // capacity.max is only an initial size for the list.
        this.entries = new ArrayList<>(settings.capacity.max);
        this.settings = settings;
        this.loadingNativeAds = loadingNativeAds;
        // A single reusable runnable, so every load attempt posts the same object.
        this.loadAdRunnable = new Runnable() {
            @Override
            public void run() {
                performLoadAd();
            }
        };
    }

    /**
     * @return the global instance of {@link StreamAdSource} for the given
     * ad unit ID. The instance will be created if it doesn't exist.
     */
    @NonNull
    public static StreamAdSource getInstance(@NonNull final Context context,
                                             @NonNull final String adUnitId) {
        // The class lock makes lookup and insert one step, so concurrent callers for the same ad
        // unit get the same instance.
        synchronized (StreamAdSource.class) {
            StreamAdSource streamAdSource = INSTANCES.get(adUnitId);
            if (streamAdSource == null) {
                streamAdSource = new StreamAdSource(adUnitId);
                INSTANCES.put(adUnitId, streamAdSource);
            }
            // Runs on every call, so the most recent caller's context replaces the previous one
            // and threadCount is recomputed.
            streamAdSource.setContext(context);
            return streamAdSource;
        }
    }

    @Keep
    @NonNull
    static StreamAdSource removeInstance(@NonNull String adUnitId) {
        synchronized (StreamAdSource.class) {
            // Returns the removed pool, or null if none was registered; the pool itself is not
            // cleared here.
            return INSTANCES.remove(adUnitId);
        }
    }

    /**
     * Clears all the resources that hold the StreamAdSource.
     */
    void clear() {
        // Clearing the weak context makes performLoadAd return early, so no further loads start.
        if (weekContext != null) {
            weekContext.clear();
        }
        // Stored entries stay in the list; only their ads are told that the activity is gone.
        for (Entry entry : entries) {
            entry.ad.onActivityDestroyed();
        }
    }

    /**
     * Registers the given {@link NativeAdCallback} and {@link AdsAvailableListener}
     * and tries to load ads.
     *
     * @param adCallback         the callback that delegates ad-lifecycle events
     * @param adsAvailableListener the listener that delegates the ad-dequeue availability events
     */
    public void loadAd(@Nullable final NativeAdCallback adCallback,
                       @Nullable final AdsAvailableListener adsAvailableListener) {
        synchronized (this) {
            // A null listener is still wrapped; notifyAdsAvailable skips references that yield
            // null.
            listenerRefs.add(new WeakReference<>(adsAvailableListener));
            adCallbacks.addCallback(adCallback);
            // Loading starts later on the handler, never within this call.
            tryLoadAd();
        }
    }

    /**
     * Posts a load attempt to the handler.
     */
    private void tryLoadAd() {
        // Repeated posts each run performLoadAd, but a run that finds loads in flight returns at
        // once, so batches do not overlap.
        handler.post(loadAdRunnable);
    }

    /**
     * Initiates the loading procedure. The number of ads retrieved depends on the upper
     * limit of the ads queue and the number of ads that are consumed.
     */
    private void performLoadAd() {
        synchronized (this) {
            final Context context = weekContext == null ? null : weekContext.get();
            // Nothing loads without a live context, and a new batch waits until every ad of the
            // previous batch has reported back.
            if (context == null || !loadingNativeAds.isEmpty()) {
                return;
            }

            // Free slots come first: with max 3 and 1 entry, count is 2.
            int count = settings.capacity.max - entries.size();
            // With the pool full, only opened or expired entries count as slots, since onAdLoaded
            // replaces one of them per new ad; for 3 entries with one opened and one expired,
            // count is 2.
            if (count <= 0) {
                count = 0;
                // consumed ads can be replaced
                for (final Entry e : entries) {
                    if (e.opened || e.isExpired()) {
                        count++;
                    }
                }
            }

            // avoid going over the threadCount
            count = threadCount - loadingNativeAds.size() < count ?
                    threadCount - loadingNativeAds.size() :
                    count;

            if (count <= 0) {
                return;
            }

            for (int i = 0; i < count; i++) {
                // Uses the application context so the ad does not hold the activity; this pool is
                // both the event listener and the callback, so load results come back to
                // onAdLoaded or onAdFailed.
                NativeAdImpl nativeAd = new NativeAdImpl(
                        context.getApplicationContext(),
                        adUnitId, null,
                        null,
                        new StandaloneVisibilityChecker(),
                        this,
                        dynamicTemplate);
                nativeAd.setCallback(this);
                // Only an ad that was actually queued is asked to load, so every load in flight is
                // tracked.
                if (loadingNativeAds.add(nativeAd)) {
                    nativeAd.loadMediation();
                }
            }
        }
    }

    /**
     * Gets a stored ad to display
     *
     * @return NativeAd instance
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Nullable
    public NativeAdImpl dequeueAd() {
        synchronized (this) {
            // Every time the dequeue action is available and
            // entries have available space then we load a new ad to replace it.
            tryLoadAd();

            NativeAdImpl nativeAd = null;
            // The head entry moves to the tail with its dequeueCount raised, so entries are handed
            // out in turn; an expired head is removed and not re-added, and null is returned for
            // that call.
            Entry entry = entries.isEmpty() ? null : entries.remove(0);
            if (entry != null && !entry.isExpired()) {
                entry.dequeueCount++;
                entries.add(entry);
                nativeAd = entry.ad;
            }
            return nativeAd;
        }
    }

    /**
     * Returns state details for debug purposes.
     */
    @SuppressWarnings("JavaDoc")
    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        // Output is indented by prefix, listing loading ads before stored entries, and each ad
        // dumps itself two levels deeper.
        pw.println(
                prefix + "StreamAdSource (adUnitId:" + this.adUnitId + ") {" + Integer.toHexString(
                        System.identityHashCode(this)) + "}");
        pw.println(prefix + "  loadingNativeAds:");
        for (NativeAdImpl ad : this.loadingNativeAds) {
            ad.dump(pw, prefix + "    ");
        }
        pw.println(prefix + "  entries:");
        for (Entry entry : this.entries) {
            entry.ad.dump(pw, prefix + "    ");
        }
    }

    /**
     * Finds out if an nativeAd is in the stored ads array
     *
     * @param nativeAd ad to find
     * @return false if not found
     */
    public boolean hasAd(@NonNull NativeAdImpl nativeAd) {
        synchronized (this) {
            // Matches by ad id, not by identity, and looks only at stored entries, not at ads
            // still loading.
            for (Entry entry : entries) {
                if (nativeAd.id.equals(entry.ad.id)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Finds the tracked instance with the same id as a reported ad; it is called only from methods
     * that hold the instance lock.
     */
    @Nullable
    private NativeAdImpl findLoadingAd(@NonNull final NativeAdImpl nativeAd) {
        for (NativeAdImpl ad : loadingNativeAds) {
            if (nativeAd.id.equals(ad.id)) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Tells every live listener that the pool has reached its minimum; onAdLoaded calls it after
     * each ad once entries.size() is at least capacity.min.
     */
    private void notifyAdsAvailable() {
        synchronized (this) {
            for (WeakReference<AdsAvailableListener> ref : listenerRefs) {
                final AdsAvailableListener listener = ref.get();
                if (listener != null) {
                    listener.onAdsAvailable();
                }
            }
        }
    }

    /**
     * Counts unopened stored entries whose video adapter reports a video available, leaving out
     * the given adapter so an ad does not count against its own limit.
     */
    private int getAvailableVideosCount(@NonNull final NativeVideoAdapter exception) {
        int videoCount = 0;
        synchronized (this) {
            for (final Entry entry : entries) {
                if (!entry.opened && entry.ad.adapter instanceof NativeVideoAdapter) {
                    NativeVideoAdapter adapter = (NativeVideoAdapter) entry.ad.adapter;
                    if (adapter != exception && adapter.isVideoAvailable()) {
                        videoCount++;
                    }
                }
            }
        }
        return videoCount;
    }

    @VisibleForTesting
    void setContext(@NonNull final Context context) {
        synchronized (this) {
            weekContext = new WeakReference<>(context);
            // threadCount depends on both the context and the capacity, so it is refreshed
            // together with the context.
            threadCount = ConnectionPolicy.adjustCount(context, settings.capacity.max);
        }
    }

    public void setDynamicTemplate(boolean dynamicTemplate) {
        synchronized (this) {
            this.dynamicTemplate = dynamicTemplate;
        }
    }

    public void setSettings(@Nullable final Long lifetime, @Nullable final InFeedCapacity capacity) {
        synchronized (this) {
            // Null arguments fall back to defaults, so passing nulls resets to min 1, max 3,
            // maxVideo 2 and 30 minutes; existing entries keep their expiry times.
            settings = new Settings.SettingsBuilder().setLifetime(lifetime).setCapacity(capacity).build();
            final Context context = weekContext == null ? null : weekContext.get();
            if (context != null) {
                // Without a live context, threadCount keeps its old value until setContext runs.
                threadCount = ConnectionPolicy.adjustCount(context, settings.capacity.max);
            }
        }
    }

    /**
     * Listener that is called when enough ads are stored to be dequeued.
     */
    @SuppressWarnings("EmptyMethod")
    public interface AdsAvailableListener {

        /**
         * Called when enough ads are stored to be consumed.
         */
        void onAdsAvailable();
    }

    /**
     * Ignores ads this pool did not start; a ready ad joins entries and may evict one opened or
     * expired entry, and an ad that is not ready is destroyed.
     */
    @Override
    public void onAdLoaded(@NonNull final NativeAd ad) {
        synchronized (this) {

            final NativeAdImpl nativeAd = findLoadingAd((NativeAdImpl) ad);
            if (nativeAd == null) {
                return; // not one of the ads being loaded
            }

            if (nativeAd.isReady()) {

                if (!entries.isEmpty()) {
                    // replace an expired or opened ad if necessary
                    final Entry replace = Collections.max(entries, COMPARATOR);
                    // Only an opened or expired entry is removed; otherwise the new ad is added
                    // alongside the others.
                    if (replace.opened || replace.isExpired()) {
                        // The evicted ad's clearOnDestroy is set to false, and the newly stored
                        // ad's is set to true.
                        replace.ad.clearOnDestroy = false;
                        entries.remove(replace);
                    }
                }

                nativeAd.clearOnDestroy = true;
                entries.add(new Entry(nativeAd, settings.lifetime));

            } else {
                nativeAd.destroy();
            }

            // Removing the ad is what lets the next batch start, since performLoadAd waits for
            // loadingNativeAds to empty.
            loadingNativeAds.remove(nativeAd);

            // Posts the next attempt, so a finished batch leads to refilling slots freed by opened
            // or expired ads.
            tryLoadAd();

            if (entries.size() >= settings.capacity.min) {
                // enough ads are stored
                notifyAdsAvailable();
            }

            // Forwarded for both ready and not-ready ads.
            adCallbacks.onAdLoaded(ad);
        }
    }

    @Override
    public void onAdFailed(@NonNull final NativeAd ad, @NonNull ResponseStatus adErrorCode) {
        synchronized (this) {
            final NativeAdImpl nativeAd = findLoadingAd((NativeAdImpl) ad);
            if (nativeAd == null) {
                return; // not one of the ads being loaded
            }

            // The failed ad is torn down and dropped. No new load attempt is posted here, so the
            // next one comes from loadAd, dequeueAd, onAdOpened or another ad's load.
            nativeAd.onActivityDestroyed();
            loadingNativeAds.remove(nativeAd);

            adCallbacks.onAdFailed(ad, adErrorCode);
        }
    }

    @Override
    public void onAdClosed(@NonNull final NativeAd ad) {
        synchronized (this) {
            adCallbacks.onAdClosed(ad);
        }
    }

    @Override
    public void onAdClicked(@NonNull final NativeAd ad) {
        // A click on an unopened stored ad first counts as an open, so callbacks get onAdOpened
        // before onAdClicked; the lock is reentrant, so the nested call is allowed.
        synchronized (this) {
            final NativeAdImpl nativeAd = (NativeAdImpl) ad;
            for (final Entry entry : entries) {
                // auto-open if necessary
                if (nativeAd.id.equals(entry.ad.id) && !entry.opened) {
                    onAdOpened(ad);
                    break;
                }
            }
            adCallbacks.onAdClicked(ad);
        }
    }

    @Override
    public void onAdOpened(@NonNull final NativeAd ad) {
        synchronized (this) {
            final NativeAdImpl nativeAd = (NativeAdImpl) ad;
            // Marking the entry opened makes it a replacement slot for performLoadAd and the
            // comparator; ads that are not in entries are only forwarded.
            for (final Entry entry : entries) {
                if (nativeAd.id.equals(entry.ad.id)) {
                    entry.opened = true;
                    // try to load a new ad after the ad was opened
                    tryLoadAd();
                    break;
                }
            }
            adCallbacks.onAdOpened(ad);
        }
    }

    @Override
    public void onAdCompleted(@NonNull final NativeAd ad) {
        synchronized (this) {
            adCallbacks.onAdCompleted(ad);
        }
    }

    /**
     * Limits how many stored ads load video. If video is not allowed, only the banner is shown.
     * Below capacity.maxVideo other available videos, the adapter checks autoplay and answers in
     * onVideoChecked. At the limit, it loads without video.
     */
    @Override
    public void onResourcesLoaded(@NonNull final NativeVideoAdapter adapter) {
        synchronized (this) {
            if (!adapter.isVideoAllowed()) {
                adapter.notifyBannerLoaded();
            } else {
                // With maxVideo 2 and two other unopened entries already holding videos, the count
                // is 2, so this new ad skips video.
                if (getAvailableVideosCount(adapter) < settings.capacity.maxVideo) {
                    adapter.checkVideo(this);
                } else {
                    adapter.startVideoLoading(false);
                    adapter.notifyBannerLoaded();
                }
            }
        }
    }

    @Override
    public void onVideoChecked(final boolean canAutoplay, @NonNull final NativeVideoAdapter adapter) {
        synchronized (this) {
            // The limit is checked again because other ads may have loaded video while the check
            // ran; video loads only if autoplay is possible and there is still room.
            adapter.startVideoLoading(canAutoplay && getAvailableVideosCount(adapter) < settings.capacity.maxVideo);
            adapter.notifyBannerLoaded();
        }
    }

    /**
     * Forwards ad events to every registered callback that is still reachable.
     */
    private static class CallbackDispatcher implements NativeAdCallback {

        /**
         * Weak references, so registered callbacks do not keep their owners alive; cleared ones
         * are skipped.
         */
        @NonNull
        private final LinkedList<WeakReference<NativeAdCallback>> callbacks =
                new LinkedList<>();

        /**
         * Locks on the dispatcher itself, separately from the pool's lock, so the list does not
         * change while events are being passed on.
         */
        private void addCallback(@Nullable final NativeAdCallback callback) {
            synchronized (this) {
                callbacks.add(new WeakReference<>(callback));
            }
        }

        /**
         * Each event method calls every still-reachable callback in registration order.
         */
        @Override
        public void onAdLoaded(@NonNull final NativeAd ad) {
            synchronized (this) {
                for (WeakReference<NativeAdCallback> ref : callbacks) {
                    NativeAdCallback listener = ref.get();
                    if (listener != null) {
                        listener.onAdLoaded(ad);
                    }
                }
            }
        }

        @Override
        public void onAdFailed(@NonNull final NativeAd ad,
                               @NonNull ResponseStatus nativeErrorCode) {
            synchronized (this) {
                for (WeakReference<NativeAdCallback> ref : callbacks) {
                    NativeAdCallback listener = ref.get();
                    if (listener != null) {
                        listener.onAdFailed(ad, nativeErrorCode);
                    }
                }
            }
        }

        @Override
        public void onAdOpened(@NonNull final NativeAd ad) {
            synchronized (this) {
                for (WeakReference<NativeAdCallback> ref : callbacks) {
                    NativeAdCallback listener = ref.get();
                    if (listener != null) {
                        listener.onAdOpened(ad);
                    }
                }
            }
        }

        @Override
        public void onAdClosed(@NonNull final NativeAd ad) {
            synchronized (this) {
                for (WeakReference<NativeAdCallback> ref : callbacks) {
                    NativeAdCallback listener = ref.get();
                    if (listener != null) {
                        listener.onAdClosed(ad);
                    }
                }
            }
        }

        @Override
        public void onAdClicked(@NonNull final NativeAd ad) {
            synchronized (this) {
                for (WeakReference<NativeAdCallback> ref : callbacks) {
                    NativeAdCallback listener = ref.get();
                    if (listener != null) {
                        listener.onAdClicked(ad);
                    }
                }
            }
        }

        @Override
        public void onAdCompleted(@NonNull final NativeAd ad) {
            synchronized (this) {
                for (WeakReference<NativeAdCallback> ref : callbacks) {
                    NativeAdCallback listener = ref.get();
                    if (listener != null) {
                        listener.onAdCompleted(ad);
                    }
                }
            }
        }

    }

    /**
     * One stored ad with the state used for rotation and replacement.
     */
    @SuppressWarnings("medium_trivial_class")
    @VisibleForTesting
    static class Entry {
        @NonNull
        final NativeAdImpl ad;
        boolean opened;
        /**
         * Times the ad has been handed out by dequeueAd; a higher count makes it a likelier
         * replacement.
         */
        int dequeueCount;
        /**
         * Deadline on the SystemClock.uptimeMillis clock, which does not advance while the device
         * is in deep sleep, so lifetime counts awake time only.
         */
        long expiresAt;

        Entry(@NonNull final NativeAdImpl ad,
                     final long lifetime) {
            this(ad, false, 0, lifetime);
        }

        Entry(@NonNull final NativeAdImpl ad,
                     final boolean opened,
                     final int dequeueCount,
                     final long lifetime) {
            this.ad = ad;
            this.opened = opened;
            this.dequeueCount = dequeueCount;
            this.expiresAt = SystemClock.uptimeMillis() + lifetime;
        }

        boolean isExpired() {
            // The check is inclusive: an entry whose deadline equals now is already expired, and a
            // lifetime of 0 expires at once.
            return expiresAt <= SystemClock.uptimeMillis();
        }
    }

    /**
     * Orders entries so that the greatest is the best to replace: opened first, then expired, then
     * most dequeued; ties return 0.
     */
    static class EntryComparator implements Comparator<Entry> {
        @Override
        public int compare(Entry lhs, Entry rhs) {
            if (lhs.opened && !rhs.opened) {
                return 1;
            } else if (!lhs.opened && rhs.opened) {
                return -1;
            } else if (lhs.isExpired() && !rhs.isExpired()) {
                return 1;
            } else if (!lhs.isExpired() && rhs.isExpired()) {
                return -1;
            } else if (lhs.dequeueCount < rhs.dequeueCount) {
                return -1;
            } else if (lhs.dequeueCount > rhs.dequeueCount) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Immutable pool limits: the capacity bounds and the per-entry lifetime in milliseconds.
     */
    @SuppressWarnings("medium_trivial_class")
    @VisibleForTesting
    static final class Settings {

        @NonNull
        final Capacity capacity;
        final long lifetime;

        private Settings(@NonNull Capacity capacity, long lifetime) {
            this.capacity = capacity;
            this.lifetime = lifetime;
        }

        @SuppressWarnings("medium_trivial_class")
        @VisibleForTesting
        static final class Capacity {
            /**
             * min is the entry count that triggers onAdsAvailable, max is the pool size and the
             * base for threadCount, and maxVideo caps stored ads with video.
             */
            final int min;
            final int max;
            final int maxVideo;

            private Capacity(int min, int max, int maxVideo) {
                this.min = min;
                this.max = max;
                this.maxVideo = maxVideo;
            }

            @VisibleForTesting
            @SuppressWarnings("NullableProblems")
            static class CapacityBuilder {

                @Nullable
                private Integer min;

                @Nullable
                private Integer max;

                @Nullable
                private Integer maxVideo;

                CapacityBuilder() {
                }

                /**
                 * Takes the three limits from InFeedCapacity as given; build fills in only those
                 * that are null.
                 */
                CapacityBuilder(@NonNull final InFeedCapacity inFeedCapacity) {
                    min = inFeedCapacity.min;
                    max = inFeedCapacity.max;
                    maxVideo = inFeedCapacity.maxVideo;
                }

                @NonNull
                public Capacity build() {
                    // Defaults apply field by field (min 1, max 3, maxVideo 2), and build stores
                    // them back into the builder.
                    min = min != null ? min : 1;
                    max = max != null ? max : 3;
                    maxVideo = maxVideo != null ? maxVideo : 2;
                    return new Capacity(min, max, maxVideo);
                }
            }
        }

        static class SettingsBuilder {

            @Nullable
            private Capacity.CapacityBuilder capacity;

            @Nullable
            private Long lifetime;

            @NonNull
            SettingsBuilder setCapacity(@Nullable final InFeedCapacity capacity) {
                // A null capacity means every capacity limit uses its default.
                this.capacity = capacity == null ? null : new Capacity.CapacityBuilder(
                        capacity);
                return this;
            }

            @NonNull
            SettingsBuilder setLifetime(@Nullable final Long lifetime) {
                this.lifetime = lifetime;
                return this;
            }

            @NonNull
            public Settings build() {
                capacity = capacity != null ? capacity : new Capacity.CapacityBuilder();
                // The lifetime is in milliseconds, matching the uptime clock that Entry uses.
                lifetime = lifetime != null ? lifetime : 1800000L; // 30 minutes
                return new Settings(capacity.build(), lifetime);
            }
        }
    }

}
