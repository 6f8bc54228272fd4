/*
 * Keeps downloaded images, GIFs and audio in on-disk folders, tracks where each URL's file lives,
 * and holds weakly referenced bitmaps in memory. Construction starts a background task that
 * chooses a base folder (the public Pictures folder if external storage is mounted, otherwise the
 * app cache folder), creates the picture, audio, sticker and emojitone subfolders, and seeds the
 * URL-to-path map from files already there. Saves and image loads are queued on one single-thread
 * executor, so they run one at a time in the order they were submitted. Files are named from the
 * SHA-1 hash of their URL. getLocalPath resolves a hash first through the map and then by scanning
 * the picture and audio folders. Decoded bitmaps are handed to the main thread for an ImageView or
 * a callback.
 */
package com.gartabex.android.multimedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.gartabex.android.interfaces.AudioCallBack;
import com.gartabex.android.interfaces.Callback;
import com.gartabex.android.interfaces.GifCallback;
import com.gartabex.android.notification.NotificationHandler.ImageNotificationCallback;
import com.gartabex.android.util.CryptoUtils;
import com.gartabex.android.util.MediaUtil;
import com.gartabex.data.Emojitone;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.VoiceMailCallLog;
import com.gartabex.multimedia.MultiMediaDiskCacheService;
import com.gartabex.npi.Destroyable;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Besides the cache service, it is Destroyable, and destroy removes every media folder from disk.
 */
public class MultiMediaDiskCacheServiceImpl implements MultiMediaDiskCacheService, Destroyable {

    private static final String TAG = MultiMediaDiskCacheServiceImpl.class.getSimpleName();

    private final Context context;

    /**
     * Maps the SHA-1 hash of a URL to the absolute path of its file. It is guarded by this
     * object's monitor: the synchronized methods and the discovery task both lock on it.
     */
    private final HashMap<String, String> urlCaching;

    /**
     * Keyed by the plain URL rather than its hash, and guarded by its own monitor. Weak references
     * let the garbage collector reclaim bitmaps; cleared entries are pruned on lookup.
     */
    private final HashMap<String, WeakReference<Bitmap>> imageCache;

    private final StorageWrapper storageWrapper;

    /**
     * Stays null until FindMultiMediaFoldersTask sets it. It is volatile so that executor and
     * main-thread readers see the value written by the task thread.
     */
    @Nullable
    private volatile File pictureDirectory;

    /**
     * Serves both as the subfolder name under the base folder and as the fallback path that
     * folderPath returns before discovery has finished.
     */
    private final String PICTURE_DIRECTORY = "com.android.gartabex.PICTURE_DIRECTORY";

    @Nullable
    private volatile File audioDirectory;

    private final String AUDIO_DIRECTORY = "com.android.gartabex.AUDIO_DIRECTORY";

    @Nullable
    private volatile File stickerDirectory;

    private final String STICKER_DIRECTORY = "com.android.gartabex.STICKER_DIRECTORY";

    private final String EMOJITONES_DIRECTORY = "com.android.gartabex.EMOJITONES_DIRECTORY";

    @Nullable
    private volatile File emojitoneDirectory;

    /**
     * A single worker thread, so a load queued after a save for the same URL runs only once that
     * save has finished writing.
     */
    private final ExecutorService executor;

    /**
     * The maps are built before the discovery task starts, because the task writes into
     * urlCaching. Callers can use the service at once, but the folder fields may still be null.
     */
    public MultiMediaDiskCacheServiceImpl(Context context, StorageWrapper storageWrapper) {
        this.urlCaching = new HashMap<String, String>();
        this.imageCache = new HashMap<String, WeakReference<Bitmap>>();

        this.context = context;
        this.storageWrapper = storageWrapper;

        this.executor = Executors.newSingleThreadExecutor();

        FindMultiMediaFoldersTask mediaFoldersTask = new FindMultiMediaFoldersTask();
        mediaFoldersTask.execute();
    }

