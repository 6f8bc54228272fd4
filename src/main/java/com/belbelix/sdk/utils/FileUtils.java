package com.belbelix.sdk.utils;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The file to write under this name in dir, with any copy left by an earlier attempt removed.
     */
    @NonNull
    public static File createTempFile(@NonNull File dir, @NonNull String name) throws IOException {
        final File file = new File(dir, name);
        if (file.exists() && !file.delete()) {
            throw new IOException("Can't delete [" + file + "]");
        }
        return file;
    }

    @NonNull
    public static File createFile(@NonNull File dir, @NonNull String name) {
        return new File(dir, name);
    }

    /**
     * Moves source to target, replacing it.
     */
    public static void renameFile(@NonNull File target, @NonNull File source) throws IOException {
        if (!source.renameTo(target)) {
            throw new IOException("Can't rename [" + source + "] to [" + target + "]");
        }
    }
}
