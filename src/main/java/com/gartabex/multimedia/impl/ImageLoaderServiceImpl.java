/*
 * Routes image, GIF, audio, sticker and upload requests to the ImageLoaderWrapper. Most image
 * loads are posted to the UI thread through uiHandler, while the GIF, audio, voicemail and
 * notification-message loads run on the calling thread. Listeners registered with addListener live
 * in a copy-on-write list. Each Relay copies that list when it is built, so adding or removing a
 * listener only affects loads started afterwards. Relay turns the wrapper's callbacks into
 * ImageLoaderListener calls on the UI thread, and the listener passed with the call comes first.
 */
package com.gartabex.multimedia.impl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.gartabex.android.interfaces.AudioCallBack;
import com.gartabex.android.interfaces.GifCallback;
import com.gartabex.android.notification.NotificationHandler.ImageNotificationCallback;
import com.gartabex.data.Emojitone;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.VoiceMailCallLog;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.multimedia.ImageLoaderListener;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.multimedia.ImageLoaderWrapper;
import com.gartabex.network.StickerBulkDownloadListener;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.StickerEntitlement;
import com.gartabex.npi.UIHandler;

import java.io.File;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each call to the ImageLoaderWrapper. An ImageLoaderListener given as a callback is wrapped
 * in a relay that the wrapper accepts in place of its own callbacks (ImageNotificationCallback,
 * AudioCallBack, GifCallback); other callbacks pass as they are. Calls that touch views or Picasso
 * run on the UI thread; uploads run on the caller's thread, as they block.
 */
public class ImageLoaderServiceImpl implements ImageLoaderService {

    private final ImageLoaderWrapper imageLoaderWrapper;

    private final UIHandler uiHandler;

    private final UrlHelper urlHelper;

    /**
     * Copy-on-write, so addListener, removeListener and destroy can run while a Relay on another
     * thread copies the list.
     */
    private final List<ImageLoaderListener> listeners = new CopyOnWriteArrayList<ImageLoaderListener>();

    public ImageLoaderServiceImpl(ImageLoaderWrapper imageLoaderWrapper, UIHandler uiHandler, UrlHelper urlHelper) {
        this.imageLoaderWrapper = imageLoaderWrapper;
        this.uiHandler = uiHandler;
        this.urlHelper = urlHelper;
    }

    @Override
    public void destroy() {
        // Relays built earlier keep their own copies, so loads still in flight go on notifying the
        // listeners cleared here.
        listeners.clear();
    }