    /**
     * Matches case-insensitively against the current folder listing. It is false while the folder
     * is unknown or cannot be listed. Each call lists the disk again.
     */
    private boolean imageFolderContainsPicture(String filename) {
        boolean result = false;

        File[] images = null;

        if (pictureDirectory != null) {
            images = pictureDirectory.listFiles();
        }

        if (images != null) {
            for (File image : images) {
                if (image != null && image.getName().equalsIgnoreCase(filename)) {
                    result = true;

                    break;
                }
            }
        }

        return result;
    }

    private boolean audioFolderContainsFile(String filename) {
        boolean result = false;

        File[] audioFiles = null;

        if (audioDirectory != null) {
            audioFiles = audioDirectory.listFiles();
        }

        if (audioFiles != null) {
            for (File audioFile : audioFiles) {
                if (audioFile != null && audioFile.getName().equalsIgnoreCase(filename)) {
                    result = true;

                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns "" when the folder is unknown or no name matches. It is only called after
     * imageFolderContainsPicture has found a match, in the same locked getLocalPath call.
     */
    private String getImagePath(String filename) {
        String result = "";

        File[] images = null;

        if (pictureDirectory != null) {
            images = pictureDirectory.listFiles();
        }

        if (images != null) {
            for (File image : images) {
                if (image.getName().equalsIgnoreCase(filename)) {
                    result = image.getAbsolutePath();

                    break;
                }
            }
        }

        return result;
    }

    private String getAudioPath(String filename) {
        String result = "";

        File[] audioFiles = null;

        if (audioDirectory != null) {
            audioFiles = audioDirectory.listFiles();
        }

        if (audioFiles != null) {
            for (File audioFile : audioFiles) {
                if (audioFile.getName().equalsIgnoreCase(filename)) {
                    result = audioFile.getAbsolutePath();

                    break;
                }
            }
        }

        return result;
    }

    /**
     * The target comes from MediaUtil.createOutputUri, given the URL's SHA-1 hash and the folder.
     * It returns null for null data or on any IOException, so callers check for null before using
     * the file.
     */
    private File saveData(String url, final byte[] data, String directoryName) {
        //don't allow this to be called in main thread because it does io work
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalArgumentException("Don't even think of calling this on the main thread");
        }

        FileOutputStream fos = null;

        File cachePath = null;

        if (data != null) {
            try {
                cachePath = new File(MediaUtil.createOutputUri(CryptoUtils.sha1Hash(url), directoryName).getPath());

                fos = new FileOutputStream(cachePath);
                fos.write(data);
                fos.flush();
                // The stream is closed again in finally; closing a FileOutputStream that is
                // already closed has no effect. The finally close still covers a write that
                // throws.
                fos.close();

            } catch (IOException e) {
                cachePath = null;

                Logger.error(TAG, e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Logger.error(TAG, e);
                    }
                }
            }
        }

        return cachePath;
    }

    /**
     * Runs entirely on the executor. It writes the bytes, decodes them from disk, caches the
     * bitmap in memory, posts it to the main thread, and records the path. Nothing is posted when
     * the write or the decode fails.
     */
    public void saveImageData(String url, String directoryName, byte[] data, final Drawable placeholder,
            final WeakReference<ImageView> target, final WeakReference<Callback> callback, final ImageNotificationCallback imageNoticationCallback) {

        final String imageUrl = url;

        final String mediaDirectory = directoryName;

        final byte[] imageData = data;

        final Drawable downloadingDrawable = placeholder;

        executor.execute(new Runnable() {

            @Override
            public void run() {
                File newFile = saveData(imageUrl, imageData, mediaDirectory);

                Bitmap bitmap;

                // Decoding the written file instead of the byte array confirms that what reached
                // disk is a readable image.
                if (newFile != null && newFile.exists() && ((bitmap = BitmapFactory.decodeFile(newFile
                        .getPath())) != null)) {
                    setCachedImage(imageUrl, bitmap);

                    postImageOnMainThread(
                            bitmap,
                            downloadingDrawable,
                            target,
                            callback,
                            imageNoticationCallback
                            );
                }

                // The path is recorded whenever the write succeeded, even if decoding failed.
                // savePicture only replaces a key that is already in urlCaching.
                if (newFile != null) {
                    savePicture(imageUrl, newFile.getPath());
                }
            }
        });

    }

    /**
     * Both onSuccess and onFailure are called on the executor thread, not the main thread. Failure
     * covers null data and write errors.
     */
    public void saveGifData(String url, String directoryName, byte[] data, GifCallback callback) {

        final String imageUrl = url;

        final String mediaDirectory = directoryName;

        final byte[] imageData = data;

        final GifCallback gifCallback = callback;

        executor.execute(new Runnable() {

            @Override
            public void run() {
                File newFile = saveData(imageUrl, imageData, mediaDirectory);

                if (newFile != null && newFile.exists()) {
                    gifCallback.onSuccess(newFile.getPath());
                } else {
                    gifCallback.onFailure();
                }
            }
        });
    }

    /**
     * Like saveGifData, it calls back on the executor thread. Unlike the image path, it records
     * nothing in urlCaching; getLocalPath finds the file later by scanning the audio folder.
     */
    public void saveAudioData(String url, String directoryName, byte[] data, AudioCallBack callback) {

        final String imageUrl = url;

        final String mediaDirectory = directoryName;

        final byte[] imageData = data;

        final AudioCallBack gifCallback = callback;

        executor.execute(new Runnable() {

            @Override
            public void run() {
                File newFile = saveData(imageUrl, imageData, mediaDirectory);

                if (newFile != null && newFile.exists()) {
                    gifCallback.onSuccess(newFile.getPath());
                } else {
                    gifCallback.onFailure();
                }
            }
        });
    }

    /**
     * Saves the image of a message under its media URL, as saveImageData(String, byte[]).
     */
    public void saveImageData(MultiMediaMessage message, byte[] data) {
        saveImageData(message.getMediaUrl(), data);
    }

    /**
     * Saves the image in the picture folder and keeps its bitmap in memory; no view or callback is
     * told.
     */
    public void saveImageData(String url, byte[] data) {
        saveImageData(url, folderPath(pictureDirectory, PICTURE_DIRECTORY), data, null, null, null, null);
    }

    public void saveGifData(MultiMediaMessage message, byte[] data, GifCallback callback) {
        saveGifData(message.getMediaUrl(), data, callback);
    }

    /**
     * GIFs go in the picture folder, where getLocalPath finds them.
     */
    public void saveGifData(String url, byte[] data, GifCallback callback) {
        saveGifData(url, folderPath(pictureDirectory, PICTURE_DIRECTORY), data, callback);
    }

    public void saveAudioVoiceMailData(VoiceMailCallLog voiceMail, byte[] data, AudioCallBack callback) {
        saveAudioData(voiceMail.getVoicemailUrl(), data, callback);
    }

    /**
     * Audio goes in the audio folder, where getLocalPath finds it.
     */
    public void saveAudioData(String url, byte[] data, AudioCallBack callback) {
        saveAudioData(url, folderPath(audioDirectory, AUDIO_DIRECTORY), data, callback);
    }

    /**
     * Before folder discovery has finished, a folder is only known by its name.
     */
    private static String folderPath(File folder, String name) {
        return folder != null ? folder.getAbsolutePath() : name;
    }

    /**
     * A callback that is still reachable takes precedence. If one is there, the view reference is
     * cleared and the view is not updated, so the callback is expected to refresh it. Otherwise
     * the bitmap, or failing that the placeholder, is set on the view if it still exists. The
     * notification callback is told in either case.
     */
    private void postImageOnMainThread(
            Bitmap bitmap,
            Drawable placeHolder,
            WeakReference<ImageView> target,
            WeakReference<Callback> callback,
            ImageNotificationCallback imageNoticationCallback
            ) {
        final Bitmap finalBitmap = bitmap;
        final Drawable downloadingDrawable = placeHolder;

        final WeakReference<ImageView> imageViewReference = target;
        final WeakReference<Callback> pptCallbackRef = callback;
        final ImageNotificationCallback imageNotificationCallback = imageNoticationCallback;

        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // A null reference object and a collected referent are handled alike, as "no
                // callback".
                Callback pptCallback = pptCallbackRef != null ? pptCallbackRef.get() : null;
                if (pptCallback != null) {
                    if (imageViewReference != null) {
                        imageViewReference.clear();
                    }
                    pptCallback.execute();
                } else {
                    ImageView imageView = imageViewReference != null ? imageViewReference.get() : null;

                    if (imageView != null) {
                        if (finalBitmap != null) {
                            imageView.setImageBitmap(finalBitmap);
                        } else if (downloadingDrawable != null) {
                            imageView.setImageDrawable(downloadingDrawable);
                        }

                    }
                    if (imageViewReference != null) {
                        imageViewReference.clear();
                    }
                    if (pptCallbackRef != null) {
                        pptCallbackRef.clear();
                    }
                }

                // Notify the Image Notification Callback, if one exists
                if (imageNotificationCallback != null) {
                    imageNotificationCallback.onSuccess(finalBitmap);
                    imageNotificationCallback.notifyMultimediaCacheServiceCallback();
                }
            }
        };
        mainHandler.post(myRunnable);

    }

