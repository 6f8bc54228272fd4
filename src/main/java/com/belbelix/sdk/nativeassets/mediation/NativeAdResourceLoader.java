/*
 * Fetches the bitmaps and VAST data that a native ad's AdData refers to, and reports either a
 * completed AdData or the first failure to a Listener. load wraps the data in a
 * ResourceDispatcher, which owns the current AdData behind its own lock, and enqueue then queues
 * one load per pending URL on the resource loader. Each callback folds its result into a rebuilt
 * AdData through the dispatcher, which re-checks the ResourceRequirements. Once nothing required
 * is pending, it clears its data and hands out a copy. A parsed VAST document goes through
 * updateAndNotify instead, whose partial-ready signal queues the VAST media file on the separate
 * media loader. Clearing the dispatcher's data on success, failure or cancel turns every later
 * callback into a no-op.
 */
package com.belbelix.sdk.nativeassets.mediation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativeassets.model.AdData;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.nativeassets.network.MediaStorageLoadable;
import com.belbelix.sdk.nativeassets.network.VastLoadable;
import com.belbelix.sdk.nativeassets.utils.MediaStorage;
import com.belbelix.sdk.network.ImageLoadable;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.LoaderSingleThreadDispatcher;
import com.belbelix.sdk.network.LoaderStaticThreadDispatcher;
import com.belbelix.sdk.vast.domain.CacheStatus;
import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;

import java.io.IOException;

@Keep
public class NativeAdResourceLoader {

    /**
     * Decides which resources must be in place before the ad counts as loaded. A resource that is
     * not required is neither queued nor waited for.
     */
    public interface ResourceRequirements {
        boolean requiresIcon();
        boolean requiresImage();
        boolean requiresAdChoice();
        boolean requiresVast();

        /**
         * Icon, image and AdChoice icon are required but VAST is not, so load(adData, listener)
         * never fetches a VAST document or its media.
         */
        ResourceRequirements defaultRequirements = new ResourceRequirements() {
            @Override
            public boolean requiresIcon() {
                return true;
            }

            @Override
            public boolean requiresImage() {
                return true;
            }

            @Override
            public boolean requiresAdChoice() {
                return true;
            }

            @Override
            public boolean requiresVast() {
                return false;
            }
        };
    }

    /**
     * Puts a loaded icon bitmap into the dispatcher's AdData. ImageCallback and AdChoiceCallback
     * repeat this shape for their own slots.
     */
    private static class IconCallback extends BitmapCallback {
        @NonNull
        private final ResourceDispatcher dispatcher;
        @NonNull
        private final Resources resources;

        private IconCallback(@NonNull final ResourceDispatcher dispatcher, @NonNull final Resources resources) {
            this.dispatcher = dispatcher;
            this.resources = resources;
        }

        @Override
        protected final void onBitmapLoaded(@NonNull final Bitmap bitmap) {
            final AdData adData = dispatcher.getAdData();
            // Null data means the load already finished, failed or was cancelled, so a late bitmap
            // is dropped.
            if (adData == null) {
                return;
            }
            // Rebuilds AdData with the drawable and the bitmap's pixel size; for example, a 96x96
            // bitmap gives width 96 and height 96. storeAdData then decides whether this was the
            // last required resource.
            dispatcher.storeAdData(adData.newBuilder()
                    .setIcon(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                        @Override
                        public NativeAdData.AdData.Image.Builder set(@NonNull final NativeAdData.AdData.Image.Builder value) {
                            return value
                                    .setDrawable(new BitmapDrawable(resources, bitmap))
                                    .setSizePixels(new NativeAdData.AdData.Image.SizePixels.Builder()
                                            .setWidth(bitmap.getWidth())
                                            .setHeight(bitmap.getHeight()));
                        }
                    })
                    .build());
        }

