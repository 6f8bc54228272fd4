/*
 * Fetches, caches and uploads chat media (avatars, message images, GIFs, audio, voicemail,
 * emojitones and stickers), binding results to Android views or handing them to caller callbacks.
 * Most reads first ask the disk cache service for a local path, then fall back to an asynchronous
 * OkHttp download whose bytes are passed back to that service along with the caller's callback;
 * image-message loads are instead delegated to the network wrapper. One OkHttp client, whose
 * interceptor stamps the current service ticket onto requests, is shared by direct downloads and
 * by the Picasso instance built on it. Emojitone and sticker lookups run one at a time on a single
 * background thread and post view updates to the main thread. The ticket is read from storage at
 * construction and replaced through onServiceTicketChanged, so requests sent after a change carry
 * the new value.
 */
package com.gartabex.android.multimedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.interfaces.AudioCallBack;
import com.gartabex.android.interfaces.Callback;
import com.gartabex.android.interfaces.GifCallback;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.notification.NotificationHandler.ImageNotificationCallback;
import com.gartabex.android.util.CryptoUtils;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.util.MvnoUtil.Status;
import com.gartabex.android.util.UIUtils;
import com.gartabex.data.Emojitone;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.VoiceMailCallLog;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.multimedia.ImageLoaderListener;
import com.gartabex.multimedia.ImageLoaderService.MultiMediaAssetType;
import com.gartabex.multimedia.ImageLoaderWrapper;
import com.gartabex.multimedia.MultiMediaDiskCacheService;
import com.gartabex.network.NetworkWrapper;
import com.gartabex.network.StickerBulkDownloadListener;
import com.gartabex.network.responses.StickerEntitlement;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Image loader Wrapper class to handle multimedia request and downloads.
 * <p/>
 */
