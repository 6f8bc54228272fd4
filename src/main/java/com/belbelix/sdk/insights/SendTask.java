/*
 * One step of a signal's job list. It loads the stored InsightsConfig, opens the signals file for
 * its encryption key, and writes the signal once for each enabled metric whose key matches. It
 * then saves the config again with the entry's signal sample bytes set to the file's size. It
 * stops without writing if the config has no encryption key, if config.build() is false, or if the
 * file cannot be opened.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

class SendTask implements Runnable {

    @NonNull
    private final Context context;
    @NonNull
    private final EncryptorFactory store;
    @NonNull
    private final SignalsStorage cache;
    @NonNull
    private final Signal signal;

    SendTask(@NonNull Context context, @NonNull EncryptorFactory store, @NonNull SignalsStorage cache, @NonNull Signal signal) {
        this.context = context;
        this.store = store;
        this.cache = cache;
        this.signal = signal;
    }

    /**
     * Keys match ignoring case. The same signal is added once per matching enabled metric, so two
     * matches give two copies and no match gives an empty list.
     */
    @VisibleForTesting
    List<Signal> filterSignals(@NonNull List<Metric> metrics) {
        List<Signal> result = new ArrayList<>();

        for (Metric metric : metrics) {
            if (metric.isEnabled() && metric.key.equalsIgnoreCase(signal.key)) {
                result.add(signal);
            }
        }

        return result;
    }

    @Override
    public void run() {
        final InsightsConfig config = ConfigStorage.load(context);

        if (config.encryptionKey == null || !config.build()) {
            return;
        }

        final SignalsFile file = cache.open(config.encryptionKey);
        if (file == null) {
            return;
        }

        // The file is closed before its size is read inside the updater below, so the saved size
        // reflects the finished write.
        file.write(filterSignals(config.signals), store);
        file.close();
        ConfigStorage.save(context, config.toBuilder().applyEncryptionKey(new Insights.Updater<CacheEntry.CacheEntryBuilder>() {
            @Override
            @NonNull
            public CacheEntry.CacheEntryBuilder apply(@NonNull CacheEntry.CacheEntryBuilder builder) {
                return builder.setSignalSampleBytes(file.getSize());
            }
        }).build());
    }

}
