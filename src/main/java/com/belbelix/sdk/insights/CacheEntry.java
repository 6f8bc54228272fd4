/*
 * Holds the stored metadata for one cache entry and persists it in SharedPreferences under keys
 * formed as persistId + "." + field name. save stages all seven fields on an editor, removeEntry
 * stages removal of the same seven keys, and the builder's SharedPreferences constructor reads
 * them back. toBuilder copies an entry so that single fields can change before a new entry is
 * built. build fills a missing id, ttl, expired, keep, numFailures or signalSampleBytes with a
 * default. These methods only stage edits, so the caller must commit or apply the editor.
 */
package com.belbelix.sdk.insights;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stored metadata for one cache entry. expired and keep are System.currentTimeMillis() values, so
 * they still hold after the device reboots.
 */
class CacheEntry {

    /**
     * Never empty on a built entry, because build returns null when the key is null or empty.
     */
    @NonNull
    final String key;
    /**
     * When none is given, build assigns a random UUID string.
     */
    @NonNull
    final String id;
    @VisibleForTesting
    final long expired;
    /**
     * Always positive on a built entry: build turns a null, zero or negative ttl into one day.
     */
    final long ttl;
    final long keep;
    final int numFailures;
    final long signalSampleBytes;

    @VisibleForTesting
    CacheEntry(@NonNull String key, @NonNull String id, long ttl, long expired, long keep, int numFailures, long signalSampleBytes) {
        this.key = key;
        this.id = id;
        this.ttl = ttl;
        this.expired = expired;
        this.keep = keep;
        this.numFailures = numFailures;
        this.signalSampleBytes = signalSampleBytes;
    }

    /**
     * Uses addKeys, so it removes exactly the keys that save writes, provided both stay in step.
     */
    static void removeEntry(@NonNull SharedPreferences.Editor editor, @NonNull String persistId) {
        List<String> keys = new ArrayList<>();

        addKeys(persistId, keys);

        for (String key : keys) {
            editor.remove(key);
        }
    }

    /**
     * Appends to the caller's list without clearing it. The seven suffixes must match those used
     * by save and by the builder's SharedPreferences constructor.
     */
    static void addKeys(@NonNull String persistId, @NonNull List<String> keys) {
        keys.add(persistId + "." + "key");
        keys.add(persistId + "." + "id");
        keys.add(persistId + "." + "ttl");
        keys.add(persistId + "." + "expired");
        keys.add(persistId + "." + "keep");
        keys.add(persistId + "." + "numFailures");
        keys.add(persistId + "." + "signalSampleBytes");
    }

    /**
     * An entry counts as expired once the clock reaches expired, including the exact millisecond.
     */
    boolean isExpired() {
        return expired <= System.currentTimeMillis();
    }

    /**
     * Clamped at zero. With expired 1000 and the clock at 1500 this returns 0, not -500.
     */
    long timeUntilExpired() {
        return Math.max(0, expired - System.currentTimeMillis());
    }

    /**
     * Overwrites every field under persistId, so a changed entry is stored by building it again
     * and saving it over the old keys.
     */
    void save(@NonNull SharedPreferences.Editor editor, @NonNull String persistId) {
        editor.putString(persistId + "." + "key", key);
        editor.putString(persistId + "." + "id", id);
        editor.putLong(persistId + "." + "ttl", ttl);
        editor.putLong(persistId + "." + "expired", expired);
        editor.putLong(persistId + "." + "keep", keep);
        editor.putInt(persistId + "." + "numFailures", numFailures);
        editor.putLong(persistId + "." + "signalSampleBytes", signalSampleBytes);
    }

    /**
     * Unlike isExpired, equality still counts here: at keep exactly, the entry is kept. The
     * default keep of 0 means not kept.
     */
    public boolean isKept() {
        return keep >= System.currentTimeMillis();
    }

    /**
     * Also clamped at zero. With the default keep of 0, this always returns 0.
     */
    long timeUntilKept() {
        return Math.max(0, keep - System.currentTimeMillis());
    }

    @NonNull
    CacheEntryBuilder toBuilder() {
        return new CacheEntryBuilder(this);
    }