public class ImageLoaderWrapperImpl implements ImageLoaderWrapper,
        StorageWrapper.StorageListener {

    private final String TAG = ImageLoaderWrapperImpl.class.getSimpleName();

    private final Context context;

    private final NetworkWrapper networkWrapper;

    private final MultiMediaDiskCacheServiceImpl multiMediaDiskCacheService;

    /**
     * Shared by the direct downloads below and, through OkHttp3Downloader, by Picasso, so both
     * kinds of request go through the same timeouts, disk cache and authorization interceptor.
     */
    private final OkHttpClient client;

    private final StorageWrapper storageWrapper;

    /**
     * A fixed pool of one thread, so emojitone and sticker runnables queued by getEmojitone and
     * getSticker run strictly one after another, in submission order, off the calling thread.
     */
    private final ExecutorService threadpool;

    /**
     * Bound to the main looper; OkHttp callbacks and the single worker thread post through it
     * before touching views or Picasso view targets.
     */
    private final Handler uiHandler;

    /**
     * Read at request time by the client interceptor and by the explicit headers built in this
     * class, so a value set by onServiceTicketChanged applies to every request built or
     * intercepted after the change.
     */
    private String serviceTicket = "";

    private final Picasso picasso;

    /**
     * Lazily built by getCircleTransform and reused by every circular avatar load; destroy clears
     * it, and the next circular load builds a new one.
     */
    private Transformation transform;

    /**
     * Picasso holds a Target only through a weak reference, so an anonymous Target with no other
     * owner could be collected before its callback fires; each Target is kept here until its
     * onBitmapLoaded or onBitmapFailed removes it.
     */
    final Set<Target> protectedFromGarbageCollectorTargets = new HashSet<Target>();


    /**
     * Class constructor.
     *
     * @param context                    the context used to build the http cache and Picasso
     * @param networkWrapper             the NetworkWrapper class to handle requests
     * @param multiMediaDiskCacheService the multimedia service class to handle multimedia cache
     * @param storageWrapper             the storage wrapper class to store auth
     */
    public ImageLoaderWrapperImpl(final Context context, NetworkWrapper networkWrapper, MultiMediaDiskCacheService multiMediaDiskCacheService, StorageWrapper storageWrapper) {
        this.networkWrapper = networkWrapper;
        this.context = context;
        // The cast requires the concrete implementation, because methods such as
        // getEmojitoneDirectory, saveGifData and cacheInMemory are called on it; passing another
        // MultiMediaDiskCacheService makes the constructor throw ClassCastException.
        this.multiMediaDiskCacheService = (MultiMediaDiskCacheServiceImpl) multiMediaDiskCacheService;
        this.storageWrapper = storageWrapper;
        // Seeds the ticket for the last persona that logged in, so requests made before any
        // onServiceTicketChanged call are already authorized.
        this.serviceTicket = this.storageWrapper.getTicket(this.storageWrapper.getLastLoggedInPersonaIdentifier());
        this.threadpool = Executors.newFixedThreadPool(1);
        this.uiHandler = new Handler(Looper.getMainLooper());
        // Connect, read and write timeouts are each 15 seconds, and the HTTP cache in the app
        // cache directory is capped at 100 * 1000 * 1000 = 100,000,000 bytes.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .cache(new Cache(context.getCacheDir(), 100 * 1000 * 1000))
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Runs for every call made with this client, including the Picasso
                        // downloads and the sticker and emojitone requests that set no header
                        // themselves. header() replaces an existing Authorization value rather
                        // than adding a second one, so requests that already carry the header end
                        // up with the ticket current at interception time.
                        Request original = chain.request();
                        Request request = original.newBuilder()
                                .header("Authorization",
                                        String.format("CASST %s", serviceTicket))
                                .method(original.method(), original.body())
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();
        // Indicators and logging are off, and the downloader wraps the authorized client, so
        // Picasso loads of remote URLs carry the same Authorization header as the direct
        // downloads.
        this.picasso = new Picasso.Builder(context).indicatorsEnabled(false).loggingEnabled(false).downloader(new OkHttp3Downloader(client)).build();
        // Picasso.setSingletonInstance throws IllegalStateException once a singleton exists, for
        // example when a second wrapper is built; the exception is only logged, and this instance
        // still keeps its own picasso field for every load it makes.
        try {
            Picasso.setSingletonInstance(this.picasso);
        } catch (final Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Only drops the cached circle transformation; the thread pool, HTTP client and Picasso
     * instance stay alive, and a later circular avatar load rebuilds the transformation.
     */
    @Override
    public void destroy() {
        transform = null;
    }

    /**
     * Method to retrieve the audio (file) of a Multimedia message
     *
     * @param message  Message obj
     * @param callback the current receiver
     */
    @Override
    public void getAudioFromMessage(MultiMediaMessage message, Object callback) {
        final String mediaUrl = message.getMediaUrl();
        final AudioCallBack audioCallBack = (AudioCallBack) callback;
        final String localPath = multiMediaDiskCacheService.getLocalPath(mediaUrl);
        // A cache hit answers synchronously on the caller's thread with the URL and the cached
        // file path, and no I/O is started.
        if (!TextUtils.isEmpty(localPath)) {
            final File file = new File(multiMediaDiskCacheService.getLocalPath(mediaUrl));
            ((AudioCallBack) callback).onSuccess(mediaUrl, file.getPath());
        } else {
            // Local file URLs are read whole into memory and handed to saveAudioData, which also
            // receives the callback, so success is reported from there rather than here; a missing
            // or unreadable file reports onFailure with the URL.
            if (mediaUrl.startsWith("file://")) {
                RandomAccessFile f = null;
                try {
                    f = new RandomAccessFile(new File(Uri.parse(mediaUrl).getPath()), "r");
                    byte[] data = new byte[(int) f.length()];
                    f.readFully(data);
                    multiMediaDiskCacheService.saveAudioData(mediaUrl, data, audioCallBack);

                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    audioCallBack.onFailure(mediaUrl);
                } catch (IOException e2) {
                    e2.printStackTrace();
                    audioCallBack.onFailure(mediaUrl);
                } finally {
                    // The file is closed in finally whether the read succeeded or failed; a
                    // failure while closing is only printed, after the callback has already been
                    // told.
                    if (f != null) {
                        try {
                            f.close();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                    }

                }
            } else {
                // The explicit Authorization header is overwritten by the interceptor, which
                // writes the ticket current when the call actually runs.
                Request request = new Request.Builder()
                        .url(mediaUrl)
                        .addHeader("Authorization", String.format("CASST %s", serviceTicket))
                        .build();
                // The callbacks run on an OkHttp worker thread, not the main thread, so
                // saveAudioData and audioCallBack are invoked off the UI thread.
                FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback() {
                    @Override
                    public void onResponse(Call call, Response result) {
                        // isSuccessful is true only for HTTP status codes 200 to 299; bytes()
                        // reads the whole body into memory and closes it, while the unsuccessful
                        // branch closes the response itself.
                        if (result.isSuccessful()) {
                            try {
                                byte[] body = result.body().bytes();
                                multiMediaDiskCacheService.saveAudioData(mediaUrl, body, audioCallBack);
                            } catch (final Exception e) {
                                Logger.error(TAG, e);
                                onFailure(e);
                            }
                        } else {
                            result.close();
                            onFailure(null);
                            Logger.error(TAG, "[ImageLoaderWrapperImpl] request not successfull: bad received reponse " + result.code());
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        onFailure(e);
                    }

                    // Overload shared by every failure route: a transport IOException, an
                    // exception while reading or saving, or null for a non-2xx status. It logs and
                    // reports onFailure with the media URL.
                    public void onFailure(final Throwable t) {
                        Logger.error(TAG, "Failed to retrieve audio message for uri: ", t);
                        audioCallBack.onFailure(mediaUrl);
                    }
                });
            }
        }
    }

    /**
     * Method to retrieve from the Remote Server the avatar given an url.
     *
     * @param imageUrl         the String image url
     * @param imageReceiverObj the Receiver obj in this case an Imageview
     * @param listener         the callback listener to be notified
     */
    @Override
    public void getAvatarBitmapImpl(final String imageUrl,
                                    Object imageReceiverObj, ImageLoaderListener listener) {

        // Loads an avatar without binding it to a view; the bitmap and the untouched receiver
        // object go to the listener, which decides how to display it.
        final ImageLoaderListener myListener = listener;
        final Object receiverObj = imageReceiverObj;

        // On failure the listener gets -1 as its code, since Picasso gives no status; both
        // callbacks remove the target from the retention set before notifying.
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                protectedFromGarbageCollectorTargets.remove(this);
                myListener.onGetAvatarSuccess(bitmap, receiverObj);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                protectedFromGarbageCollectorTargets.remove(this);
                myListener.onGetAvatarFailed(-1, receiverObj);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Added before into() so the target stays strongly reachable while Picasso works on it.
        protectedFromGarbageCollectorTargets.add(target);

        // Both dimensions come from UIUtils.convertPxToDp for 64, and centerCrop fills that square
        // by cropping the longer side instead of distorting the image.
        picasso.load(imageUrl).resize(
                UIUtils.convertPxToDp(context, 64),
                UIUtils.convertPxToDp(context, 64)).centerCrop().into(target);
    }

    /**
     * Method to retrieve through Picasso Library, the circle Avatar from an URL.
     *
     * @param imagesUrls       the image urls
     * @param placeholderObj   the Drawable obj placeholder to use when not able to get the avatar
     * @param imageReceiverObj the Receiver obj in this case an Imageview
     * @param isCircle         the boolean value to manipulate image setting or not to the receiver obj
     * @param width            the width we need to fit into
     * @param height           the height we need to fit into
     * @param listener         the listener to notify status.
     */
    @Override
    public void getAvatarImpl(List<String> imagesUrls, Object placeholderObj, Object imageReceiverObj,
                              boolean isCircle, final int width, final int height, ImageLoaderListener listener) {
        // Same as the full overload with isGif set to false, so GIF URLs are decoded by Picasso as
        // still images.
        getAvatarImpl(imagesUrls, placeholderObj, imageReceiverObj, isCircle, false, width, height, listener);
    }

    /**
     * Method to retrieve through Picasso Library, the circle Avatar from an URL.
     * Additionally this method shall deal with Gif when the receiver is a GifImageView and no circle is requested.
     *
     * @param imagesUrls       the image urls
     * @param placeholderObj   the Drawable obj placeholder to use when not able to get the avatar
     * @param imageReceiverObj the Receiver obj in this case an Imageview
     * @param isCircle         the boolean value to manipulate image setting or not to the receiver obj
     * @param isGif            the boolean value to enable Gif download
     * @param width            the width we need to fit into
     * @param height           the height we need to fit into
     * @param listener         the listener to notify status.
     */
    @Override
    public void getAvatarImpl(List<String> imagesUrls, Object placeholderObj, Object imageReceiverObj,
                              boolean isCircle, boolean isGif, final int width, final int height, ImageLoaderListener listener) {
        // The listener is told about the failure first, and then the IllegalArgumentException
        // still reaches the caller, so callers can see both. A null placeholder or receiver fails
        // here too, because instanceof is false for null.
        if (!(placeholderObj instanceof Drawable) || !(imageReceiverObj instanceof ImageView)) {
            listener.onGetAvatarFailed(-1, imageReceiverObj);
            throw new IllegalArgumentException("We need an Imageview as receiver and a Drawable as placeholder.");
        }

        // With no URLs the placeholder is shown right away and the listener gets a failure with
        // code -1; nothing is requested.
        if (imagesUrls == null || imagesUrls.size() < 1) {
            ((ImageView) imageReceiverObj).setImageDrawable((Drawable) placeholderObj);
            listener.onGetAvatarFailed(-1, imageReceiverObj);
            return;
        }

        // Empty URLs are skipped, each one reporting a failure with -1. The first non-empty URL
        // starts one load and the method returns, so later URLs are ignored; a list of only empty
        // URLs gives one failure per entry and no load.
        for (final String imageUrl : imagesUrls) {
            if (!Util.isEmpty(imageUrl)) {
                //checking the image is gif or not
                if (!isCircle && isGif && imageReceiverObj instanceof GifImageView && imageUrl.toLowerCase().endsWith(".gif")) {
                    // The GIF route needs all four conditions: no circle, isGif set, a
                    // GifImageView receiver and a URL ending in .gif in any letter case (for
                    // example photo.GIF). The view is held weakly so a pending download does not
                    // keep a closed screen alive.
                    final WeakReference<GifImageView> imageViewWeakReference = new WeakReference<GifImageView>((GifImageView) imageReceiverObj);
                    Request request = new Request.Builder()
                            .url(imageUrl)
                            .addHeader("Authorization", String.format("CASST %s", serviceTicket))
                            .build();
                    // GIF bytes bypass Picasso because Picasso decodes only a single frame; the
                    // raw body is turned into an animated GifDrawable instead.
                    FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback() {
                        @Override
                        public void onResponse(Call call, final Response result) {
                            if (result.isSuccessful()) {
                                try {
                                    final byte[] data = result.body().bytes();
                                    // The body is read on the OkHttp thread, but the view may only
                                    // be changed on the main thread, so the drawable is built and
                                    // set inside the posted runnable.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            GifImageView gifImageView = imageViewWeakReference.get();
                                            if (gifImageView != null) {
                                                try {
                                                    gifImageView.setImageDrawable(new GifDrawable(data));
                                                    // Success passes null as the bitmap, because the
                                                    // animated drawable has no single bitmap; listeners
                                                    // must not expect one on this route.
                                                    listener.onGetAvatarSuccess(null, gifImageView);
                                                } catch (IOException e) {
                                                    Logger.error(TAG, e);
                                                    listener.onGetAvatarFailed(-1, gifImageView);
                                                }
                                            } else {
                                                // The view was collected while the download ran, so
                                                // the failure is reported with a null receiver.
                                                listener.onGetAvatarFailed(-1, null);
                                            }
                                        }
                                    });
                                } catch (final Exception e) {
                                    Logger.error(TAG, e);
                                    onFailure(e);
                                }
                            } else {
                                result.close();
                                onFailure(null);
                                Logger.error(TAG, "[ImageLoaderWrapperImpl] request not successfull: bad received reponse " + result.code());
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            onFailure(e);
                        }

                        public void onFailure(final Throwable t) {
                            Logger.error(TAG, "Failed to retrieve avatar message for uri: " + imageUrl, t);
                            // The receiver may be null here if the view has already been
                            // collected.
                            listener.onGetAvatarFailed(-1, imageViewWeakReference.get());
                        }
                    });
                    return;
                } else {
                    // Resizing is applied only when both dimensions are positive; a zero or
                    // negative width or height falls through to the unsized loads below.
                    if (width > 0 && height > 0) {
                        // For width 120 and height 120, Picasso scales and center-crops to a 120
                        // by 120 square, and the circle transform then masks a circle with radius
                        // 60.1 centred at (60.7, 60.7). The target binds the bitmap to the
                        // ImageView itself before telling the listener.
                        if (isCircle) {
                            final Target target = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    protectedFromGarbageCollectorTargets.remove(this);
                                    ((ImageView) imageReceiverObj).setImageBitmap(bitmap);
                                    listener.onGetAvatarSuccess(bitmap, imageReceiverObj);
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                    protectedFromGarbageCollectorTargets.remove(this);
                                    listener.onGetAvatarFailed(-1, imageReceiverObj);
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            };
                            protectedFromGarbageCollectorTargets.add(target);

                            // noFade skips Picasso's fade-in; because the Target sets the bitmap
                            // itself, the view only changes once the transformed bitmap is ready.
                            picasso.load(imageUrl)
                                    .resize(width, height)
                                    .centerCrop()
                                    .noFade()
                                    .transform(getCircleTransform())
                                    .into(target);
                            return;
                        }

                        // Sized, non-circular case: resize without centerCrop or centerInside
                        // scales to exactly width by height, so the aspect ratio is not kept.
                        final Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                protectedFromGarbageCollectorTargets.remove(this);
                                ((ImageView) imageReceiverObj).setImageBitmap(bitmap);
                                listener.onGetAvatarSuccess(bitmap, imageReceiverObj);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                protectedFromGarbageCollectorTargets.remove(this);
                                listener.onGetAvatarFailed(-1, imageReceiverObj);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        };
                        protectedFromGarbageCollectorTargets.add(target);

                        picasso.load(imageUrl)
                                .resize(width, height)
                                .noFade()
                                .into(target);
                        return;
                    }

                    // Circular avatar at the decoded size. centerCrop is left out because Picasso
                    // allows it only with resize, so a non-square bitmap gets a circle whose
                    // diameter is the bitmap width, clipped at the shorter edge.
                    if (isCircle) {
                        final Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                protectedFromGarbageCollectorTargets.remove(this);
                                ((ImageView) imageReceiverObj).setImageBitmap(bitmap);
                                listener.onGetAvatarSuccess(bitmap, imageReceiverObj);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                protectedFromGarbageCollectorTargets.remove(this);
                                listener.onGetAvatarFailed(-1, imageReceiverObj);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        };
                        protectedFromGarbageCollectorTargets.add(target);

                        picasso.load(imageUrl)
                                .noFade()
                                .transform(getCircleTransform())
                                .into(target);
                        return;
                    }

                    // Plain load at the decoded size, with no transformation, bound to the
                    // ImageView by the Target.
                    final Target target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            protectedFromGarbageCollectorTargets.remove(this);
                            ((ImageView) imageReceiverObj).setImageBitmap(bitmap);
                            listener.onGetAvatarSuccess(bitmap, imageReceiverObj);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            protectedFromGarbageCollectorTargets.remove(this);
                            listener.onGetAvatarFailed(-1, imageReceiverObj);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    };
                    protectedFromGarbageCollectorTargets.add(target);

                    picasso.load(imageUrl)
                            .noFade()
                            .into(target);
                    return;
                }
            } else {
                listener.onGetAvatarFailed(-1, imageReceiverObj);
            }
        }
    }

    /**
     * Method to retrieve the Image (file) of a Multimedia message
     *
     * @param message  Message obj
     * @param callback the current receiver
     */
    @Override
    public void getImageGifFromMessageImpl(MultiMediaMessage message, Object callback) {
        // The GIF is delivered as a File on disk rather than as a drawable, so the caller decides
        // how to decode it.
        if (!(callback instanceof GifCallback)) {
            throw new IllegalArgumentException("We need a gif callback");
        }
        final GifCallback gifCallback = (GifCallback) callback;
        // A cached local path answers synchronously with that file; getLocalPath is called a
        // second time to build it.
        if (!TextUtils.isEmpty(multiMediaDiskCacheService.getLocalPath(message.getMediaUrl()))) {
            final File file = new File(multiMediaDiskCacheService.getLocalPath(message.getMediaUrl()));
            gifCallback.onSuccess(file);
        } else {
            // When the MVNO status is NO_DATA, failure is reported at once and no request is made.
            if (MvnoUtil.getMvnoStatus(((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI(), context) == Status.NO_DATA) {
                // NO MVNO data
                gifCallback.onFailure();
            } else {
                if (!message.getMediaUrl().startsWith("content://")) {
                    Request request = new Request.Builder()
                            .url(message.getMediaUrl())
                            .addHeader("Authorization", String.format("CASST %s", serviceTicket))
                            .build();
                    FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback() {
                        @Override
                        public void onResponse(Call call, final Response result) {
                            if (result.isSuccessful()) {
                                try {
                                    byte[] data = result.body().bytes();
                                    // The bytes and the callback go to saveGifData, which is
                                    // responsible for reporting success, so nothing is reported
                                    // here on a successful read.
                                    multiMediaDiskCacheService.saveGifData(message, data, gifCallback);
                                } catch (final Exception e) {
                                    Logger.error(TAG, e);
                                    onFailure(e);
                                }
                            } else {
                                result.close();
                                onFailure(null);
                                Logger.error(TAG, "[ImageLoaderWrapperImpl] request not successfull: bad received reponse " + result.code());
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            onFailure(e);
                        }

                        public void onFailure(final Throwable t) {
                            Logger.error(TAG, "Failed to retrieve gif message for uri: " + message.getMediaUrl(), t);
                            gifCallback.onFailure();
                        }
                    });
                } else {
                    gifCallback.onFailure();
                }
            }
        }
    }

    /**
     * Method to retrieve the Image (file) of a Multimedia message
     *
     * @param callback the current receiver
     */
    @Override
    public void getImageGifFromMessageImpl(String messageUrl, Object callback) {
        if (!(callback instanceof GifCallback)) {
            throw new IllegalArgumentException("We need a gif callback");
        }
        final GifCallback gifCallback = (GifCallback) callback;
        if (!TextUtils.isEmpty(multiMediaDiskCacheService.getLocalPath(messageUrl))) {
            final File file = new File(multiMediaDiskCacheService.getLocalPath(messageUrl));
            gifCallback.onSuccess(file);
        } else {
            Request request = new Request.Builder()
                    .url(messageUrl)
                    .addHeader("Authorization", String.format("CASST %s", serviceTicket))
                    .build();
            FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback() {
                @Override
                public void onResponse(Call call, final Response result) {
                    if (result.isSuccessful()) {
                        try {
                            byte[] data = result.body().bytes();
                            // Stored by URL, not by message, through the cache service's String
                            // overload, which also receives the callback.
                            multiMediaDiskCacheService.saveGifData(messageUrl, data, gifCallback);
                        } catch (final Exception e) {
                            Logger.error(TAG, e);
                            onFailure(e);
                        }
                    } else {
                        result.close();
                        onFailure(null);
                        Logger.error(TAG, "[ImageLoaderWrapperImpl] request not successfull: bad received reponse " + result.code());
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    onFailure(e);
                }

                public void onFailure(final Throwable t) {
                    Logger.error(TAG, "Failed to retrieve gif message for uri: " + messageUrl, t);
                    gifCallback.onFailure();
                }
            });
        }
    }

    /**
     * Method to retrieve the Image (file) of a Multimedia message
     *
     * @param imageUrl         the String image url
     * @param imageReceiverObj the Receiver obj in this case an Imageview
     * @param listener         the callback ImageLoaderListener to be notified
     */
    @Override
    public void getImageImpl(final String imageUrl, Object imageReceiverObj, final int width, final int height, ImageLoaderListener listener) {
        // Wraps the listener in a Callback that passes the downloaded ImageUpload's bitmap to
        // onGetImageSuccess, or -1 to onGetImageFailed, always with the original receiver object.
        final ImageLoaderListener myListener = listener;
        final Object receiverObj = imageReceiverObj;
        if (!(imageReceiverObj instanceof ImageView)) {
            throw new IllegalArgumentException("We need an imageview as receiver and a drawable as placeholder.");
        }

        Callback callback = new Callback() {

            @Override
            public void onSuccess(final ImageUpload result) {
                myListener.onGetImageSuccess(result.getBitmap(), receiverObj);
            }

            @Override
            public void onFailure(final Throwable t) {
                myListener.onGetImageFailed(-1, receiverObj);
                Logger.error(TAG, "Failed to retrieve message for uri: " + imageUrl, t);
            }
        };
        // The actual retrieval, caching and view binding happen in the network wrapper, with the
        // multi-cache flag fixed to true and the current ticket and cache service passed in.
        networkWrapper.retrieveImageMediaMessage(context, imageUrl, (ImageView) imageReceiverObj, true, serviceTicket, callback, multiMediaDiskCacheService);
    }

    /**
     * Method to retrieve the Avatar of a given url
     *
     * @param imageUrl         the String image url
     * @param imageReceiverObj the Receiver obj in this case an Imageview
     * @param width            the width we need to fit into
     * @param height           the height we need to fit into
     * @param multiCache       the type of multicache available
     * @param listener         the callback ImageLoaderListener to be notified
     */
    @Override
    public void getImageImpl(final String imageUrl, Object imageReceiverObj, final int width, final int height, boolean multiCache, ImageLoaderListener listener) {
        // Same as the overload above, except the caller chooses the multi-cache flag passed to the
        // network wrapper.
        final ImageLoaderListener myListener = listener;
        final Object receiverObj = imageReceiverObj;
        if (!(imageReceiverObj instanceof ImageView)) {
            throw new IllegalArgumentException("We need an imageview as receiver and a drawable as placeholder.");
        }

        Callback callback = new Callback() {

            @Override
            public void onSuccess(final ImageUpload result) {
                myListener.onGetImageSuccess(result.getBitmap(), receiverObj);
            }

            @Override
            public void onFailure(final Throwable t) {
                myListener.onGetImageFailed(-1, receiverObj);
                Logger.error(TAG, "Failed to retrieve message for uri: " + imageUrl, t);
            }
        };
        networkWrapper.retrieveImageMediaMessage(context, imageUrl, (ImageView) imageReceiverObj, multiCache, serviceTicket, callback, multiMediaDiskCacheService);
    }

    /**
     * Method to retrieve the Image (file) of a Multimedia message
     *
     * @param imageUrl         the String image url
     * @param imageReceiverObj the Receiver obj in this case an Imageview
     * @param listener         the callback ImageLoaderListener to be notified
     */
    @Override
    public void getImageImpl(final String imageUrl, Object imageReceiverObj, ImageLoaderListener listener) throws IllegalArgumentException {
        // Same flow as the sized overload, with no size arguments and the multi-cache flag fixed
        // to true.
        final ImageLoaderListener myListener = listener;
        final Object receiverObj = imageReceiverObj;
        if (!(imageReceiverObj instanceof ImageView)) {
            throw new IllegalArgumentException("We need an imageview as receiver and a drawable as placeholder.");
        }

        Callback callback = new Callback() {

            @Override
            public void onSuccess(final ImageUpload result) {
                myListener.onGetImageSuccess(result.getBitmap(), receiverObj);
            }

            @Override
            public void onFailure(final Throwable t) {
                myListener.onGetImageFailed(-1, receiverObj);
                Logger.error(TAG, "Failed to retrieve message for uri: " + imageUrl, t);
            }
        };
        networkWrapper.retrieveImageMediaMessage(context, imageUrl, (ImageView) imageReceiverObj, true, serviceTicket, callback, multiMediaDiskCacheService);
    }

    /**
     * Method to retrieve the Image (file) of a Multimedia message
     *
     * @param imageUrl         the String image url
     * @param imageReceiverObj the Receiver obj in this case an Imageview
     * @param callback         the current receiver
     */
    @Override
    public void getImageImpl(String imageUrl, Object imageReceiverObj, Object callback) throws IllegalArgumentException {
        if (!(imageReceiverObj instanceof ImageView)) {
            throw new IllegalArgumentException("We need an imageview as receiver and a drawable as placeholder.");
        }

        // The caller supplies the Callback directly, so it is called with the raw ImageUpload; an
        // object that is not a Callback makes this cast throw ClassCastException.
        Callback updatedCallback = (Callback) callback;

        networkWrapper.retrieveImageMediaMessage(context, imageUrl, (ImageView) imageReceiverObj, true, serviceTicket, updatedCallback, multiMediaDiskCacheService);
    }

    /**
     * Method to retrieve the Emoji Asset from the owner store
     *
     * @param emojitone the emojitone to load
     * @param callback  the receiver to be notified
     */
    @Override
    public void getEmojitone(Emojitone emojitone, Object callback) {
        // The argument named callback is really the target ImageView; the emojitone image, or a
        // default icon, is bound to it later from the worker thread.
        if (!(callback instanceof ImageView)) {
            throw new IllegalArgumentException("We need an imageview as receiver and a drawable as placeholder.");
        }
        Logger.debug(TAG, "getEmojitone");
        // Queued behind any pending emojitone or sticker jobs on the single worker thread, since
        // the lookup touches the file system.
        threadpool.execute(new EmojitoneRunnable(emojitone, (ImageView) callback));
    }

    /**
     * Method to retrieve the avatar as a bitmap
     *
     * @param messageKey     the message key
     * @param notificationId the notification id to delete
     * @param callback       the current receiver
     */
    @Override
    public void getImageBitmapForNotificationImpl(final String messageKey, final String notificationId, Object callback) {
        // A null callback is allowed and only skips the notifications; any non-null object of
        // another type is rejected.
        if (callback != null && !(callback instanceof ImageNotificationCallback)) {
            throw new IllegalArgumentException("We need a gif callback");
        }
        final ImageNotificationCallback imageCallback = (ImageNotificationCallback) callback;
        // Lookup order is the in-memory bitmap cache, then the on-disk copy, then the remote or
        // local-path fallback; a memory hit returns synchronously and does not clean the
        // notification avatar.
        Bitmap bitmap = multiMediaDiskCacheService.getCachedImage(messageKey);
        if (bitmap != null) {
            if (imageCallback != null) {
                imageCallback.onSuccess(bitmap);
            }
        } else {
            String path = multiMediaDiskCacheService.getLocalPath(messageKey);
            if (!TextUtils.isEmpty(path)) {
                // Decoding the cached file happens inside loadCachedImage, which reports back
                // through this anonymous callback.
                multiMediaDiskCacheService.loadCachedImage(messageKey, path, new ImageNotificationCallback() {
                    @Override
                    public void onSuccess(Bitmap fullImage) {
                        if (imageCallback != null) {
                            imageCallback.onSuccess(fullImage);
                        }
                        // A successful disk load is put in the memory cache under the same key, so
                        // the next call for this key returns from the first branch; after that the
                        // notification's avatar is cleaned.
                        multiMediaDiskCacheService.cacheInMemory(fullImage, messageKey);
                        //clean the notification avatar
                        GartaBexApplication application = (GartaBexApplication) context.getApplicationContext();
                        NotificationHandler notificationHandler = (NotificationHandler) application.getGartaBexAPI().getNotificationHandler();
                        notificationHandler.cleanNotificationAvatar(notificationId);
                    }

                    @Override
                    public void onFailure() {
                        // A cached path that fails to decode is treated like a cache miss and
                        // retried through getImageBitmapFromRemote.
                        getImageBitmapFromRemote(messageKey, notificationId, imageCallback);
                    }
                });
            } else {
                getImageBitmapFromRemote(messageKey, notificationId, imageCallback);
            }
        }
    }

    /**
     * Method to retrieve the Image (file) of a Multimedia message
     *
     * @param context            the context
     * @param message            GameMessage obj
     * @param isReceiver         to get the receiver's url from the gamemessage object.
     * @param imageViewObj       the imageView to bind
     * @param multimediaCallback the current receiver
     */
    @Override
    public void getImageBitmapFromGameMessage(Object context, GameMessage message, boolean isReceiver, Object imageViewObj, Object multimediaCallback) {
        // The instanceof checks also reject null arguments, since instanceof is false for null.
        if (!(context instanceof Context) || !(message instanceof GameMessage) || !(imageViewObj instanceof ImageView) || !(multimediaCallback instanceof Callback)) {
            throw new IllegalArgumentException("[ImageLoaderWrapperImpl]Error trying ro retreive the multimedia message");
        }
        final Callback myMultimediaCallback = (Callback) multimediaCallback;

        // isReceiver chooses both the URL and the cache key: the receiver's URL with the receiver
        // key, or the image URL with the media key. The multi-cache flag is false in both cases.
        if (isReceiver) {
            networkWrapper.retrieveImageMediaMessage(context, message.getReceiverUrl(), imageViewObj, message.getReceiverKey(), false, serviceTicket, myMultimediaCallback, multiMediaDiskCacheService);
        } else {
            networkWrapper.retrieveImageMediaMessage(context, message.getImageUrl(), imageViewObj, message.getMediaKey(), false, serviceTicket, myMultimediaCallback, multiMediaDiskCacheService);
        }
    }

    /**
     * Method to retrieve the Image (file) of a Multimedia message
     *
     * @param context            the context
     * @param message            Message obj
     * @param cacheEnabled       to enable the cache or not
     * @param imageViewObj       the imageView to bind
     * @param multimediaCallback the current receiver
     */
    @Override
    public void getImageBitmapFromMessageImpl(Object context, Message message, Object imageViewObj, boolean cacheEnabled, Object multimediaCallback) {
        // cacheEnabled is not passed on; the overload used depends only on whether the message has
        // a key.
        if (!(context instanceof Context) || !(message instanceof MultiMediaMessage) || !(imageViewObj instanceof ImageView) || !(multimediaCallback instanceof Callback)) {
            throw new IllegalArgumentException("[ImageLoaderWrapperImpl]Error trying ro retreive the multimedia message");
        }
        final MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
        final Callback myMultimediaCallback = (Callback) multimediaCallback;

        // A key made only of whitespace, such as three spaces, trims to length 0 and takes the
        // unkeyed overload.
        if (multiMediaMessage.getKey() != null && multiMediaMessage.getKey().trim().length() > 0) {
            networkWrapper.retrieveImageMediaMessage(context, multiMediaMessage.getMediaUrl(), imageViewObj, multiMediaMessage.getKey(), false, serviceTicket, myMultimediaCallback, multiMediaDiskCacheService);
        } else {
            networkWrapper.retrieveImageMediaMessage(context, multiMediaMessage.getMediaUrl(), imageViewObj, serviceTicket, myMultimediaCallback, multiMediaDiskCacheService);
        }
    }

    @Override
    public void getImageBitmapFromNpConvoMessageImpl(Object context, NpConvoMessage message, Object imageViewObj, boolean isIcon, Object multimediaCallback) {
        // Unlike the other message loaders, the message itself is not checked, so a null message
        // is not rejected here.
        if (!(context instanceof Context) || !(imageViewObj instanceof ImageView) || !(multimediaCallback instanceof Callback)) {
            throw new IllegalArgumentException("[ImageLoaderWrapperImpl]Error trying ro retreive the multimedia message");
        }
        final NpConvoMessage npConvoMessage = message;
        final Callback myMultimediaCallback = (Callback) multimediaCallback;
        Logger.debug(TAG, "np convo " + npConvoMessage);
        Logger.debug(TAG, "np convo 2 " + message.getIconImageUrl());
        Logger.debug(TAG, "np convo 3 " + !TextUtils.isEmpty(message.getIconImageUrl()));

        // The icon URL is preferred whenever it is non-empty; otherwise the full image URL is
        // loaded, through the unkeyed retrieval overload.
        networkWrapper.retrieveImageMediaMessage(context, !TextUtils.isEmpty(message.getIconImageUrl()) ? message.getIconImageUrl() : message.getImageUrl(), imageViewObj, serviceTicket, myMultimediaCallback, multiMediaDiskCacheService);
    }

    /**
     * Method to retrieve the Image (file) of a Multimedia message
     *
     * @param message            Message obj
     * @param multimediaCallback the current receiver
     */
    @Override
    public void getImageBitmapFromMessageImplForNotification(Message message, Object multimediaCallback) {
        // The notification path skips both the disk and memory caches and always downloads the
        // media again.
        if (!(multimediaCallback instanceof ImageNotificationCallback) || !(message instanceof MultiMediaMessage)) {
            throw new IllegalArgumentException("We need a gif callback");
        }

        final MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
        final ImageNotificationCallback imageCallback = (ImageNotificationCallback) multimediaCallback;

        Request request = new Request.Builder()
                .url(((MultiMediaMessage) message).getMediaUrl())
                .addHeader("Authorization", String.format("CASST %s", serviceTicket))
                .build();
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, final Response result) {
                if (result.isSuccessful()) {
                    try {
                        byte[] byteData = result.body().bytes();
                        // The raw bytes are saved before decoding, so the stored copy does not
                        // depend on the decode; bytes that do not decode as an image report
                        // failure instead of a null bitmap.
                        multiMediaDiskCacheService.saveImageData(multiMediaMessage, byteData);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(byteData, 0, byteData.length);
                        if (bitmap != null) {
                            imageCallback.onSuccess(bitmap);
                        } else {
                            onFailure(null);
                        }
                    } catch (final Exception e) {
                        Logger.error(TAG, e);
                        onFailure(e);
                    }
                } else {
                    result.close();
                    onFailure(null);
                    Logger.error(TAG, "[ImageLoaderWrapperImpl] request not successfull: bad received reponse " + result.code());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                onFailure(e);
            }

            public void onFailure(final Throwable t) {
                Logger.error(TAG, "Failed to retrieve media message for uri: " + multiMediaMessage.getMediaUrl(), t);
                imageCallback.onFailure();
            }
        });
    }

    /**
     * This method loads an emojitone image from file into the receiver.
     *
     * @param emojitoneFile    the file to load
     * @param imageReceiverObj the image view receiver to get the emojitone
     */
    private void loadEmojitoneFromFile(final File emojitoneFile, final ImageView imageReceiverObj) {
        // Picasso's into(ImageView) must be called on the main thread, and this method is reached
        // from the worker thread, so the load is posted.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // NO_CACHE and NO_STORE skip Picasso's memory cache both ways, so each call reads
                // the file as it currently is on disk.
                picasso.load(emojitoneFile).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).noFade().into(imageReceiverObj, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Logger.debug(TAG, "Loading from file: SUCCESS");
                    }

                    @Override
                    public void onError() {
                        Logger.error(TAG, "Loading from file: ERROR " + emojitoneFile.getAbsolutePath());
                        // An undecodable file is deleted, so the next search misses it and
                        // EmojitoneRunnable shows the default icon instead of retrying the same
                        // bytes.
                        emojitoneFile.delete();
                    }
                });
            }
        });
    }

    /**
     * Method to search for an emojitone File in directory.
     *
     * @param stickerId        the emojitone identifier.
     * @param categoryFile     the directory to search in
     * @param fileNameSearched the extension appended to the hashed identifier
     * @return the file if found, otherwise null.
     */
    private File searchEmojitoneOnDirectory(final String stickerId, File categoryFile, final String fileNameSearched) {
        // listFiles returns null when the path is not a directory or cannot be read; that case is
        // only logged and the method returns null.
        if (categoryFile.listFiles() != null) {
            CopyOnWriteArrayList<File> files = null;
            try {
                // The array is copied into a CopyOnWriteArrayList before iterating; a failure
                // while copying leaves files null and the method returns null.
                files = new CopyOnWriteArrayList<>(categoryFile.listFiles());
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

            if (files != null && !files.isEmpty()) {
                for (final File file : files) {
                    if (!file.isDirectory() && file.exists()) {
                        // compose the stickerId plus extension if spplied
                        String fileNameToFind = CryptoUtils.sha1Hash(stickerId).concat(fileNameSearched);
                        // The expected name is the SHA-1 hash of the identifier followed by the
                        // suffix, compared ignoring case; for identifier x with suffix .png the
                        // match is the hash of x plus .png. downloadEmojitoneAudio writes audio
                        // files under this same scheme with .wav.
                        if (file.getName().equalsIgnoreCase(fileNameToFind)) {
                            return file;
                        }
                    }
                }
            }
        } else {
            Logger.error(TAG, "No files in directory. " + categoryFile.getAbsolutePath());
        }
        return null;
    }

    /**
     * Method to search for a sticker File in directory.
     *
     * @param stickerId    the sticker identifier.
     * @param categoryFile the directory to search in
     * @return the file if found, otherwise null.
     */
    private File searchStickerOnDirectory(String stickerId, File categoryFile) {
        if (categoryFile.listFiles() != null) {
            CopyOnWriteArrayList<File> files = null;
            try {
                files = new CopyOnWriteArrayList<>(categoryFile.listFiles());
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

            if (files != null && !files.isEmpty()) {
                for (File file : files) {
                    // Sticker files have no extension: the name must equal the SHA-1 hash of the
                    // sticker id, ignoring case.
                    if (!file.isDirectory() && file.exists() && file.getName().equalsIgnoreCase(com.gartabex.util.CryptoUtils.sha1Hash(stickerId))) {
                        return file;
                    }
                }
            }
        } else {
            Logger.error(TAG, "No files in directory. " + categoryFile.getAbsolutePath());
        }
        return null;
    }

    /**
     * Method to download from the Remote Server the avatar given a message url
     *
     * @param messageKey             the String message key
     * @param notificationId         the notification id to delete
     * @param imageNotificationCallback the current receiver
     */
    private void getImageBitmapFromRemote(final String messageKey, final String notificationId, final ImageNotificationCallback imageNotificationCallback) {
        // A key starting with /storage is read as a local file path through Picasso; anything else
        // is fetched as a URL.
        if (messageKey.startsWith("/storage")) {
            final Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (imageNotificationCallback != null) {
                        imageNotificationCallback.onSuccess(bitmap);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    if (imageNotificationCallback != null) {
                        imageNotificationCallback.onFailure();
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            protectedFromGarbageCollectorTargets.add(target);

            // resize(250, 250) with onlyScaleDown shrinks only sources larger than the target and
            // leaves smaller images at their own size; this route neither cleans the notification
            // avatar nor writes to the disk cache.
            picasso.load(Uri.fromFile(new File(messageKey))).resize(250, 250)
                    .onlyScaleDown().into(target);
        } else {
            Request request = new Request.Builder()
                    .url(messageKey)
                    .addHeader("Authorization", String.format("CASST %s", serviceTicket))
                    .build();
            FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback() {
                @Override
                public void onResponse(Call call, final Response result) {
                    if (result.isSuccessful()) {
                        try {
                            final byte[] body = result.body().bytes();
                            // decodeByteArray returns null for bytes that are not an image, and
                            // that null is still passed to onSuccess.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                            //clean the notification avatar
                            GartaBexApplication application = (GartaBexApplication) context.getApplicationContext();
                            NotificationHandler notificationHandler = (NotificationHandler) application.getGartaBexAPI().getNotificationHandler();
                            // The notification avatar is cleaned before the callback runs,
                            // matching the disk-load path of getImageBitmapForNotificationImpl.
                            notificationHandler.cleanNotificationAvatar(notificationId);
                            if (imageNotificationCallback != null) {
                                imageNotificationCallback.onSuccess(bitmap);
                            }
                            // Saved last, keyed by the URL, so a later getLocalPath lookup for
                            // this key finds the file on disk.
                            multiMediaDiskCacheService.saveImageData(messageKey, body);
                        } catch (final Exception e) {
                            Logger.error(TAG, e);
                            onFailure(e);
                        }
                    } else {
                        result.close();
                        onFailure(null);
                        Logger.error(TAG, "[ImageLoaderWrapperImpl] request not successfull: bad received reponse " + result.code());
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    onFailure(e);
                }

                public void onFailure(final Throwable t) {
                    Logger.error(TAG, "Failed to retrieve media file for uri: " + messageKey, t);
                    if (imageNotificationCallback != null) {
                        imageNotificationCallback.onFailure();
                    }
                }
            });
        }
    }

    /**
     * Method to download the emojitone audio
     *
     * @param emojitone              the emojitone obj to get audio from
     * @param emojitoneAudioFilePath the emojitone audio path to be stored.
     */
    private void downloadEmojitoneAudio(final Emojitone emojitone, final File emojitoneAudioFilePath) {
        // Named with the SHA-1 hash of the audio URL plus .wav, the same name
        // searchEmojitoneOnDirectory looks for, so a later run finds the downloaded sound.
        final File audioFile = new File(emojitoneAudioFilePath.getAbsolutePath() + File.separator + CryptoUtils.sha1Hash(emojitone.getAudioUrl()) + ".wav");
        // No Authorization header is set here, but the client interceptor still adds one.
        Request request = new Request.Builder()
                .url(emojitone.getAudioUrl())
                .build();
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response result) {
                if (result.isSuccessful()) {
                    try (FileOutputStream outputStream = new FileOutputStream(audioFile)) {
                        outputStream.write(result.body().bytes());
                        Logger.debug(TAG, "Downloading emojitone: SUCCESS, saving on " + audioFile.getAbsolutePath() + " Bytes=" + audioFile.length());
                    } catch (final Exception e) {
                        Logger.error(TAG, e);
                        onFailure(e);
                    }
                } else {
                    result.close();
                    onFailure(null);
                    Logger.error(TAG, "[ImageLoaderWrapperImpl] request not successfull: bad received reponse " + result.code());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                onFailure(e);
            }

            // A failed audio download is only logged; the caller is not told, and the next
            // EmojitoneRunnable run for this emojitone tries again because the .wav file is still
            // missing.
            public void onFailure(final Throwable t) {
                Logger.error(TAG, "Failed to retrieve emojitone image for uri: " + emojitone.getAudioUrl(), t);
            }
        });
    }

    /**
     * Returns the cached transformation, or builds it first when destroy has cleared it or it was
     * never made.
     */
    private Transformation getCircleTransform() {
        if (transform == null) {
            transform = new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {
                    // The output is a fresh ARGB_8888 bitmap of the source size, starting
                    // transparent, so everything outside the circle stays see-through.
                    Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(output);

                    final Paint paint = new Paint();
                    final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());

                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                    canvas.drawARGB(0, 0, 0, 0);
                    // Coordinates use integer halves: for a 121 by 121 source the centre is (60.7,
                    // 60.7) and the radius 60.1.
                    canvas.drawCircle(source.getWidth() / 2 + 0.7f, source.getHeight() / 2 + 0.7f, source.getWidth() / 2 + 0.1f, paint);
                    // SRC_IN keeps source pixels only where the circle was already drawn, which
                    // clips the source to the circle.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(source, rect, rect, paint);
                    // Picasso requires the input bitmap to be recycled when a new one is returned
                    source.recycle();
                    return output;
                }

                @Override
                public String key() {
                    // Picasso uses the key in its cache key, so circular and plain loads of the
                    // same URL and size are cached as separate bitmaps.
                    return "circle";
                }
            };
        }

        return transform;
    }

    /**
     * Runs on the single worker thread; it looks for the emojitone's image and sound files and
     * picks what to show and what to fetch.
     */
    private class EmojitoneRunnable implements Runnable {

        private Emojitone emojitone;

        private ImageView callback;

        public EmojitoneRunnable(Emojitone emojitone, ImageView imageView) {
            this.emojitone = emojitone;
            this.callback = imageView;
        }

        @Override
        public void run() {
            Logger.debug(TAG, "run emojitone");
            File npEmojiTonesFolder = multiMediaDiskCacheService.getEmojitoneDirectory();

            // With no emojitone directory available, the default icon is shown and no download is
            // attempted.
            if (npEmojiTonesFolder == null) {
                setDefaultIcon(callback, emojitone);
                Logger.debug(TAG, "There is no emojitone folder");
                return;
            }

            // Both lookups use the same directory and hashing scheme: the image by the emojitone
            // id with .png, the sound by the audio URL with .wav.
            File emojitoneFile = searchEmojitoneOnDirectory(emojitone.getEmojitone(), npEmojiTonesFolder, ".png");
            File emojitoneSoundFile = searchEmojitoneOnDirectory(emojitone.getAudioUrl(), npEmojiTonesFolder, ".wav");

            // Both files present: only the image is loaded. Image missing: the default icon is
            // shown, whatever the state of the sound. Image present but sound missing: the image
            // is loaded and the sound is downloaded for next time.
            if (emojitoneFile != null && emojitoneFile.exists() && emojitoneSoundFile != null && emojitoneSoundFile.exists()) {
                loadEmojitoneFromFile(emojitoneFile, callback);
            } else if (emojitoneFile == null || !emojitoneFile.exists()) {
                setDefaultIcon(callback, emojitone);
            } else if (emojitoneSoundFile == null || !emojitoneSoundFile.exists()) {
                loadEmojitoneFromFile(emojitoneFile, callback);
                downloadEmojitoneAudio(emojitone, npEmojiTonesFolder);
            }
        }

        /**
         * This method sets the default icon when the emojitone image is not available.
         *
         * @param imageView the image view receiver to get the emojitone
         */
        public void setDefaultIcon(final ImageView imageView, final Emojitone emojitone) {
            // View.post runs on the main thread; the tag is set to the emojitone id along with the
            // default drawable.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, emojitone + "setDefaultIcon");
                    imageView.setImageResource(R.drawable.default_emojitone);
                    imageView.setTag(emojitone.getEmojitone());
                }
            });
        }
    }

    /**
     * Runs on the single worker thread; it looks for a cached sticker file in the pack's directory
     * and downloads through the network wrapper when none is found.
     */
    private class StickerRunnable implements Runnable {

        private String stickerId;

        private String packId;

        private Object placeHolderObj;

        private ImageView callback;

        public StickerRunnable(String stickerId, String packId, Object placeHolder, Object callback) {
            this.stickerId = stickerId;
            this.packId = packId;
            this.placeHolderObj = placeHolder;
            // The constructor casts the receiver without a check; getSticker checks it before
            // building this runnable.
            this.callback = (ImageView) callback;
        }

        @Override
        public void run() {
            Logger.debug(TAG, "run network " + stickerId);
            File npStickerFolder = multiMediaDiskCacheService.getStickerCategoryDirectory(packId);

            // Without a pack directory the fallback drawable emo_im_wtf is posted to the view and
            // nothing is downloaded.
            if (npStickerFolder == null) {
                callback.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.setImageResource(R.drawable.emo_im_wtf);
                    }
                });
                return;
            }

            File stickerFile = searchStickerOnDirectory(stickerId, npStickerFolder);

            if (stickerFile != null && stickerFile.exists()) {
                final File finalStickerFile = stickerFile;
                callback.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(TAG, "Loading from file: " + finalStickerFile);
                        // placeHolderObj is cast to Drawable here, on the main thread, so a
                        // non-Drawable placeholder throws ClassCastException inside the posted
                        // runnable rather than in getSticker.
                        picasso.load(finalStickerFile).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).placeholder((Drawable) placeHolderObj).noFade().into(callback);
                    }
                });
            } else {
                // On a miss, downloading and displaying are left to the network wrapper, which
                // receives the view, the current ticket and the placeholder.
                networkWrapper.downloadStickers(stickerId, packId, callback, serviceTicket, placeHolderObj);
            }
        }
    }

    /**
     * Callback for a single sticker download of a bulk sticker request.
     */
    private class StickerFutureCallBack implements okhttp3.Callback {

        private final File stickerFile;

        private final WeakReference<ProgressBar> progressBarWeakReference;

        private final WeakReference<StickerBulkDownloadListener> stickerBulkDownloadListenerWeakReference;

        /**
         * Total number of requests in the batch, used to spot the request with the last index.
         */
        private final int lastQueryLimit;

        /**
         * Zero-based position of this request in the batch, used for the progress value and the
         * last-request test.
         */
        private final int from;

        StickerFutureCallBack(final File stickerFile, ProgressBar progressBar, int from, StickerBulkDownloadListener
                responseListener, int lastQueryLimit) {
            this.stickerFile = stickerFile;
            this.progressBarWeakReference = new WeakReference<>(progressBar);
            this.stickerBulkDownloadListenerWeakReference = new WeakReference<>(responseListener);
            this.from = from;
            this.lastQueryLimit = lastQueryLimit;
        }

        /**
         * True only for the request enqueued last: with 5 stickers, indexes 0 to 4, only index 4
         * gives 4 + 1 == 5.
         */
        private boolean isLast() {
            return from + 1 == lastQueryLimit;
        }

        /**
         * Sets progress to this request's index plus one, not to a count of finished requests; the
         * bar is hidden when the last-indexed request finishes, whether it succeeded or failed.
         */
        private void updateProgress() {
            if (progressBarWeakReference.get() != null) {
                progressBarWeakReference.get().setProgress(from + 1);
                if (isLast()) {
                    progressBarWeakReference.get().setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onResponse(Call call, final Response result) {
            // Non-2xx responses are closed and sent to the shared failure path, so progress still
            // advances for them.
            if (!result.isSuccessful()) {
                result.close();
                onFailure(null);
                Logger.error(TAG, "[ImageLoaderWrapperImpl] request not successfull: bad received reponse " + result.code());
                return;
            }
            // The body is written on the OkHttp thread, straight into the file named by the URL
            // hash; a write failure takes the failure path.
            try (FileOutputStream outputStream = new FileOutputStream(stickerFile)) {
                outputStream.write(result.body().bytes());
            } catch (Exception e) {
                Logger.error(TAG, e);
                onFailure(e);
                return;
            }
            // Progress and the listener are touched only on the main thread. onStickersDownloaded
            // fires only when the last-indexed request succeeds, even if earlier requests are
            // still running.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                    if (stickerBulkDownloadListenerWeakReference.get() != null && isLast()) {
                        stickerBulkDownloadListenerWeakReference.get().onStickersDownloaded();
                    }
                }
            });
        }

        @Override
        public void onFailure(Call call, IOException e) {
            onFailure(e);
        }

        /**
         * Posted to the main thread as well; onStickerFailed fires only if the last-indexed
         * request is the one that failed.
         */
        public void onFailure(final Throwable t) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                    if (stickerBulkDownloadListenerWeakReference.get() != null && isLast()) {
                        stickerBulkDownloadListenerWeakReference.get().onStickerFailed();
                    }
                    if (t != null) {
                        Logger.error(TAG, "", t);
                    }
                }
            });
        }
    }

    /**
     * Called by storage when the ticket changes; later requests, including those still waiting for
     * the interceptor, use the new value.
     */
    @Override
    public void onServiceTicketChanged(String serviceTicket) {
        this.serviceTicket = serviceTicket;
    }

    /**
     * Method to retrieve the Emoji Asset from the owner store
     *
     * @param packId    the pack id
     * @param stickerId the sticker id of the sticker to download
     * @param imageView the receiver to be notified
     */
    @Override
    public void getSticker(String packId, String stickerId, Object imageView, Object placeHolderObj) {

        if (!(imageView instanceof ImageView)) {
            throw new IllegalArgumentException("We need an imageview as receiver and a drawable as placeholder.");
        }

        // Queued on the single worker thread behind pending emojitone and sticker jobs, so cache
        // lookups happen off the caller's thread.
        threadpool.execute(new StickerRunnable(stickerId, packId, placeHolderObj, imageView));
    }

    /**
     * Method to download the StickerEntitlement Asset
     *
     * @param stickerEntitlement     the object to download the assets
     * @param progressBarObj         the reference of the progressbar to keep referencing the miliprogress
     * @param stickerBulkDownloadListener the reference to notify the finish download
     */
    @Override
    public void downloadBulkStickers(StickerEntitlement stickerEntitlement, Object progressBarObj,
                                     StickerBulkDownloadListener stickerBulkDownloadListener) {

        ProgressBar progressBar = null;
        if (progressBarObj != null) {
            progressBar = (ProgressBar) progressBarObj;
        }

        // Files are looked up in a subdirectory of the sticker directory named after the pack id.
        final File categoryFolder = multiMediaDiskCacheService.getStickerDirectory();

        // Keeps only files whose names equal the SHA-1 hash of one of the entitlement's sticker
        // URLs; listFiles returns null if the pack folder does not exist yet.
        final File[] stickerCategoryFile = new File(categoryFolder, stickerEntitlement.getStickerAsset().getStickerInformation().getPackId()).listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {

                for (int y = 0; y < stickerEntitlement.getStickerAsset().getStickerInformation().getStickerUrls().size(); y++) {
                    if (CryptoUtils.sha1Hash(stickerEntitlement.getStickerAsset().getStickerInformation().getStickerUrls().get(y)).equalsIgnoreCase(pathname.getName())) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Downloading is skipped only when the matching file count equals the URL count. With 10
        // URLs and 7 matching files, the 7 are deleted and all 10 are downloaded again; with all
        // 10 present nothing happens, and neither the progress bar nor the listener is touched.
        if (stickerCategoryFile == null || stickerCategoryFile.length <= 0
                || stickerCategoryFile.length != stickerEntitlement.getStickerAsset().getStickerInformation().getStickerUrls().size()) {//load in a different thread the remote stickers entitlements

            if (stickerCategoryFile != null && stickerCategoryFile.length > 0) {
                for (File file : stickerCategoryFile) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
            }

            File gartabexCategoryFile = new File(categoryFolder.getAbsolutePath() + File.separator
                    + stickerEntitlement.getStickerAsset().getStickerInformation().getPackId());

            // The pack folder is reused if it exists or created otherwise; if mkdir fails, nothing
            // is downloaded and the listener is not called.
            if (gartabexCategoryFile.isDirectory() || gartabexCategoryFile.mkdir()) {

                if (progressBar != null) {
                    // The bar's maximum is the URL count, matching the index-plus-one values
                    // StickerFutureCallBack writes.
                    progressBar.setMax(stickerEntitlement.getStickerAsset().getStickerInformation().getStickerUrls().size());
                }

                int i = 0;
                // One request per URL, each saved under the URL's hash and told its zero-based
                // index and the batch size; no header is set here, but the interceptor adds the
                // ticket.
                for (final String url : stickerEntitlement.getStickerAsset().getStickerInformation().getStickerUrls()) {
                    File stickerFile = new File(gartabexCategoryFile + File.separator
                            + CryptoUtils.sha1Hash(url));

                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    FirebasePerfOkHttpClient.enqueue(client.newCall(request), new StickerFutureCallBack(stickerFile, progressBar,
                            i, stickerBulkDownloadListener, stickerEntitlement.getStickerAsset().getStickerInformation().getStickerUrls().size()));
                    i++;
                }
            }
        }
    }

    @Override
    public void getVoiceMail(VoiceMailCallLog voiceMailCallLog, Object audioCallBackObj) {
        final String mediaUrl = voiceMailCallLog.getVoicemailUrl();
        final AudioCallBack audioCallBack = (AudioCallBack) audioCallBackObj;
        final String localPath = multiMediaDiskCacheService.getLocalPath(mediaUrl);
        // A cached voicemail answers synchronously with the URL and the local path.
        if (!TextUtils.isEmpty(localPath)) {
            final File file = new File(multiMediaDiskCacheService.getLocalPath(mediaUrl));
            ((AudioCallBack) audioCallBackObj).onSuccess(mediaUrl, file.getPath());
        } else {
            // Whatever the URL scheme, an uncached voicemail is requested over HTTP through the
            // shared client.
            Request request = new Request.Builder()
                    .url(mediaUrl)
                    .addHeader("Authorization", String.format("CASST %s", serviceTicket))
                    .build();
            FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback() {
                @Override
                public void onResponse(Call call, Response result) {
                    if (result.isSuccessful()) {
                        try {
                            byte[] body = result.body().bytes();
                            multiMediaDiskCacheService.saveAudioVoiceMailData(voiceMailCallLog, body, audioCallBack);
                        } catch (final Exception e) {
                            Logger.error(TAG, e);
                            onFailure(e);
                        }
                    } else {
                        result.close();
                        onFailure(null);
                        Logger.error(TAG, "[ImageLoaderWrapperImpl] request not successfull: bad received reponse " + result.code());
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    onFailure(e);
                }

                public void onFailure(final Throwable t) {
                    Logger.error(TAG, "Failed to retrieve audio message for uri: ", t);
                    audioCallBack.onFailure(mediaUrl);
                }
            });
        }
    }

    /**
     * Method to upload a Image Asset
     *
     * @param message           the Message object
     * @param filePath          the file path to upload
     * @param assetType         the asset type
     * @param from              the from field as it is required in the clairvoyant spec
     * @param ping              the ping object is required for the clairvoyant spec
     * @param conversationId    the conversation id, this is required by the clairvoyant spec
     * @param fanConversationId the fanConversationId id to allow uploads to multi conversations
     * @param listener          the listener notified utn upload to the cloud
     */
    @Override
    public ImageUpload uploadImageImpl(String message, String filePath, MultiMediaAssetType assetType, String from,
                                       String ping, String conversationId, String fanConversationId,
                                       String ticket,
                                       boolean fanUpload, Object receiver,
                                       ImageLoaderListener listener) {
        // The upload runs synchronously on the caller's thread through the network wrapper, which
        // receives both the ticket argument and the current service ticket.
        ImageUpload imageUpload = null;
        try {
            imageUpload =
                    networkWrapper.uploadImage(message, filePath, assetType, from, ping,
                            fanUpload, conversationId, fanConversationId, ticket, serviceTicket);
        } catch (Exception e) {
            Logger.error(TAG, e);
        } finally {
            // Reporting in finally makes the listener hear exactly one outcome: success with the
            // upload, or -1 when it threw or returned null. The same result, possibly null, is
            // returned.
            if (imageUpload != null) {
                listener.onUploadImageSuccess(imageUpload, receiver);
            } else {
                listener.onUploadImageFailed(-1, receiver);
            }
        }
        return imageUpload;
    }

    /**
     * Method to upload a Image Asset
     *
     * @param message        the Message object
     * @param filePath       the file path to upload
     * @param assetType      the asset type
     * @param from           the from field as it is required in the clairvoyant spec
     * @param ping           the ping object is required for the clairvoyant spec
     * @param listener       the listener notified utn upload to the cloud
     */
    @Override
    public ImageUpload uploadImageImpl(String message, String filePath, MultiMediaAssetType assetType, String from,
                                       String ping, Object receiver,
                                       ImageLoaderListener listener) {
        // Simpler overload with no conversation or fan-out fields; it reports and returns the
        // result in the same way as the full overload.
        ImageUpload imageUpload = null;
        try {
            imageUpload =
                    networkWrapper.uploadImage(message, filePath, assetType, from, ping, serviceTicket);
        } catch (Exception e) {
            Logger.error(TAG, e);
        } finally {
            if (imageUpload != null) {
                listener.onUploadImageSuccess(imageUpload, receiver);
            } else {
                listener.onUploadImageFailed(-1, receiver);
            }
        }
        return imageUpload;
    }

    /**
     * Method to upload a Audio Asset
     *
     * @param message           the Message object
     * @param filePath          the file path to upload
     * @param assetType         the asset type
     * @param from              the from field as it is required in the clairvoyant spec
     * @param ping              the ping object is required for the clairvoyant spec
     * @param thread            the thread id, this is required by the clairvoyant spec
     * @param fanConversationId the fanConversationId id to allow uploads to multi conversations
     * @param ticket            the transactionId  id to allow uploads to multi conversations
     * @param fanUpload         whether the upload goes to multiple conversations
     * @param callback          the listener notified utn upload to the cloud
     */
    @Override
    public ImageUpload uploadAudio(String message, String filePath, MultiMediaAssetType assetType, String from,
                                   String ping, String thread, String fanConversationId,
                                   String ticket,
                                   boolean fanUpload, Object callback,
                                   ImageLoaderListener listener) {
        // The audio goes through uploadFile, and the outcome is reported to the listener with the
        // callback object as receiver.
        ImageUpload imageUpload = null;
        try {
            imageUpload = networkWrapper.uploadFile(message, filePath, assetType, from, ping, fanUpload, thread,
                    fanConversationId, ticket, serviceTicket);
            File audioFile = new File(Uri.parse(filePath).getPath());
            if (audioFile.exists()) {
                audioFile.delete();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        } finally {
            if (imageUpload != null) {
                listener.onUploadImageSuccess(imageUpload, callback);
            } else {
                listener.onUploadImageFailed(-1, callback);
            }
        }
        return imageUpload;
    }
}
