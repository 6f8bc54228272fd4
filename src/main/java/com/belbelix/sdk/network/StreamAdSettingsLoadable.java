/*
 * Loads stream ad positioning and in-feed pool settings for a Loader, preferring values cached in
 * AdUnitStorage and running the handshake only when needed. A handshake runs when the stored
 * handshake has expired or when storage holds neither setting. Afterwards both values are read
 * back from storage, or set to null if the handshake is still expired or storage is in
 * do-not-disturb. Results reach readers through volatile fields behind the getters; cancelling
 * only sets a flag.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.InFeedAdPoolSettings;
import com.belbelix.sdk.nativead.StreamAdPositioning;

import java.io.IOException;

public class StreamAdSettingsLoadable implements Loader.Loadable {

    @NonNull
    private final Context context;

    @NonNull
    private final HandshakeCall handshake;

    @NonNull
    private final AdUnitStorage storage;

    /**
     * Volatile so that a cancel from another thread is seen by isLoadCanceled.
     */
    private volatile boolean canceled;

    @Nullable
    private volatile StreamAdPositioning positioning;

    @Nullable
    private volatile InFeedAdPoolSettings poolSettings;

    public StreamAdSettingsLoadable(@NonNull Context context, @NonNull AdUnitStorage storage, @NonNull HandshakeCall handshake) {
        this.context = context;
        this.storage = storage;
        this.handshake = handshake;
    }

    @Override
    public void cancelLoad() {
        canceled = true;
    }

    @Nullable
    public InFeedAdPoolSettings getInFeedAdPoolSettings() {
        return poolSettings;
    }

    @Nullable
    public StreamAdPositioning getStreamAdPositioning() {
        return positioning;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @WorkerThread
    @Override
    public void load() throws IOException, InterruptedException {
        if (storage.isHandshakeExpired()) {
            handshake.execute(context);
        } else {
            // Cached path: if at least one value is non-null, both are copied as they are, so one
            // may still be null, and do-not-disturb is not checked on this path.
            StreamAdPositioning positioning = storage.getStreamAdPositioning();
            InFeedAdPoolSettings poolSettings = storage.getInFeedAdPoolSettings();
            if (positioning == null && poolSettings == null) {
                // Both values are null, so a handshake runs even though the stored one has not
                // expired.
                handshake.execute(context);
            } else {
                this.positioning = positioning;
                this.poolSettings = poolSettings;
                return;
            }
        }

        // Checked again after the handshake; if it left the handshake expired or set
        // do-not-disturb, both results are cleared to null rather than served from storage.
        if (storage.isHandshakeExpired() || storage.isDoNotDisturb()) {
            this.positioning = null;
            this.poolSettings = null;
        } else {
            this.positioning = storage.getStreamAdPositioning();
            this.poolSettings = storage.getInFeedAdPoolSettings();
        }

    }

}