    static class CacheEntryBuilder {

        @Nullable
        private String key;
        @Nullable
        private String id;
        @Nullable
        private Long ttl;
        @Nullable
        private Long expired;
        @Nullable
        private Long keep;
        @Nullable
        private Integer numFailures;
        @Nullable
        private Long signalSampleBytes;

        CacheEntryBuilder() {

        }

        /**
         * A missing key or id stays null. A numeric field is set only when its key exists, so an
         * absent field stays null and build applies the default; the 0 passed to the getters is
         * never the result. A stored ttl of 0 still becomes one day in build.
         */
        CacheEntryBuilder(@NonNull SharedPreferences preferences, @NonNull String persistId) {
            this.key = preferences.getString(persistId + "." + "key", null);
            this.id = preferences.getString(persistId + "." + "id", null);
            if (preferences.contains(persistId + "." + "ttl")) {
                this.ttl = preferences.getLong(persistId + "." + "ttl", 0);
            }
            if (preferences.contains(persistId + "." + "expired")) {
                this.expired = preferences.getLong(persistId + "." + "expired", 0);
            }
            if (preferences.contains(persistId + "." + "keep")) {
                this.keep = preferences.getLong(persistId + "." + "keep", 0);
            }
            if (preferences.contains(persistId + "." + "numFailures")) {
                this.numFailures = preferences.getInt(persistId + "." + "numFailures", 0);
            }
            if (preferences.contains(persistId + "." + "signalSampleBytes")) {
                this.signalSampleBytes = preferences.getLong(persistId + "." + "signalSampleBytes", 0);
            }
        }

        /**
         * Reached only through toBuilder. Every field starts non-null, so build keeps the copied
         * values unless a setter changes them.
         */
        private CacheEntryBuilder(@NonNull CacheEntry entry) {
            this.key = entry.key;
            this.id = entry.id;
            this.ttl = entry.ttl;
            this.expired = entry.expired;
            this.keep = entry.keep;
            this.numFailures = entry.numFailures;
            this.signalSampleBytes = entry.signalSampleBytes;
        }

        @NonNull
        CacheEntryBuilder setNumFailures(@Nullable Integer numFailures) {
            this.numFailures = numFailures;
            return this;
        }

        @NonNull
        CacheEntryBuilder setExpired(@Nullable Long expired) {
            this.expired = expired;
            return this;
        }

        @NonNull
        public CacheEntryBuilder setKey(@Nullable String key) {
            this.key = key;
            return this;
        }

        @Nullable
        public CacheEntry build() {
            // Callers must handle null, which means there is no usable entry.
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            // The generated id is written back into the builder, so building twice from one
            // builder gives the same id.
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
            }
            // The ttl default must be applied before expired is derived. With the clock at 5000 and
            // no ttl, expired becomes 5000 + 86,400,000.
            if (ttl == null || ttl <= 0) {
                ttl = DateUtils.DAY_IN_MILLIS;
            }
            // expired is derived only when absent, so an explicit value is kept even if it lies in
            // the past or far beyond ttl.
            if (expired == null) {
                expired = System.currentTimeMillis() + ttl;
            }
            // A keep of 0 is below any current clock value, so isKept is false for it.
            if (keep == null) {
                keep = 0L;
            }
            if (numFailures == null) {
                numFailures = 0;
            }
            if (signalSampleBytes == null) {
                signalSampleBytes = 0L;
            }
            return new CacheEntry(key, id, ttl, expired, keep, numFailures, signalSampleBytes);
        }

        @NonNull
        CacheEntryBuilder setKeep(@Nullable Long keep) {
            this.keep = keep;
            return this;
        }

        @NonNull
        CacheEntryBuilder setId(@Nullable String id) {
            this.id = id;
            return this;
        }

        @NonNull
        CacheEntryBuilder setTtl(@Nullable Long ttl) {
            this.ttl = ttl;
            return this;
        }

        @NonNull
        CacheEntryBuilder setSignalSampleBytes(@Nullable Long signalSampleBytes) {
            this.signalSampleBytes = signalSampleBytes;
            return this;
        }

    }
}
