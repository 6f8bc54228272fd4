/*
 * Exercises the multimedia cache under Robolectric: pictures, GIFs and voicemail audio are saved
 * through one instance and read back through a second built on the same application context, and
 * the picture and audio folders are padded with large files to check that a later picture save
 * trims them back under the cap. Saves finish in the background, so tests wait on callback latches
 * or poll paths and folder sizes against five-second deadlines instead of reading results right
 * away. Each test that touches disk first waits in newCache for the cache to find its folders.
 */
package com.gartabex.android.multimedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.gartabex.android.interfaces.AudioCallBack;
import com.gartabex.android.interfaces.GifCallback;
import com.gartabex.data.CallLog;
import com.gartabex.data.impl.VoiceMailCallLogImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MultiMediaDiskCacheServiceImplTest {
    private static final String IMAGE_URL = "https://media.example/image/1";
    private static final String GIF_URL = "https://media.example/gif/1";
    private static final String VOICEMAIL_URL = "https://media.example/voicemail/1";
    /**
     * 100 MiB, that is 100 * 1024 * 1024 = 104,857,600 bytes; the eviction tests add two 60 MiB
     * files (125,829,120 bytes) so a folder starts well above it.
     */
    private static final long CAP = 100 * 1024 * 1024;

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Saves a one-byte voicemail and counts the latch down only on success, so a failed save shows
     * up as the caller's five-second await returning false.
     */
    private static void saveVoicemail(MultiMediaDiskCacheServiceImpl cache, final CountDownLatch saved) {
        cache.saveAudioVoiceMailData(new VoiceMailCallLogImpl("c1", CallLog.CallType.MISSED, 0L, "VoiceMail",
                "audio/mp4", VOICEMAIL_URL, ""), new byte[]{6}, new AudioCallBack() {
            @Override
            public void onSuccess(String url, String path) {
                saved.countDown();
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    @Test
    public void savesImageGifAndAudioInTheirFoldersAndFindsThemInANewInstance() throws Exception {
        MultiMediaDiskCacheServiceImpl cache = newCache();
        // Stickers and emojitones must resolve to different folders; newCache also waits on the
        // sticker folder before any test goes on.
        assertNotEquals(cache.getStickerDirectory(), cache.getEmojitoneDirectory());

        cache.saveImageData(IMAGE_URL, new byte[]{1, 2, 3});
        // A count of two, one for each save that takes a callback: the GIF and the voicemail.
        // saveImageData takes none.
        final CountDownLatch saved = new CountDownLatch(2);
        cache.saveGifData(GIF_URL, new byte[]{4, 5}, new GifCallback() {
            @Override
            public void onSuccess(File file) {
                saved.countDown();
            }

            @Override
            public void onFailure() {
            }
        });
        saveVoicemail(cache, saved);
        // one executor saves in order: the image is on disk once the other two are
        assertTrue(saved.await(5, TimeUnit.SECONDS));

        // The paths come from a second instance, so the URL-to-file lookup must outlive the
        // instance that wrote the files.
        MultiMediaDiskCacheServiceImpl again = newCache();
        File image = new File(again.getLocalPath(IMAGE_URL));
        File gif = new File(again.getLocalPath(GIF_URL));
        File audio = new File(again.getLocalPath(VOICEMAIL_URL));
        assertEquals("com.android.gartabex.PICTURE_DIRECTORY", image.getParentFile().getName());
        // GIFs share the picture folder rather than getting one of their own.
        assertEquals(image.getParentFile(), gif.getParentFile());
        assertEquals("com.android.gartabex.AUDIO_DIRECTORY", audio.getParentFile().getName());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(image.toPath()));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(gif.toPath()));
        assertArrayEquals(new byte[]{6}, Files.readAllBytes(audio.toPath()));
    }

    @Test
    public void evictsPicturesPastItsCap() throws Exception {
        MultiMediaDiskCacheServiceImpl cache = newCache();
        cache.saveImageData(IMAGE_URL, new byte[]{1});
        // getLocalPath reports an empty path until the background save records the URL, so
        // awaitPath polls before the parent folder is taken from it.
        File folder = new File(awaitPath(cache, IMAGE_URL)).getParentFile();
        for (String name : new String[]{"big1", "big2"}) {
            try (RandomAccessFile file = new RandomAccessFile(new File(folder, name), "rw")) {
                // One call grows each file to 60 MiB; with the one-byte picture the folder totals
                // 125,829,121 bytes, above CAP.
                file.setLength(60 * 1024 * 1024);
            }
        }

        // Saving the same URL again is what starts the size check; the loop polls until the folder
        // is back under CAP or five seconds pass, and the assertion then decides.
        cache.saveImageData(IMAGE_URL, new byte[]{2});
        long deadline = System.currentTimeMillis() + 5000;
        while (folderLength(folder) > CAP && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(folderLength(folder) <= CAP);
    }

    @Test
    public void evictsTheOldestAudioPastItsCap() throws Exception {
        MultiMediaDiskCacheServiceImpl cache = newCache();
        final CountDownLatch saved = new CountDownLatch(1);
        saveVoicemail(cache, saved);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        // Read directly, without polling, because the latch already proved the voicemail save
        // completed.
        File voicemail = new File(cache.getLocalPath(VOICEMAIL_URL));
        File folder = voicemail.getParentFile();
        for (String name : new String[]{"old1", "old2"}) {
            File old = new File(folder, name);
            try (RandomAccessFile file = new RandomAccessFile(old, "rw")) {
                file.setLength(60 * 1024 * 1024);
            }
            // Backdated by an hour so both padding files are older than the voicemail just saved;
            // the final checks expect them to go while the newer voicemail stays.
            old.setLastModified(System.currentTimeMillis() - 3600 * 1000);
        }

        // saving a known picture again enforces both caps
        cache.saveImageData(IMAGE_URL, new byte[]{1});
        // Waits until the first save is recorded, so the next save is of a known picture.
        awaitPath(cache, IMAGE_URL);
        cache.saveImageData(IMAGE_URL, new byte[]{2});
        long deadline = System.currentTimeMillis() + 5000;
        while (folderLength(folder) > CAP && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(folderLength(folder) <= CAP);
        assertTrue(voicemail.exists());
    }

    @Test
    public void memoryCacheReturnsTheBitmapPut() {
        // Not built through newCache, since only the in-memory bitmap cache is used and no folder
        // is needed.
        MultiMediaDiskCacheServiceImpl cache = new MultiMediaDiskCacheServiceImpl(context, null);
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        cache.cacheInMemory(bitmap, IMAGE_URL);
        assertSame(bitmap, cache.getCachedImage(IMAGE_URL));
        // A URL that was never put returns null.
        assertNull(cache.getCachedImage(GIF_URL));
    }

    /** A new cache once its folder discovery, which runs in the background, has finished. */
    private MultiMediaDiskCacheServiceImpl newCache() throws InterruptedException {
        MultiMediaDiskCacheServiceImpl cache = new MultiMediaDiskCacheServiceImpl(context, null);
        long deadline = System.currentTimeMillis() + 5000;
        // Waits until the sticker folder is set and exists on disk, for at most five seconds; on
        // timeout the cache is returned anyway and later assertions fail instead.
        while ((cache.getStickerDirectory() == null || !cache.getStickerDirectory().exists())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        return cache;
    }

    private static String awaitPath(MultiMediaDiskCacheServiceImpl cache, String url) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (cache.getLocalPath(url).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        return cache.getLocalPath(url);
    }

    /**
     * Sums only the entries directly inside folder, without descending into subfolders.
     */
    private static long folderLength(File folder) {
        long length = 0;
        for (File file : folder.listFiles()) {
            length += file.length();
        }
        return length;
    }
}
