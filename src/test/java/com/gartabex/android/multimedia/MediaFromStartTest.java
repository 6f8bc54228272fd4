/*
 * Runs the app's image loader, disk cache, sticker and emojitone services end to end under
 * Robolectric against a BackendServer started on BASE, with a user signed up first. Each test puts
 * files on the backend, calls a service and then uses waitFor, which pumps the main looper, until
 * views, callbacks or files show the result. The backend's per-path request counts show that a
 * second load made no new request. Blocking queues and latches collect callbacks from other
 * threads, and helpers build PNG and GIF bytes, media messages and recording listeners.
 */
package com.gartabex.android.multimedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.gartabex.android.AppRun;
import com.gartabex.android.HostApp;
import com.gartabex.android.interfaces.AudioCallBack;
import com.gartabex.android.interfaces.GifCallback;
import com.gartabex.data.Emojitone;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.data.impl.VoiceMailCallLogImpl;
import com.gartabex.data.CallLog;
import com.gartabex.multimedia.ImageLoaderListener;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.network.StickerBulkDownloadListener;
import com.gartabex.network.responses.StickerEntitlement;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.CryptoUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import standin.backend.BackendServer;

/** The app's media jobs from its start, against the backend replacement, as a logged-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MediaFromStartTest {
    /**
     * Every media URL in the tests is built on this base, and the backend is started on it.
     */
    private static final String BASE = "https://gartabex-api.example";

    private final HostApp app = (HostApp) RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private GartaBexAPI api;

    @Before
    public void logIn() throws Exception {
        // The backend starts before the API is fetched and the user signs up, so both run with the
        // server already up.
        backend = new BackendServer("messaging.example");
        backend.start(BASE);
        api = app.getGartaBexAPI();
        AppRun.signUp(app, "media@mail.example");
    }

    @After
    public void stopBackend() {
        // Stopped after each test so the next one starts its own backend.
        backend.stop();
    }

    @Test
    public void anAvatarAnImageAndASlideAreFetchedWithTheTicketAndServedFromTheCache() throws Exception {
        backend.putFile("/media/avatar", png());
        backend.putFile("/media/image", png());
        ImageView avatar = new ImageView(app);
        ImageView image = new ImageView(app);
        // Registered before the loads start, so no completion can be reported before the list
        // exists.
        List<Bitmap> loaded = loadedBitmaps();

        api.getImageLoaderService().getAvatar(Collections.singletonList(BASE + "/media/avatar"), avatar, null);
        api.getImageLoaderService().getImage(BASE + "/media/image", image);
        assertTrue(waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && image.getDrawable() instanceof BitmapDrawable));
        // The avatar's bitmap must be one the loader's listeners were told about.
        assertTrue(waitFor(() -> loaded.contains(((BitmapDrawable) avatar.getDrawable()).getBitmap())));
        MultiMediaDiskCacheServiceImpl cache = (MultiMediaDiskCacheServiceImpl) api.getCaching();
        // getLocalPath stays empty until the image is written to disk, so the test waits for a
        // non-empty path before reading the cached image.
        assertTrue(waitFor(() -> !cache.getLocalPath(BASE + "/media/image").isEmpty()));
        assertNotNull(cache.getCachedImage(BASE + "/media/image"));

        ImageView again = new ImageView(app);
        ImageView avatarAgain = new ImageView(app);
        api.getImageLoaderService().getImage(BASE + "/media/image", again);
        api.getImageLoaderService().getAvatar(Collections.singletonList(BASE + "/media/avatar"), avatarAgain, null);
        assertTrue(waitFor(() -> again.getDrawable() instanceof BitmapDrawable && avatarAgain.getDrawable() instanceof BitmapDrawable));
        // Each path was requested exactly once, so the second round of loads was served without
        // the network.
        assertEquals(1, backend.getFileRequests("/media/image"));
        assertEquals(1, backend.getFileRequests("/media/avatar"));
        // a slide gets the stored ticket though it is not on the media host
        backend.putFile("/slides/slide", png());
        ImageView slide = new ImageView(app);
        // The slide's path is outside /media.
        api.getImageLoaderService().getImage(BASE + "/slides/slide", slide);
        assertTrue(waitFor(() -> slide.getDrawable() instanceof BitmapDrawable));
    }

    @Test
    public void aGifAnAudioMessageAndAVoicemailAreFetchedToFiles() throws Exception {
        byte[] gif = Files.readAllBytes(gifFile().toPath());
        backend.putFile("/media/gif", gif);
        backend.putFile("/media/audio", new byte[]{1, 2, 3});
        backend.putFile("/media/voicemail", new byte[]{4, 5});
        // Callbacks may arrive on other threads. Each call is awaited with a 10-second poll before
        // the next call, so the queue order follows the call order.
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        GifCallback gifCallback = new GifCallback() {
            public void onSuccess(File file) {
                results.add(file);
            }

            public void onFailure() {
                results.add("gif failed");
            }
        };
        AudioCallBack audioCallBack = new AudioCallBack() {
            public void onSuccess(String url, String path) {
                results.add(new File(path));
            }

            public void onFailure(String error) {
                results.add("audio failed");
            }
        };
        ImageLoaderService images = api.getImageLoaderService();

        images.getImageGifFromMessage(message(BASE + "/media/gif"), gifCallback);
        File gifSaved = (File) results.poll(10, TimeUnit.SECONDS);
        images.getAudioFromMessage(message(BASE + "/media/audio"), audioCallBack);
        File audioSaved = (File) results.poll(10, TimeUnit.SECONDS);
        // The voicemail is delivered through the audio callback, whose onSuccess passes the saved
        // file path.
        images.getVoiceMail(new VoiceMailCallLogImpl("c1", CallLog.CallType.MISSED, 0L, "VoiceMail", "audio/mp4",
                BASE + "/media/voicemail", ""), audioCallBack);
        File voicemailSaved = (File) results.poll(10, TimeUnit.SECONDS);

        assertArrayEquals(gif, Files.readAllBytes(gifSaved.toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(audioSaved.toPath()));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(voicemailSaved.toPath()));
        // each is found on disk the next time
        images.getImageGifFromMessage(message(BASE + "/media/gif"), gifCallback);
        images.getAudioFromMessage(message(BASE + "/media/audio"), audioCallBack);
        // The repeat calls hand back the same files while the request counts stay at 1.
        assertEquals(gifSaved, results.poll(10, TimeUnit.SECONDS));
        assertEquals(audioSaved, results.poll(10, TimeUnit.SECONDS));
        assertEquals(1, backend.getFileRequests("/media/gif"));
        assertEquals(1, backend.getFileRequests("/media/audio"));
    }

    @Test
    public void aGifAvatarIsShownAsAGifDrawable() throws Exception {
        backend.putFile("/media/animated.gif", Files.readAllBytes(gifFile().toPath()));
        GifImageView view = new GifImageView(app);
        List<Bitmap> loaded = loadedBitmaps();

        api.getImageLoaderService().getAvatar(Collections.singletonList(BASE + "/media/animated.gif"), view, null);

        // A GIF loaded into a GifImageView becomes a GifDrawable. The loader's listeners still
        // hear exactly one completion.
        assertTrue(waitFor(() -> view.getDrawable() instanceof GifDrawable && loaded.size() == 1));
        assertEquals(1, backend.getFileRequests("/media/animated.gif"));
    }

    @Test
    public void anUploadWithAnExpiredTicketGetsAFreshOneAndSucceeds() throws Exception {
        // The upload source is a real PNG file in the app cache directory.
        File picture = new File(app.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(png());
        }
        // The backend rejects the current service ticket, yet the upload is expected to complete
        // with one stored upload.
        backend.expireServiceTickets();
        BlockingQueue<Object> uploads = new LinkedBlockingQueue<>();

        ImageUpload upload = api.getImageLoaderService().uploadImage(picture.getPath(),
                ImageLoaderService.MultiMediaAssetType.LARGE_IMAGE, "conversation-1", new ImageLoaderListener() {
                    public void onLoadStarted() {
                    }

                    public void onLoadProgress(int progress) {
                    }

                    public void onLoadComplete(Bitmap bitmap) {
                    }

                    public void onLoadFailed() {
                    }

                    public void onLoadCancelled() {
                    }

                    public void onUploadImageSuccess(ImageUpload imageUpload, Object receiver) {
                        uploads.add(imageUpload);
                    }

                    public void onUploadImageFailed(int errorCode, Object receiver) {
                        uploads.add("failed");
                    }
                });

        assertNotNull(upload);
        // The returned ImageUpload and the one handed to the listener must be equal, and it must
        // arrive within a second.
        assertEquals(upload, uploads.poll(1, TimeUnit.SECONDS));
        assertEquals(1, backend.getUploads().size());
        assertTrue(backend.getFile(backend.getUploads().get(0)).length > 0);
    }

    @Test
    public void stickersAreListedDownloadedAndShownAndAnEmojitoneSoundIsFetched() throws Exception {
        // pack1 lists two sticker files, each of which the backend serves under /stickers/pack1/.
        backend.addStickerPack("pack1", "STICKERS_1", true, "a.png", "b.png");
        backend.putFile("/stickers/pack1/a.png", png());
        backend.putFile("/stickers/pack1/b.png", png());
        backend.setEmojitones("{\"emojis\":[{\"type\":\"emojitone\",\"data\":{\"pack_id\":\"e1\"}}]}");
        backend.putFile("/emojitones/smile.wav", new byte[]{7, 7});

        // The fetch is asynchronous, so the test waits until the entitlement list holds the one
        // pack.
        api.getStickerStoreService().fetchStickers("en_US", null);
        assertTrue(waitFor(() -> api.getStickerStoreService().getStickers().getStickerEntitlements().length == 1));
        StickerEntitlement pack = api.getStickerStoreService().getStickers().getStickerEntitlements()[0];
        CountDownLatch downloaded = new CountDownLatch(1);
        StickerBulkDownloadListener listener = new StickerBulkDownloadListener() {
            public void onStickersDownloaded() {
                downloaded.countDown();
            }

            public void onStickerFailed() {
            }
        };
        api.getImageLoaderService().downloadBulkStickers(pack, null, listener);
        // Stickers are downloaded into a folder named by the pack id. Completion needs both the
        // latch released and two files present.
        File packFolder = new File(((MultiMediaDiskCacheServiceImpl) api.getCaching()).getStickerDirectory(), "pack1");
        assertTrue(waitFor(() -> downloaded.getCount() == 0 && packFolder.list().length == 2));
        // a downloaded sticker is shown from disk, in a screen
        ImageView sticker = new ImageView(app);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(sticker);
        api.getImageLoaderService().getSticker("pack1", BASE + "/stickers/pack1/a.png", sticker, null);
        assertTrue(waitFor(() -> sticker.getDrawable() instanceof BitmapDrawable));
        // Still one request for a.png, so the shown sticker came from the downloaded file.
        assertEquals(1, backend.getFileRequests("/stickers/pack1/a.png"));
        assertNotNull(listener);

        api.getEmojitonesService().fetchEmojitones(null);
        assertTrue(waitFor(() -> api.getEmojitonesService().getEmojitones() != null));
        assertEquals("e1", api.getEmojitonesService().getEmojitones().getEmojis()[0].getEmojiData().getPackId());
        // an emojitone whose image is on disk gets its sound
        Emojitone smile = new Gson().fromJson("{\"emojitone\":\"smile\",\"audioUrl\":\"" + BASE + "/emojitones/smile.wav\"}",
                Emojitone.class);
        File emojitones = ((MultiMediaDiskCacheServiceImpl) api.getCaching()).getEmojitoneDirectory();
        emojitones.mkdirs();
        // The loader finds the emojitone image only under the SHA-1 of the emojitone name plus
        // ".png". The sound is saved under the SHA-1 of its URL plus ".wav", and a length of 2
        // matches the two bytes the backend serves.
        Files.write(new File(emojitones, CryptoUtils.sha1Hash("smile") + ".png").toPath(), png());
        api.getImageLoaderService().loadEmojitone(smile, new ImageView(app));
        File sound = new File(emojitones, CryptoUtils.sha1Hash(BASE + "/emojitones/smile.wav") + ".wav");
        assertTrue(waitFor(() -> sound.length() == 2));
    }

    @Test
    public void anImageThatCannotBeFetchedTellsTheListenerGiven() throws Exception {
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        // Nothing is expected to answer at this address, so the fetch fails and onLoadFailed
        // reaches the listener passed in.
        api.getImageLoaderService().getImage("http://127.0.0.1:9/image", new ImageView(app), uploadListener(results));

        assertTrue(waitFor(() -> "load failed".equals(results.peek())));
    }

    @Test
    public void aGifFromAContentUrlAndAnAudioFileNotOnDiskAreReportedAsFailures() throws Exception {
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        // Neither a content URL nor a file URL that does not exist gives a file. Each reports
        // onFailure, in call order.
        api.getImageLoaderService().getImageGifFromMessage(message("content://media/external/images/1"), new GifCallback() {
            public void onSuccess(File file) {
                results.add(file);
            }

            public void onFailure() {
                results.add("gif failed");
            }
        });
        api.getImageLoaderService().getAudioFromMessage(message("file:///no/such/audio.m4a"), new AudioCallBack() {
            public void onSuccess(String url, String path) {
                results.add(path);
            }

            public void onFailure(String error) {
                results.add("audio failed");
            }
        });

        assertEquals("gif failed", results.poll(10, TimeUnit.SECONDS));
        assertEquals("audio failed", results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void aFailedUploadIsReportedOnce() throws Exception {
        File picture = new File(app.getCacheDir(), "picture.png");
        Files.write(picture.toPath(), png());
        String missing = new File(app.getCacheDir(), "missing.m4a").getPath();
        // With the tickets expired, both uploads return null and each reports its failure once,
        // giving exactly two entries. The audio path also names a file that was never written.
        backend.expireTickets();
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        assertEquals(null, api.getImageLoaderService().uploadImage(picture.getPath(),
                ImageLoaderService.MultiMediaAssetType.LARGE_IMAGE, "conversation-1", uploadListener(results)));
        assertEquals(null, api.getImageLoaderService().uploadAudio(missing, ImageLoaderService.MultiMediaAssetType.ATTACHED_AUDIO,
                "conversation-1", null, false, "", "", "audio/mp4", uploadListener(results)));

        assertEquals("[upload failed, upload failed]", results.toString());
    }

    @Test
    public void aPackLeftHalfDownloadedIsDownloadedAgain() throws Exception {
        backend.addStickerPack("pack1", "STICKERS_1", true, "a.png", "b.png");
        backend.putFile("/stickers/pack1/a.png", png());
        backend.putFile("/stickers/pack1/b.png", png());
        api.getStickerStoreService().fetchStickers("en_US", null);
        assertTrue(waitFor(() -> api.getStickerStoreService().getStickers().getStickerEntitlements().length == 1));
        StickerEntitlement pack = api.getStickerStoreService().getStickers().getStickerEntitlements()[0];
        File packFolder = new File(((MultiMediaDiskCacheServiceImpl) api.getCaching()).getStickerDirectory(), "pack1");
        // The pack folder is created with a.png already saved under the SHA-1 of its URL, as if an
        // earlier download had stopped halfway.
        assertTrue(packFolder.mkdirs());
        Files.write(new File(packFolder, CryptoUtils.sha1Hash(BASE + "/stickers/pack1/a.png")).toPath(), png());
        CountDownLatch downloaded = new CountDownLatch(1);

        api.getImageLoaderService().downloadBulkStickers(pack, null, new StickerBulkDownloadListener() {
            public void onStickersDownloaded() {
                downloaded.countDown();
            }

            public void onStickerFailed() {
            }
        });

        assertTrue(waitFor(() -> downloaded.getCount() == 0 && packFolder.list().length == 2));
        // Only the missing b.png is fetched, once.
        assertEquals(1, backend.getFileRequests("/stickers/pack1/b.png"));
    }

    /** A listener that puts each upload and failure it hears into results. */
    private static ImageLoaderListener uploadListener(BlockingQueue<Object> results) {
        // Loads that start, progress, complete or are cancelled are ignored. Only failures and
        // finished uploads are queued.
        return new ImageLoaderListener() {
            public void onLoadStarted() {
            }

            public void onLoadProgress(int progress) {
            }

            public void onLoadComplete(Bitmap bitmap) {
            }

            public void onLoadFailed() {
                results.add("load failed");
            }

            public void onLoadCancelled() {
            }

            public void onUploadImageSuccess(ImageUpload imageUpload, Object receiver) {
                results.add(imageUpload);
            }

            public void onUploadImageFailed(int errorCode, Object receiver) {
                results.add("upload failed");
            }
        };
    }

    /** The bitmaps the image loader's listeners are told of (none for a GIF). */
    private List<Bitmap> loadedBitmaps() {
        // A copy-on-write list lets the test thread read while listener callbacks add to it.
        List<Bitmap> loaded = new CopyOnWriteArrayList<>();
        api.getImageLoaderService().addListener(new ImageLoaderListener() {
            public void onLoadStarted() {
            }

            public void onLoadProgress(int progress) {
            }

            public void onLoadComplete(Bitmap bitmap) {
                loaded.add(bitmap);
            }

            public void onLoadFailed() {
            }

            public void onLoadCancelled() {
            }
        });
        return loaded;
    }

    /**
     * Only the media URL is set, which is all the loader calls here read.
     */
    private static MultiMediaMessage message(String url) {
        MultiMediaMessage message = new MultiMediaMessage();
        message.setMediaUrl(url);
        return message;
    }

    private static byte[] png() {
        // A 2x2 bitmap compressed to PNG at quality 100 yields valid image bytes to serve and
        // upload.
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A one-pixel GIF. */
    private File gifFile() throws Exception {
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff,
                (byte) 0xff, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};
        // Written to the cache directory so the test can read the same bytes back and put them on
        // the backend.
        File file = new File(app.getCacheDir(), "one.gif");
        Files.write(file.toPath(), gif);
        return file;
    }

    /**
     * Waits for the condition while the main looper runs what the app posts to it, the clock
     * moving on (Picasso's dispatcher hands results over after a delay).
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper's clock by 20 ms, then sleeps 20 ms of real time so
        // background threads can progress. The limit is 20 seconds. The final check is returned,
        // so a condition that turns true on the last round still counts.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
