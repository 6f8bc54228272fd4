package com.belbelix.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.utils.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * One file of encrypted signals per encryption key entry, named by the entry's id.
 */
class SignalsStorage {

    @NonNull
    private final File dir;

    /**
     * Without a cache directory the files go to the app's private "belbelix_insights" directory.
     */
    SignalsStorage(@NonNull Context context, @Nullable File cacheDir) {
        this.dir = cacheDir != null ? cacheDir : context.getApplicationContext().getDir("belbelix_insights", Context.MODE_PRIVATE);
    }

    @NonNull
    private File fileOf(@NonNull CacheEntry entry) {
        return new File(dir, entry.id);
    }

    /**
     * Opens the entry's file for appending; null when it can't be opened.
     */
    @Nullable
    SignalsFile open(@NonNull CacheEntry entry) {
        final File file = fileOf(entry);
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Can't create [" + dir + "]");
            }
            return new SignalsFile(entry, file, new FileOutputStream(file, true));
        } catch (IOException e) {
            Logger.logPrivate("Insights | can't open signals file " + file + ": " + e);
            return null;
        }
    }

    /**
     * The encrypted signals stored for the entry, one a line; empty when there is no file.
     */
    @NonNull
    List<String> read(@NonNull CacheEntry entry) throws IOException {
        final List<String> lines = new ArrayList<>();
        final File file = fileOf(entry);
        if (!file.exists()) {
            return lines;
        }
        final FileInputStream in = new FileInputStream(file);
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } finally {
            IOUtils.closeInputStream(in);
        }
        return lines;
    }

    void remove(@NonNull CacheEntry entry) {
        final File file = fileOf(entry);
        if (file.exists() && !file.delete()) {
            Logger.logPrivate("Insights | can't delete signals file " + file);
        }
    }
}
