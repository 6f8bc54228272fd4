/*
 * Keeps downloaded media in a "mediaCache" folder under the app cache directory, one file per URL,
 * named by the MD5 hash of the URL. Last-use times are kept in the default SharedPreferences,
 * keyed by each file's absolute path, rather than read from the file system. save refreshes this
 * time for the file it writes, and getCacheUrl refreshes it on each hit. Both then sweep the whole
 * folder and delete files whose recorded time is older than maxAgeMillis, so age counts from last
 * use, not creation.
 */
package com.belbelix.sdk.nativeassets.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.belbelix.sdk.utils.FileUtils;
import com.belbelix.sdk.utils.HashUtils;
import com.belbelix.sdk.utils.IOUtils;
import com.belbelix.sdk.vast.util.VASTLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MediaStorage {

    @NonNull
    private final Context context;

    @NonNull
    private final File cacheDir;

    @NonNull
    private final SharedPreferences preferences;

    /**
     * Files unused for longer than this many milliseconds are deleted at the next sweep.
     */
    private final long maxAgeMillis;

    @VisibleForTesting
    static long getLastModified(@NonNull final SharedPreferences preferences,
                                @NonNull final String filePath) {
        // A file with no recorded time reads as 0, so it counts as expired at the next sweep for
        // any maxAgeMillis below the current epoch time.
        final long lastModified = preferences.getLong("avo_core_cache_last_modified_" + filePath, 0);
        return lastModified;
    }

    @VisibleForTesting
    static void updateLastModified(@NonNull final SharedPreferences preferences,
                                   @NonNull final String filePath) {
        final SharedPreferences.Editor editor = preferences.edit();
        final long nowMillis = System.currentTimeMillis();
        editor.putLong("avo_core_cache_last_modified_" + filePath, nowMillis);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public MediaStorage(@NonNull final Context context,
                        final long maxAgeMillis) {

        super();

        this.context = context;
        this.cacheDir = new File(this.context.getCacheDir(), "mediaCache");

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        this.maxAgeMillis = maxAgeMillis;
    }

    private void deleteExpiredFiles(@NonNull final File file) {
        if (file.exists()) {
            final File[] files = file.listFiles();

            if (files != null) {
                for (File child : files) {
                    // Subfolders are swept recursively; only plain files are ever deleted.
                    if (child.isDirectory()) {
                        deleteExpiredFiles(child);
                    } else {
                        final long lastModified = MediaStorage.getLastModified(preferences, child.getAbsolutePath());
                        final long now = System.currentTimeMillis();
                        // Example: with maxAgeMillis 3600000 and a file last used two hours ago,
                        // 7200000 > 3600000, so the file is deleted.
                        if (now - lastModified > maxAgeMillis) {
                            if (!child.delete()) {
                                // A file that cannot be deleted is only logged and stays in place.
                                VASTLog.d("Failed to delete file: " + child.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
    }

    @Nullable
    public String getCacheUrl(@NonNull final String urlToCache) {
        final File file = new File(cacheDir, HashUtils.asMD5(urlToCache));

        if (file.exists()) {
            // The time is refreshed before the sweep so the file just found is not deleted by it.
            updateLastModified(preferences, file.getAbsolutePath());

            deleteExpiredFiles(cacheDir);

            return file.getAbsolutePath();
        }

        return null;
    }

    @Nullable
    public String save(@NonNull final InputStream inputStream,
                       @NonNull final String urlToCache) throws IOException {

        if (cacheDir.exists()) {
            if (!cacheDir.isDirectory()) {
                throw new IOException("[" + cacheDir + "] is not a directory");
            }
        } else {
            // mkdirs returns false also when the folder appeared in the meantime; the isDirectory
            // recheck accepts that case.
            if (!cacheDir.mkdirs() && !cacheDir.isDirectory()) {
                throw new IOException("[" + cacheDir + "] is not a directory");
            }
        }


        final String filename = HashUtils.asMD5(urlToCache);

        // The body is written to a ".temp" file first and only then renamed to the hashed name.
        final File tempFile = FileUtils.createTempFile(cacheDir, filename + ".temp");
        IOUtils.writeTo(tempFile, inputStream);

        final File file = FileUtils.createFile(cacheDir, filename);
        FileUtils.renameFile(file, tempFile);

        // Refreshed before the sweep so the new file survives it.
        updateLastModified(preferences, file.getAbsolutePath());

        deleteExpiredFiles(cacheDir);

        return file.getAbsolutePath();
    }

}