        /**
         * Any bitmap failure ends the whole load through the dispatcher, not just this resource.
         */
        @Override
        protected void onLoadFailed(@NonNull final IOException exception) {
            dispatcher.notifyFailure(exception);
        }
    }

    /**
     * Same flow as IconCallback, but it fills the main image slot.
     */
    private static class ImageCallback extends BitmapCallback {
        @NonNull
        private final ResourceDispatcher dispatcher;
        @NonNull
        private final Resources resources;

        private ImageCallback(@NonNull final ResourceDispatcher dispatcher, @NonNull final Resources resources) {
            this.dispatcher = dispatcher;
            this.resources = resources;
        }

        @Override
        protected final void onBitmapLoaded(@NonNull final Bitmap bitmap) {
            final AdData adData = dispatcher.getAdData();
            if (adData == null) {
                return;
            }
            dispatcher.storeAdData(adData.newBuilder()
                    .setImage(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                        @Override
                        public NativeAdData.AdData.Image.Builder set(@NonNull final NativeAdData.AdData.Image.Builder value) {
                            return value
                                    .setDrawable(new BitmapDrawable(resources, bitmap))
                                    .setSizePixels(new NativeAdData.AdData.Image.SizePixels.Builder()
                                            .setWidth(bitmap.getWidth())
                                            .setHeight(bitmap.getHeight()));
                        }
                    })
                    .build());
        }

        @Override
        protected void onLoadFailed(@NonNull final IOException exception) {
            dispatcher.notifyFailure(exception);
        }
    }

    private static class AdChoiceCallback extends BitmapCallback {
        @NonNull
        private final ResourceDispatcher dispatcher;
        @NonNull
        private final Resources resources;

        private AdChoiceCallback(@NonNull final ResourceDispatcher dispatcher, @NonNull final Resources resources) {
            this.dispatcher = dispatcher;
            this.resources = resources;
        }

        @Override
        protected final void onBitmapLoaded(@NonNull final Bitmap bitmap) {
            final AdData adData = dispatcher.getAdData();
            if (adData == null) {
                return;
            }
            // The bitmap goes into the icon nested inside the AdChoice entry, reached through two
            // setters.
            dispatcher.storeAdData(adData.newBuilder()
                    .setAdChoice(new NativeAdData.Setter<NativeAdData.AdData.AdChoice.Builder>() {
                        @Override
                        public NativeAdData.AdData.AdChoice.Builder set(@NonNull final NativeAdData.AdData.AdChoice.Builder value) {
                            return value
                                    .setIcon(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                                        @Override
                                        public NativeAdData.AdData.Image.Builder set(@NonNull final NativeAdData.AdData.Image.Builder value) {
                                            return value
                                                    .setDrawable(new BitmapDrawable(resources, bitmap))
                                                    .setSizePixels(new NativeAdData.AdData.Image.SizePixels.Builder()
                                                            .setWidth(bitmap.getWidth())
                                                            .setHeight(bitmap.getHeight()));
                                        }
                                    });
                        }
                    })
                    .build());
        }

        @Override
        protected void onLoadFailed(@NonNull final IOException exception) {
            dispatcher.notifyFailure(exception);
        }
    }

    private static class VastCallback implements Loader.Callback {
        @NonNull
        private final ResourceDispatcher dispatcher;

        private VastCallback(@NonNull final ResourceDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        /**
         * A cancelled VAST load fails the whole load, just like an error.
         */
        @Override
        public final void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
            dispatcher.notifyFailure(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadCompleted(@NonNull final Loader.Loadable loadable) {
            // The cast requires this callback to be paired with a VastLoadable, as enqueue does.
            final VastLoadable vastLoadable = (VastLoadable) loadable;
            final VastModel vast = vastLoadable.getResult();
            // A completed load that produced no model is reported as a failure.
            if (vast != null) {
                final AdData adData = dispatcher.getAdData();
                if (adData == null) {
                    return;
                }
                // Uses updateAndNotify rather than storeAdData. When other resources are still
                // pending, onAdDataReady fires, and the listener built in load can then queue the
                // media file that the new VAST names.
                dispatcher.updateAndNotify(adData.newBuilder()
                        .setVastTag(new NativeAdData.Setter<AdData.VastTag.Builder>() {
                            @Override
                            public AdData.VastTag.Builder set(@NonNull final AdData.VastTag.Builder value) {
                                return value
                                        .setVast(vast);
                            }
                        })
                        .build());
                return;
            }

            dispatcher.notifyFailure(new IOException("Vast is null"));
        }

        @Override
        public final void onLoadError(@NonNull final Loader.Loadable loadable, @NonNull final IOException exception) {
            dispatcher.notifyFailure(exception);
        }
    }

    private static class MediaCallback implements Loader.Callback {
        @NonNull
        private final ResourceDispatcher dispatcher;

        private MediaCallback(@NonNull final ResourceDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public final void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
            dispatcher.notifyFailure(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadCompleted(@NonNull final Loader.Loadable loadable) {
            // The result is the location of the cached media, which is recorded as the LOADED
            // cache status below.
            final MediaStorageLoadable storageLoadable = (MediaStorageLoadable) loadable;
            final String mediaUrl = storageLoadable.getResult();
            if (mediaUrl != null) {
                final AdData adData = dispatcher.getAdData();
                if (adData == null) {
                    return;
                }
                // Marking the media LOADED makes isVastMediaPending false. storeAdData is used so
                // that media completion cannot fire onAdDataReady and queue the same media again.
                dispatcher.storeAdData(adData.newBuilder()
                        .setVastTag(new NativeAdData.Setter<AdData.VastTag.Builder>() {
                            @Override
                            public AdData.VastTag.Builder set(@NonNull final AdData.VastTag.Builder value) {
                                return value
                                        .setVast(new VastModel.Setter<VastModel.Builder>() {
                                            @Override
                                            public VastModel.Builder set(@NonNull final VastModel.Builder value) {
                                                return value
                                                        .setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
                                                            @Override
                                                            public VastMediaModel.Builder set(@NonNull final VastMediaModel.Builder value) {
                                                                return value
                                                                        .setCacheStatus(new CacheStatus(CacheStatus.Status.LOADED, mediaUrl));
                                                            }
                                                        });
                                            }
                                        });
                            }
                        })
                        .build());
                return;
            }

            // A completed media load without a location fails the whole load.
            dispatcher.notifyFailure(new IOException("Vast media url is null"));
        }

        @Override
        public final void onLoadError(@NonNull final Loader.Loadable loadable, @NonNull final IOException exception) {
            dispatcher.notifyFailure(exception);
        }
    }

    /**
     * Turns the three Loader outcomes into two. A non-null bitmap goes to onBitmapLoaded; a null
     * bitmap, a cancel or an error goes to onLoadFailed as an IOException.
     */
    abstract static class BitmapCallback implements Loader.Callback {

        protected abstract void onBitmapLoaded(@NonNull Bitmap bitmap);

        protected abstract void onLoadFailed(@NonNull IOException exception);

        @Override
        public final void onLoadCompleted(@NonNull final Loader.Loadable loadable) {
            // The cast requires every loadable paired with a BitmapCallback to be an
            // ImageLoadable, which is how enqueue pairs them.
            final ImageLoadable imageLoadable = (ImageLoadable) loadable;
            final Bitmap bitmap = imageLoadable.getResult();
            if (bitmap != null) {
                onBitmapLoaded(bitmap);
                return;
            }

            onLoadFailed(new IOException("Bitmap is null"));
        }

        @Override
        public final void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
            onLoadFailed(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException exception) {
            onLoadFailed(exception);
        }
    }

    /**
     * Holds the AdData of one load and decides when it is complete. Reads and writes of adData
     * take this object's lock. Nested synchronized calls on it are fine because Java monitors are
     * reentrant.
     */
    private static class ResourceDispatcher {

        /**
         * onAdDataReady fires only from updateAndNotify, when data changed but is not yet
         * complete. The other two methods end the load.
         */
        interface DispatcherListener {
            void onAdDataReady(@NonNull final AdData adData);
            void onAllResourcesLoaded(@NonNull final AdData adData);
            void onAdFailed(@NonNull final IOException exception);
        }

        @NonNull
        private final DispatcherListener callback;
        @NonNull
        private final ResourceRequirements requirements;
        /**
         * Null once the load has succeeded, failed or been cancelled. Every callback checks for
         * this before acting.
         */
        @Nullable
        private AdData adData;

        private ResourceDispatcher(@NonNull final AdData adData, @NonNull final ResourceRequirements requirements, @NonNull final DispatcherListener callback) {
            this.requirements = requirements;
            this.callback = callback;
            // If nothing required is pending already, onAllResourcesLoaded fires inside this
            // constructor, before load assigns the dispatcher field. enqueue then finds adData
            // null and queues nothing.
            storeAdData(adData);
        }

        @Nullable
        private AdData getAdData() {
            synchronized (this) {
                return adData;
            }
        }

        private void updateAndNotify(@NonNull final AdData newAdData) {
            final AdData readyAdData;
            final boolean allReady;
            synchronized (this) {
                adData = newAdData;
                allReady = allResourcesReady();
                // The copy is taken under the lock, so listeners get a snapshot that later
                // callbacks cannot change. The listener itself is called after the lock is
                // released.
                readyAdData = adData.newBuilder().build();
                if (allReady) {
                    adData = null;
                }
            }
            if (allReady) {
                callback.onAllResourcesLoaded(readyAdData);
            } else {
                callback.onAdDataReady(readyAdData);
            }
        }

        /**
         * Only the first failure is reported. After it, and after success or cancel, adData is
         * null and further failures return early.
         */
        private void notifyFailure(@NonNull final IOException exception) {
            synchronized (this) {
                if (adData == null) {
                    return;
                }
                adData = null;
            }
            callback.onAdFailed(exception);
        }

        /**
         * A VAST tag waits only when it has XML but no parsed model. Empty XML counts as nothing
         * to load.
         */
        private static boolean isVastTagPending(@Nullable AdData.VastTag vastTag) {
            return vastTag != null
                    && !TextUtils.isEmpty(vastTag.xml)
                    && vastTag.vast == null;
        }

        /**
         * An image is pending when it has a URL but no drawable, so an image with an empty URL
         * never blocks completion.
         */
        private static boolean isImagePending(@Nullable NativeAdData.AdData.Image image) {
            return image != null
                    && !TextUtils.isEmpty(image.url)
                    && image.drawable == null;
        }

        /**
         * Media is pending only while its cache status is IS_LOADING. Any other status, such as
         * the LOADED set by MediaCallback, counts as done.
         */
        private static boolean isVastMediaPending(@Nullable VastMediaModel vastMediaModel) {
            return vastMediaModel != null
                    && !TextUtils.isEmpty(vastMediaModel.mediaUrl)
                    && vastMediaModel.cacheStatus.status == CacheStatus.Status.IS_LOADING;
        }

        /**
         * Used for the initial data and for bitmap and media results. It never fires
         * onAdDataReady, only onAllResourcesLoaded once everything required is present.
         */
        private void storeAdData(@NonNull final AdData newAdData) {
            final AdData readyAdData;
            synchronized (this) {
                adData = newAdData;
                if (!allResourcesReady()) {
                    return;
                }
                readyAdData = adData.newBuilder().build();
                adData = null;
            }
            callback.onAllResourcesLoaded(readyAdData);
        }

        /**
         * True when no required resource is pending. With the defaults, an icon with a URL and no
         * drawable makes this false. Once IconCallback stores the drawable, and the image and
         * AdChoice icon are done or have no URL, it becomes true. With requiresVast false, the
         * VAST checks are skipped.
         */
        private boolean allResourcesReady() {
            synchronized (this) {
                return !(requirements.requiresIcon() && isImagePending(getIcon()))
                        && !(requirements.requiresImage() && isImagePending(getImage()))
                        && !(requirements.requiresAdChoice() && isImagePending(getAdChoiceIcon()))
                        && !(requirements.requiresVast() && isVastTagPending(getVastTag()))
                        && !(requirements.requiresVast() && isVastMediaPending(getVastMedia()));
            }
        }

        /**
         * Each getPending method returns a URL or XML only for a required resource that is still
         * pending. It returns null otherwise, including after adData was cleared.
         */
        @Nullable
        private String getPendingIconUrl() {
            synchronized (this) {
                if (requirements.requiresIcon()) {
                    final NativeAdData.AdData.Image icon = getIcon();
                    if (isImagePending(icon)) {
                        return icon.url;
                    }
                }
            }
            return null;
        }

        @Nullable
        private String getPendingImageUrl() {
            synchronized (this) {
                if (requirements.requiresImage()) {
                    final NativeAdData.AdData.Image image = getImage();
                    if (isImagePending(image)) {
                        return image.url;
                    }
                }
            }
            return null;
        }

        @Nullable
        private String getPendingAdChoiceUrl() {
            synchronized (this) {
                if (requirements.requiresAdChoice()) {
                    final NativeAdData.AdData.Image image = getAdChoiceIcon();
                    if (isImagePending(image)) {
                        return image.url;
                    }
                }
            }
            return null;
        }

        @Nullable
        private String getPendingVastXml() {
            synchronized (this) {
                if (requirements.requiresVast()) {
                    final AdData.VastTag vastTag = getVastTag();
                    if (isVastTagPending(vastTag)) {
                        return vastTag.xml;
                    }
                }
            }
            return null;
        }

        @Nullable
        private String getPendingVastMediaUrl() {
            synchronized (this) {
                if (requirements.requiresVast()) {
                    final VastMediaModel vastMediaModel = getVastMedia();
                    if (isVastMediaPending(vastMediaModel)) {
                        return vastMediaModel.mediaUrl;
                    }
                }
            }
            return null;
        }

        /**
         * getIcon and getImage take no lock themselves; they are only called from methods that
         * already hold it.
         */
        @Nullable
        private NativeAdData.AdData.Image getIcon() {
            return adData != null ? adData.coreAdData.icon : null;
        }

        @Nullable
        private NativeAdData.AdData.Image getImage() {
            return adData != null ? adData.coreAdData.image : null;
        }

        @Nullable
        private NativeAdData.AdData.Image getAdChoiceIcon() {
            synchronized (this) {
                return adData != null && adData.coreAdData.adChoice != null ? adData.coreAdData.adChoice.icon : null;
            }
        }

        @Nullable
        private AdData.VastTag getVastTag() {
            synchronized (this) {
                return adData != null ? adData.vastTag : null;
            }
        }

        @Nullable
        private VastMediaModel getVastMedia() {
            synchronized (this) {
                return adData != null && adData.vastTag != null && adData.vastTag.vast != null
                        ? adData.vastTag.vast.mediaModel
                        : null;
            }
        }
    }

    @NonNull
    private final Context context;
    @NonNull
    private final LoaderSingleThreadDispatcher loader;
    @NonNull
    private final LoaderStaticThreadDispatcher mediaLoader;
    @NonNull
    private final MediaStorage mediaStorage;
    /**
     * Set by load. cancel, release and the end of a load through endLoad set it back to null.
     */
    @Nullable
    private ResourceDispatcher dispatcher;

    /**
     * Uses separate dispatchers for the resource loads and for the VAST media cache, and a
     * MediaStorage built with the native ad type's TTL.
     */
    public NativeAdResourceLoader(@NonNull final Context context) {
        this(context,
                new LoaderSingleThreadDispatcher("Belbelix_Loader_NativeAdResources"),
                new LoaderStaticThreadDispatcher("Belbelix_Loader_NativeAdMediaCache"),
                new MediaStorage(context, AdType.NATIVE.ttlMillis())
        );
    }

    private NativeAdResourceLoader(@NonNull final Context context,
                                  @NonNull final LoaderSingleThreadDispatcher loader,
                                  @NonNull final LoaderStaticThreadDispatcher mediaLoader,
                                  @NonNull final MediaStorage mediaStorage) {
        this.context = context;
        this.loader = loader;
        this.mediaLoader = mediaLoader;
        this.mediaStorage = mediaStorage;
    }

    /**
     * Queues loads for whatever is pending right now: icon, image, AdChoice icon and VAST XML,
     * each at most once per call. VAST media is not queued here; it waits until the VAST has been
     * parsed. A null dispatcher queues nothing.
     */
    private void enqueue() {
        final String iconUrl = dispatcher == null ? null : dispatcher.getPendingIconUrl();
        if (iconUrl != null) {
            loader.enqueue(new ImageLoadable(context, iconUrl), new IconCallback(dispatcher, context.getResources()));
        }

        final String imageUrl = dispatcher == null ? null : dispatcher.getPendingImageUrl();
        if (imageUrl != null) {
            loader.enqueue(new ImageLoadable(context, imageUrl), new ImageCallback(dispatcher, context.getResources()));
        }

        final String adChoiceIconUrl = dispatcher == null ? null : dispatcher.getPendingAdChoiceUrl();
        if (adChoiceIconUrl != null) {
            loader.enqueue(new ImageLoadable(context, adChoiceIconUrl), new AdChoiceCallback(dispatcher, context.getResources()));
        }

        final String vastXml = dispatcher == null ? null : dispatcher.getPendingVastXml();
        if (vastXml != null) {
            loader.enqueue(new VastLoadable(context, mediaStorage, vastXml), new VastCallback(dispatcher));
        }
    }

    /**
     * Clearing adData under the dispatcher's lock turns callbacks still in flight into no-ops.
     * Only after that is the field dropped and the resource loader cancelled.
     */
    public void cancel() {
        synchronized (this) {
            final ResourceDispatcher current = dispatcher;
            if (current != null) {
                synchronized (current) {
                    current.adData = null;
                }
            }
            dispatcher = null;
            loader.cancel();
        }
    }

    /**
     * Shortcut that loads with ResourceRequirements.defaultRequirements.
     */
    public void load(@NonNull final AdData adData, @NonNull final Listener listener) {
        synchronized (this) {
            load(adData, ResourceRequirements.defaultRequirements, listener);
        }
    }

    /**
     * Only one load runs at a time. A previous dispatcher is cancelled first, so its late
     * callbacks are dropped and its listener never hears back.
     */
    public void load(@NonNull final AdData adData, @NonNull final ResourceRequirements requirements, @NonNull final Listener listener) {
        synchronized (this) {
            if (dispatcher != null) {
                cancel();
            }
            dispatcher = new ResourceDispatcher(adData, requirements, new ResourceDispatcher.DispatcherListener() {
                @Override
                public void onAdDataReady(@NonNull final AdData adData) {
                    // A freshly parsed VAST may name a media file. If VAST is required and that
                    // media is still loading, it is queued on the media loader together with its
                    // URL.
                    final String vastMediaUrl = dispatcher == null ? null : dispatcher.getPendingVastMediaUrl();
                    if (vastMediaUrl != null) {
                        mediaLoader.enqueue(
                                vastMediaUrl,
                                new MediaStorageLoadable(mediaStorage, vastMediaUrl),
                                new MediaCallback(dispatcher)
                        );
                    }
                }

                @Override
                public void onAllResourcesLoaded(@NonNull final AdData adData) {
                    // Clears the dispatcher and cancels queued loads before the listener hears the
                    // result. A result from a dispatcher that a newer load replaced is dropped.
                    if (endLoad()) {
                        listener.onAllResourceLoaded(adData);
                    }
                }

                @Override
                public void onAdFailed(@NonNull final IOException exception) {
                    if (endLoad()) {
                        listener.onFailedToLoad(exception);
                    }
                }

                /**
                 * Clears the dispatcher and cancels queued loads. False for a dispatcher that a
                 * newer load replaced, whose result is dropped.
                 */
                private boolean endLoad() {
                    synchronized (NativeAdResourceLoader.this) {
                        if (dispatcher != null && dispatcher.callback != this) {
                            return false;
                        }
                        // cancel clears the field and this dispatcher's data, so nothing more is
                        // delivered for this load. Calling it here is fine because the lock is
                        // reentrant.
                        cancel();
                        return true;
                    }
                }
            });
            // Runs after the field is assigned, so enqueue sees the new dispatcher and hands it to
            // each callback.
            enqueue();
        }
    }

    /**
     * Drops the dispatcher and calls release on the resource loader.
     */
    public void release() {
        synchronized (this) {
            dispatcher = null;
            loader.release();
        }
    }

    @Keep
    public interface Listener {
        void onAllResourceLoaded(@NonNull AdData adData);
        void onFailedToLoad(@NonNull IOException exception);
    }
}
