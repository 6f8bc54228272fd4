package com.belbelix.sdk.insights;

import android.support.annotation.NonNull;

import com.belbelix.sdk.logger.Logger;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

/**
 * An open signals file: each signal is written as its JSON encrypted with the entry's key, one a
 * line.
 */
class SignalsFile {

    @NonNull
    private final CacheEntry entry;
    @NonNull
    private final File file;
    @NonNull
    private final OutputStream out;

    SignalsFile(@NonNull CacheEntry entry, @NonNull File file, @NonNull OutputStream out) {
        this.entry = entry;
        this.file = file;
        this.out = out;
    }

    /**
     * A signal that can't be encrypted or written is logged and left out.
     */
    void write(@NonNull List<Signal> signals, @NonNull EncryptorFactory factory) {
        if (signals.isEmpty()) {
            return;
        }
        try {
            final Encryptor encryptor = factory.createEncryptor(entry.key);
            for (Signal signal : signals) {
                final String line = encryptor.encrypt(signal.toJson().toString()) + "\n";
                out.write(line.getBytes(Charset.forName("UTF-8")));
            }
            out.flush();
        } catch (IOException | JSONException e) {
            Logger.logPrivate("Insights | can't write signals: " + e);
        }
    }

    void close() {
        try {
            out.close();
        } catch (IOException e) {
            Logger.logPrivate("Insights | can't close signals file: " + e);
        }
    }

    long getSize() {
        return file.length();
    }
}