    /**
     * When imageView is null this overload does nothing: no load is queued and the callback is
     * never run.
     */
    public void loadCachedImage(
            String url,
            String mediaDirectory,
            final ImageView imageView,
            final Callback callback
            ) {
        // Use the inner function, with a null Image Notification Callback
        if (imageView != null) {
            loadCachedImage(url, mediaDirectory, imageView, callback, null);
        }
    }

    public void loadCachedImage(
            String url,
            String mediaDirectory,
            final ImageNotificationCallback callback
            ) {
        // Use the inner function, with a null ImageView and a null Callback
        loadCachedImage(url, mediaDirectory, null, null, callback);
    }

    /**
     * A transparent placeholder is shown right away, and the disk lookup and decode run on the
     * executor. If no file is found or it will not decode, none of the three targets is notified
     * and the placeholder stays in place.
     */
    private void loadCachedImage(
            String url,
            String mediaDirectory,
            final ImageView imageView,
            final Callback callback,
            final ImageNotificationCallback imageNotificationCallback
            ) {

        // Run on the main thread
        final Drawable placeHolder = new ColorDrawable(Color.TRANSPARENT);
        // placeHolder is always non-null here, so only imageView decides whether the placeholder
        // is posted.
        if (imageView != null && placeHolder != null) {
            final Handler mainHandler = new Handler(context.getMainLooper());
            final Runnable placeholderRunnable = new Runnable() {
                @Override
                public void run() {
                    imageView.setImageDrawable(placeHolder);
                }
            };
            mainHandler.post(placeholderRunnable);
        }

        // Make these weak references so they are not held onto
        final WeakReference<ImageView> target = new WeakReference<ImageView>(imageView);
        // These wrap null when the caller passed null; postImageOnMainThread treats an empty
        // reference like a missing one.
        final WeakReference<Callback> callbackReference = new WeakReference<Callback>(callback);

        final String imageUrl = url;
        final String directory = mediaDirectory;

        // Run on separate thread
        executor.execute(new Runnable() {

            @Override
            public void run() {
                File cachedData = null;
                File file = null;

                // getLocalPath is synchronized, so this takes the service's lock on the executor
                // thread. It may scan the picture and audio folders.
                String localPath = getLocalPath(imageUrl);

                if (!Util.isEmpty(localPath) && ((file = new File(localPath)).exists())) {
                    cachedData = file;
                }

                if (cachedData != null) {
                    Bitmap bitmap;

                    if ((bitmap = BitmapFactory.decodeFile(cachedData.getPath())) != null) {
                        // The bitmap is cached under the raw URL, the same key getCachedImage
                        // uses.
                        MultiMediaDiskCacheServiceImpl.this.setCachedImage(imageUrl, bitmap);
                        postImageOnMainThread(
                                bitmap,
                                null,
                                target,
                                callbackReference,
                                imageNotificationCallback
                                );
                    }
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void savePicture(String url, String path) {
        // An entry is only updated, never added. A URL whose hash is not yet a key is picked up
        // later by getLocalPath's folder scan, which adds it.
        String key = CryptoUtils.sha1Hash(url);

        if (urlCaching.containsKey(key)) {
            urlCaching.put(key, path);

            ensureMaxLength();
        }
    }

    /**
     * Same rule as savePicture: the path is updated only when the hashed key already exists, and
     * each update triggers the size check.
     */
    public synchronized void saveAudio(String url, String path) {
        String key = CryptoUtils.sha1Hash(url);

        if (urlCaching.containsKey(key)) {
            urlCaching.put(key, path);

            ensureMaxLength();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void saveGif(String url, String path) {
        // Same update-only rule and size check as savePicture.
        String key = CryptoUtils.sha1Hash(url);

        if (urlCaching.containsKey(key)) {
            urlCaching.put(key, path);

            ensureMaxLength();
        }
    }

    /**
     * Each of the picture and audio folders is checked on its own against 100 MiB (104,857,600
     * bytes). For example, a 110 MiB folder whose first files hold 4 MiB and 7 MiB loses both and
     * stops at 99 MiB. A file only counts as freed if delete succeeds. Files are deleted without
     * updating urlCaching; getLocalPath checks that a mapped file exists before returning it.
     */
    private void ensureMaxLength() {
        // Delete files while the cache is above the limit
        int maxPicturesLength = 100 * 1024 * 1024;

        if (pictureDirectory != null) {
            File[] pictures = pictureDirectory.listFiles();

            if (pictures != null && pictures.length > 0) {
                long cacheSize = getFilesLength(pictures);

                // Pictures are deleted in the order listFiles returns them, which the platform
                // does not define, so age does not decide which go first.
                for (int i = 0; cacheSize > maxPicturesLength && i < pictures.length; i++) {
                    if (pictures[i].exists()) {
                        long fileLength = pictures[i].length();

                        if (pictures[i].delete()) {
                            cacheSize -= fileLength;
                        }
                    }
                }
            }
        }

        if (audioDirectory != null) {
            File[] files = audioDirectory.listFiles();

            if (files != null && files.length > 0) {
                // Audio files are ordered by last-modified time, oldest first, before deletion
                // starts.
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                    }
                });

                long cacheSize = getFilesLength(files);
                for (int i = 0; cacheSize > maxPicturesLength && i < files.length; i++) {
                    if (files != null && files.length > 0 && i < files.length) {
                        if (files[i].exists()) {
                            long fileLength = files[i].length();
                            if (files[i].delete()) {
                                cacheSize -= fileLength;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized String getLocalPath(String url) {
        // Lookup order is the map, then the picture folder, then the audio folder. The first hit
        // is stored back in the map and returned. "" means no file was found, and callers such as
        // the image loader test for empty. Seeded keys are file names, so a seeded entry only
        // matches when a file is named exactly by the hash.
        String key = CryptoUtils.sha1Hash(url);
        String localPath = "";

        // Search the cache for the path to the media object
        if (urlCaching.containsKey(key)) {
            localPath = urlCaching.get(key);
            File localPathFile = new File(localPath);

            // If the file actually exists on disk, return it
            if (localPathFile.exists()) {
                return localPath;
            }
        }

        // Check the image directory for the file
        if (imageFolderContainsPicture(key)) {
            localPath = getImagePath(key);

            urlCaching.put(key, localPath);

            return localPath;
        }

        // Check the audio directory for the file
        if (audioFolderContainsFile(key)) {
            localPath = getAudioPath(key);

            urlCaching.put(key, localPath);

            return localPath;
        }

        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void removeLocalPath(String url) {
        // Acts only when the map holds a non-empty path. A file that only a folder scan could find
        // is left on disk. The entry is removed even if the delete fails.
        String key = CryptoUtils.sha1Hash(url);
        if (!Util.isEmpty(urlCaching.get(key))) {
            // remove the file from the folder
            File file = new File(urlCaching.get(key));
            if (file.exists()) {
                file.delete();
            }

            // remove the path from the caching
            if (urlCaching.containsKey(key)) {
                urlCaching.remove(key);
            }
        }
    }

    /**
     * Sums file sizes; an empty array gives 0.
     */
    private long getFilesLength(File[] files) {
        long length = 0;

        for (File file : files) {
            length += file.length();
        }

        return length;
    }

    private static File getMediaDirectory(Context context) {
        return getMediaDirectory(context, Environment.DIRECTORY_PICTURES);
    }

    /**
     * An exception while reading the storage state leaves state null, which is handled the same as
     * unmounted storage: the app cache folder is used.
     */
    private static File getMediaDirectory(Context context, String directory) {
        File cacheDirectory = null;

        String state = null;

        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        if (state != null) {
            Logger.debug(TAG, "State: " + state);
        } else {
            Logger.debug(TAG, "State is NULL");
        }

        // The public folder is created if it is missing. The result of mkdirs is ignored, so the
        // returned folder may still not exist.
        if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
            File config = Environment.getExternalStoragePublicDirectory(directory);

            cacheDirectory = new File(config.getAbsolutePath());

            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdirs();
            }
        } else {
            cacheDirectory = context.getCacheDir();
        }

        return cacheDirectory;
    }

    /**
     * Only builds the path; the folder is not created. It returns null while discovery has not set
     * the sticker folder.
     */
    public File getStickerCategoryDirectory(String stickerPackId) {
        if (stickerDirectory != null) {
            return new File(stickerDirectory.getAbsolutePath() + File.separator + stickerPackId);
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeStickerPackDirectory() {
        // Only the children are removed; the sticker folder itself stays. Each child is renamed
        // with the current time in milliseconds appended and then deleted through deleteRecursive.
        if (stickerDirectory != null) {
            if (stickerDirectory.isDirectory() && stickerDirectory.list() != null) {
                for (File file : stickerDirectory.listFiles()) {
                    File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
                    file.renameTo(to);
                    deleteRecursive(to);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File getStickerDirectory() {
        return stickerDirectory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // Each folder, including the folder itself, is deleted. The fields keep pointing at the
        // removed paths, and nothing here recreates the folders.
        deleteRecursive(pictureDirectory);
        deleteRecursive(stickerDirectory);
        deleteRecursive(audioDirectory);
        deleteRecursive(emojitoneDirectory);
    }

    /**
     * Depth-first: children go before the parent, since File.delete cannot remove a non-empty
     * directory. Null is ignored.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }

            // The entry is renamed with a millisecond timestamp appended, and the renamed path is
            // deleted. If the rename fails, the new path does not exist, so that delete does
            // nothing and the original stays.
            File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
            fileOrDirectory.renameTo(to);
            to.delete();
        }
    }

    /**
     * Returns null both for unknown URLs and for bitmaps already collected; a collected entry is
     * removed so the map does not keep empty references.
     */
    public Bitmap getCachedImage(String url) {
        Bitmap bitmap = null;

        synchronized (imageCache) {
            WeakReference<Bitmap> reference = imageCache.get(url);

            if (reference != null) {
                bitmap = reference.get();

                if (bitmap == null) {
                    imageCache.remove(url);
                }

            }
        }

        return bitmap;
    }

    /**
     * Same as setCachedImage, with the arguments in the other order.
     */
    public void cacheInMemory(Bitmap bitmap, String url) {
        setCachedImage(url, bitmap);
    }

    /**
     * A second put for the same URL replaces the earlier reference.
     */
    public void setCachedImage(String url, Bitmap bitmap) {
        synchronized (imageCache) {
            imageCache.put(url, new WeakReference<Bitmap>(bitmap));
        }
    }

    public File getEmojitoneDirectory() {
        return emojitoneDirectory;
    }

    /**
     * mkdir creates only one level, which is enough because the emojitone field is set only after
     * its folder exists. It returns null before discovery.
     */
    public File getEmojitoneImageCache() {
        if (emojitoneDirectory != null) {
            File emojitoneDirectory = new File(this.emojitoneDirectory.getAbsolutePath()
                    .concat(File.separator).concat("Images"));
            if (!emojitoneDirectory.exists()) {
                emojitoneDirectory.mkdir();
            }
            return emojitoneDirectory;
        }
        return null;
    }

    /**
     * Same as the image cache, for the "Audio" subfolder.
     */
    public File getEmojitoneAudioCache() {
        if (emojitoneDirectory != null) {
            File emojitoneDirectory = new File(this.emojitoneDirectory.getAbsolutePath()
                    .concat(File.separator).concat("Audio"));

            if (!emojitoneDirectory.exists()) {
                emojitoneDirectory.mkdir();
            }
            return emojitoneDirectory;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File findEmojitoneAudioFile(Emojitone emojitone) {
        // Reads the volatile field once, so a concurrent change cannot swap the folder between the
        // null check and its use. The expected name is the SHA-1 of the audio URL plus ".wav",
        // matched case-insensitively.
        File emojitoneDirectory = this.emojitoneDirectory;
        if (emojitone != null && emojitoneDirectory != null) {
            File audioDirectory = new File(emojitoneDirectory.getAbsolutePath()
                    .concat(File.separator).concat("Audio"));

            if (audioDirectory.exists() && audioDirectory.isDirectory()) {
                for (File file : audioDirectory.listFiles()) {
                    if (file
                            .getName()
                            .equalsIgnoreCase(
                                    CryptoUtils.sha1Hash(emojitone.getAudioUrl()).concat(".wav")
                                    )) {
                        return file;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Runs once, off the main thread, started by the constructor. Each folder field is published
     * as the task reaches it. emojitoneDirectory is set only once its folder exists, while the
     * other folder fields are set before they are created. Map keys are file names, and writes
     * take the service's monitor.
     */
    private class FindMultiMediaFoldersTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            File directory;

            // Use external storage if mounted, otherwise the application's cache directory.
            if ((directory = getMediaDirectory(context)) != null) {
                // Concatenation with a plain "/" is used to join the base folder and the subfolder
                // name.
                pictureDirectory = new File(directory.getAbsoluteFile() + "/" + PICTURE_DIRECTORY);

                File emojitoneDirectory = new File(directory.getAbsoluteFile() + "/" + EMOJITONES_DIRECTORY);

                audioDirectory = new File(directory.getAbsoluteFile() + "/" + AUDIO_DIRECTORY);

                stickerDirectory = new File(directory.getAbsoluteFile() + "/" + STICKER_DIRECTORY);

                // cache the files that already exist in the directory
                if (pictureDirectory.exists()) {
                    // Only the top level is seeded: each file name maps to its absolute path.
                    if (pictureDirectory != null && pictureDirectory.listFiles() != null) {
                        for (File file : pictureDirectory.listFiles()) {
                            if (file != null) {
                                synchronized (MultiMediaDiskCacheServiceImpl.this) {
                                    urlCaching.put(file.getName(), file.getAbsolutePath());
                                }
                            }
                        }
                    }
                } else {
                    pictureDirectory.mkdirs();
                }

                if (!emojitoneDirectory.exists()) {
                    emojitoneDirectory.mkdirs();
                }

                if (emojitoneDirectory.exists()) {
                    // Files one level down, inside the Images and Audio subfolders, are also
                    // seeded into urlCaching by name.
                    MultiMediaDiskCacheServiceImpl.this.emojitoneDirectory = emojitoneDirectory;

                    if (emojitoneDirectory.listFiles() != null) {
                        for (File subEmojitoneDirectory : emojitoneDirectory.listFiles()) {
                            if (subEmojitoneDirectory != null
                                    && subEmojitoneDirectory.isDirectory()
                                    && subEmojitoneDirectory.listFiles() != null) {
                                for (File file : subEmojitoneDirectory.listFiles()) {
                                    if (file != null && file.isFile()) {
                                        synchronized (MultiMediaDiskCacheServiceImpl.this) {
                                            urlCaching.put(file.getName(), file.getAbsolutePath());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Existing audio files are seeded the same way; a missing folder is created, with
                // nothing to seed.
                if (audioDirectory.exists()) {
                    if (audioDirectory.listFiles() != null) {
                        for (File file : audioDirectory.listFiles()) {
                            synchronized (MultiMediaDiskCacheServiceImpl.this) {
                                urlCaching.put(file.getName(), file.getAbsolutePath());
                            }
                        }
                    }
                } else {
                    audioDirectory.mkdirs();
                }

                if (!stickerDirectory.exists()) {
                    stickerDirectory.mkdirs();
                }
            }

            return null;
        }

    }
}