    @Override
    public void addListener(ImageLoaderListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ImageLoaderListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void downloadBulkStickers(StickerEntitlement entitlement, Object downloadFilePathPrefix, StickerBulkDownloadListener stickerBulkDownloadListener) {
        imageLoaderWrapper.downloadBulkStickers(entitlement, downloadFilePathPrefix, stickerBulkDownloadListener);
    }

    @Override
    public void getAvatar(List<String> url, Object imageView, Object forceRefreshUrls) {
        // These three overloads never use the circular transform. This one passes width and height
        // 0, so the avatar loads at full size.
        getAvatar(url, imageView, forceRefreshUrls, false, false, 0, 0);
    }

    @Override
    public void getAvatar(List<String> url, Object imageView, Object forceRefreshUrls, int width, int height) {
        getAvatar(url, imageView, forceRefreshUrls, false, false, width, height);
    }

    @Override
    public void getAvatar(List<String> url, Object imageView, Object forceRefreshUrls, boolean fadeIn, int width, int height) {
        getAvatar(url, imageView, forceRefreshUrls, false, fadeIn, width, height);
    }

    /**
     * A view without an avatar URL is cleared to transparent. Width and height 0 load at full size.
     * GIFs are enabled: a GifImageView gets a .gif URL without circular transform as a GifDrawable.
     */
    @Override
    public void getAvatar(final List<String> url, final Object imageView, Object forceRefreshUrls,
                          final boolean circularTransform, boolean fadeIn, final int width, final int height) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                // Relay(null) reports this load only to the registered listeners, because no
                // caller callback exists here.
                imageLoaderWrapper.getAvatarImpl(url, new ColorDrawable(Color.TRANSPARENT), imageView,
                        circularTransform, true, width, height, new Relay(null));
            }
        });
    }

    @Override
    public void getAvatarBitmap(final String iconPathUrl, final Object bitmapCallback) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                // bitmapCallback goes to the wrapper as the target and also into the Relay. The
                // Relay forwards to it only when it is an ImageLoaderListener; otherwise only the
                // registered listeners hear the result.
                imageLoaderWrapper.getAvatarBitmapImpl(iconPathUrl, bitmapCallback, new Relay(bitmapCallback));
            }
        });
    }

    @Override
    public void getImage(final String url, final Object imageView) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                imageLoaderWrapper.getImageImpl(url, imageView, new Relay(null));
            }
        });
    }

    @Override
    public void getImage(final String url, final Object imageView, final int height, final int width) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                imageLoaderWrapper.getImageImpl(url, imageView, height, width, new Relay(null));
            }
        });
    }

    /**
     * The wrapper has no rounded corners; the image loads as getImage(url, imageView, height, width).
     */
    @Override
    public void getImage(String url, Object imageView, int height, int width, boolean roundCorner) {
        getImage(url, imageView, height, width);
    }

    @Override
    public void getImage(final String url, final Object imageView, final Object callback) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                // An ImageLoaderListener is relayed, so the registered listeners hear the load
                // too. Any other callback object goes to the wrapper as it is, and the registered
                // listeners then hear nothing of this load.
                if (callback instanceof ImageLoaderListener) {
                    imageLoaderWrapper.getImageImpl(url, imageView, new Relay(callback));
                } else {
                    imageLoaderWrapper.getImageImpl(url, imageView, callback);
                }
            }
        });
    }

    @Override
    public void getImageBitmapForNotification(final String iconPathUrl, final String extra, final Object bitmapCallback) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                imageLoaderWrapper.getImageBitmapForNotificationImpl(iconPathUrl, extra, relayFor(bitmapCallback));
            }
        });
    }

    @Override
    public void getImageGifFromMessage(MultiMediaMessage message, Object bitmapTarget) {
        // Runs on the caller's thread, unlike getImage. The answers reach listeners on the UI
        // thread only when relayFor has built a Relay.
        imageLoaderWrapper.getImageGifFromMessageImpl(message, relayFor(bitmapTarget));
    }

    @Override
    public void getImageGifFromMessage(String imageUrl, Object bitmapTarget) {
        imageLoaderWrapper.getImageGifFromMessageImpl(imageUrl, relayFor(bitmapTarget));
    }

    @Override
    public void getAudioFromMessage(MultiMediaMessage message, Object mediaPlayer) {
        imageLoaderWrapper.getAudioFromMessage(message, relayFor(mediaPlayer));
    }

    @Override
    public void getImageBitmapFromNpConvoMessage(final Object bitmapTarget, final NpConvoMessage message, final Object emojitoneLookup,
                                                 final boolean buildEmojitones, final Object imageLoaderListener) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener goes to the wrapper unwrapped. The registered listeners are not
                // told of these message loads, and callbacks arrive however the wrapper sends
                // them.
                imageLoaderWrapper.getImageBitmapFromNpConvoMessageImpl(bitmapTarget, message, emojitoneLookup, buildEmojitones, imageLoaderListener);
            }
        });
    }

    @Override
    public void getImageBitmapFromMessage(final Object bitmapTarget, final Message message, final Object emojitoneLookup,
                                          final boolean buildEmojitones, final Object imageLoaderListener) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                imageLoaderWrapper.getImageBitmapFromMessageImpl(bitmapTarget, message, emojitoneLookup, buildEmojitones, imageLoaderListener);
            }
        });
    }

    @Override
    public void getImageBitmapFromGameMessage(final Object bitmapTarget, final GameMessage gameMessage, final boolean buildEmojitones,
                                              final Object emojitoneLookup, final Object imageLoaderListener) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                // buildEmojitones comes before emojitoneLookup here, matching this method's own
                // parameter order, which differs from the two message methods above.
                imageLoaderWrapper.getImageBitmapFromGameMessage(bitmapTarget, gameMessage, buildEmojitones, emojitoneLookup, imageLoaderListener);
            }
        });
    }

    @Override
    public void getImageBitmapFromMessageForNotification(Message message, Object imageLoaderListener) {
        // Unlike the other message loads, this runs on the caller's thread and goes through
        // relayFor.
        imageLoaderWrapper.getImageBitmapFromMessageImplForNotification(message, relayFor(imageLoaderListener));
    }

    @Override
    public ImageUpload uploadImage(String newImage, MultiMediaAssetType assetType, String conversationId, boolean deleteFile, Object imageUploadListener) {
        // Defaults to no message id, empty from and to, and a content type guessed from the path.
        // The file is deleted only when deleteFile is set and the wrapper returns an upload.
        return uploadImage(newImage, assetType, conversationId, null, deleteFile, "", "", null, imageUploadListener);
    }

    @Override
    public ImageUpload uploadImage(String newImage, MultiMediaAssetType assetType, String conversationId, String messageId, Object imageUploadListener) {
        // Keeps the source file, sends empty from and to, and guesses the content type from the
        // path.
        return uploadImage(newImage, assetType, conversationId, messageId, false, "", "", null, imageUploadListener);
    }

    @Override
    public ImageUpload uploadImage(String imagePath, MultiMediaAssetType assetType, String conversationId, Object imageUploadListener) {
        // Same as the five-argument overload but with no message id, so the listener's receiver is
        // null.
        return uploadImage(imagePath, assetType, conversationId, null, false, "", "", null, imageUploadListener);
    }

    /**
     * Sends the file unencrypted to the media server; the listener hears the upload with the
     * message id as its receiver. Without a content type it is guessed from the file name.
     */
    @Override
    public ImageUpload uploadImage(String localPath, MultiMediaAssetType assetType, String convoId, String messageId,
                                   boolean deleteSourceFile, String from, String to, String contentType, Object imageUploadListener) {
        // A null contentType falls back to contentTypeOf, but an empty string is passed on
        // unchanged. If imageUploadListener is not an ImageLoaderListener, the Relay has no
        // listener and the upload callbacks go nowhere.
        ImageUpload imageUpload = imageLoaderWrapper.uploadImageImpl(urlHelper.getMediaServerURL(), localPath, assetType,
                contentType != null ? contentType : contentTypeOf(localPath), "", convoId, to, from, false,
                messageId, new Relay(imageUploadListener));
        if (imageUpload != null && deleteSourceFile) {
            new File(Uri.parse(localPath).getPath()).delete();
        }
        return imageUpload;
    }

    /**
     * The wrapper deletes the recorded file once it is sent.
     */
    @Override
    public ImageUpload uploadAudio(String localPath, MultiMediaAssetType assetType, String convoId, String messageId,
                                   boolean deleteSourceFile, String from, String to, String mimeType, Object imageUploadListener) {
        // Unlike uploadImage, mimeType is passed as given, with no fallback guessed from the file
        // name.
        return imageLoaderWrapper.uploadAudio(urlHelper.getMediaServerURL(), localPath, assetType, mimeType, "", convoId,
                to, from, false, messageId, new Relay(imageUploadListener));
    }

    @Override
    public void getVoiceMail(VoiceMailCallLog voiceMail, Object imageLoaderListener) {
        // Runs on the caller's thread and goes through relayFor, like the GIF and audio loads.
        imageLoaderWrapper.getVoiceMail(voiceMail, relayFor(imageLoaderListener));
    }

    @Override
    public void loadEmojitone(Emojitone emojitone, Object listener) {
        // The listener passes through unchanged. The registered listeners are not told, and
        // callbacks are not moved to the UI thread.
        imageLoaderWrapper.getEmojitone(emojitone, listener);
    }

    @Override
    public void getSticker(String stickerPackId, String stickerId, Object imageViewTarget, Object listener) {
        // Same as loadEmojitone: the listener passes through unwrapped and the registered
        // listeners hear nothing.
        imageLoaderWrapper.getSticker(stickerPackId, stickerId, imageViewTarget, listener);
    }

    private static String contentTypeOf(String path) {
        // The guess comes from the file name's extension: "a.png" gives "image/png", while a name
        // the map does not know gives null and falls back to "image/jpeg".
        String contentType = URLConnection.guessContentTypeFromName(path);
        return contentType != null ? contentType : "image/jpeg";
    }

    private Object relayFor(Object callback) {
        // relayFor(null) gives a Relay that tells only the registered listeners. An
        // ImageLoaderListener gets a Relay with that listener first. Any other object, such as a
        // player or a view, reaches the wrapper as it is, and the registered listeners are not
        // told.
        return callback == null || callback instanceof ImageLoaderListener ? new Relay(callback) : callback;
    }

    private void onUiThread(Runnable runnable) {
        // Every UI-thread step in this class, including each Relay notification, goes through this
        // one uiHandler.
        uiHandler.runOnUiThread(runnable);
    }

    /**
     * Takes any of the wrapper's callbacks and tells a listener (when one is given) and the added
     * listeners on the UI thread: a bitmap as onLoadComplete, a file saved for a player or GIF view
     * as onLoadComplete(null), any failure as onLoadFailed. Uploads reach the given listener only.
     */
    private class Relay implements ImageLoaderListener, ImageNotificationCallback, AudioCallBack, GifCallback {

        /**
         * A snapshot of the registered listeners, taken when the Relay is built. Later
         * addListener, removeListener or destroy calls do not change it.
         */
        private final List<ImageLoaderListener> targets = new CopyOnWriteArrayList<ImageLoaderListener>(listeners);

        private final ImageLoaderListener listener;

        Relay(Object listener) {
            // Any other callback type becomes null here, so it hears nothing from this relay.
            this.listener = listener instanceof ImageLoaderListener ? (ImageLoaderListener) listener : null;
            if (this.listener != null) {
                // Index 0 puts the caller's listener ahead of the registered ones in every
                // notification.
                targets.add(0, this.listener);
            }
        }

        @Override
        public void onLoadStarted() {
            // Each notification posts one Runnable that calls every target in list order on the UI
            // thread, even when the wrapper already called from the UI thread.
            onUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ImageLoaderListener target : targets) {
                        target.onLoadStarted();
                    }
                }
            });
        }

        @Override
        public void onLoadProgress(final int progress) {
            onUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ImageLoaderListener target : targets) {
                        target.onLoadProgress(progress);
                    }
                }
            });
        }

        @Override
        public void onLoadComplete(final Bitmap bitmap) {
            onUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ImageLoaderListener target : targets) {
                        target.onLoadComplete(bitmap);
                    }
                }
            });
        }

        @Override
        public void onLoadFailed() {
            onUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ImageLoaderListener target : targets) {
                        target.onLoadFailed();
                    }
                }
            });
        }

        @Override
        public void onLoadCancelled() {
            onUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ImageLoaderListener target : targets) {
                        target.onLoadCancelled();
                    }
                }
            });
        }

        @Override
        public void onGetAvatarSuccess(Bitmap bitmap, Object receiver) {
            // The receiver is dropped, so targets cannot tell which view or object the avatar was
            // for.
            onLoadComplete(bitmap);
        }

        @Override
        public void onGetAvatarFailed(int errorCode, Object receiver) {
            // The error code is dropped; every target just sees onLoadFailed.
            onLoadFailed();
        }

        @Override
        public void onGetImageSuccess(Bitmap bitmap, Object receiver) {
            onLoadComplete(bitmap);
        }

        @Override
        public void onGetImageFailed(int errorCode, Object receiver) {
            onLoadFailed();
        }

        @Override
        public void onUploadImageSuccess(ImageUpload imageUpload, Object receiver) {
            // Upload results go straight to the caller's listener on the thread the wrapper uses,
            // not through onUiThread.
            if (listener != null) {
                listener.onUploadImageSuccess(imageUpload, receiver);
            }
        }

        @Override
        public void onUploadImageFailed(int errorCode, Object receiver) {
            if (listener != null) {
                listener.onUploadImageFailed(errorCode, receiver);
            }
        }

        @Override
        public void onSuccess(Bitmap bitmap) {
            onLoadComplete(bitmap);
        }

        @Override
        public void onSuccess(File file) {
            // The file and path forms carry no bitmap, and the file, url and path are not passed
            // on, so targets learn only that the load finished.
            onLoadComplete(null);
        }

        @Override
        public void onSuccess(String url, String path) {
            onLoadComplete(null);
        }

        @Override
        public void onSuccess(String path) {
            onLoadComplete(null);
        }

        @Override
        public void onFailure() {
            onLoadFailed();
        }

        @Override
        public void onFailure(String error) {
            // The error text is dropped, so targets see the same onLoadFailed as for the other
            // failure forms.
            onLoadFailed();
        }
    }
}
