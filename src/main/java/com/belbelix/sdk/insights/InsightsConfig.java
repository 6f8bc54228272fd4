/*
 * Holds a read-only snapshot of the insights settings: current and earlier encryption keys, upload
 * endpoint, size and time limits, collection state and per-signal metrics, plus an expiry time and
 * a failure count. ConfigBuilder fills it from shared preferences, from a JSON object or from an
 * existing config, and build() replaces missing or out-of-range values with defaults. save()
 * writes the fields back under the same key names that the preferences constructor reads.
 * mergeWith combines this config with another one, keeping key ids stable and moving a replaced
 * key into the key history. The predicate methods and getNextDelay turn the snapshot into the next
 * action and its wait, taken as the smallest pending delay.
 */
package com.belbelix.sdk.insights;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.HttpBody;
import com.belbelix.sdk.network.http.RequestBody;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InsightsConfig {

    /**
     * Current key for new signal samples. When it is null and no failures are recorded, build()
     * sets the expiry to the current time.
     */
    @Nullable
    final CacheEntry encryptionKey;

    /**
     * Key history. mergeWith adds a replaced current key to it, isUploadable requires it to be
     * non-empty, and getNextDelay times uploads by its earliest expiry.
     */
    @NonNull
    final Set<CacheEntry> encryptionKeys;

    @Nullable
    final String endpointUrl;

    /**
     * Never negative after build(), which also copies it into the current key's ttl.
     */
    @VisibleForTesting
    final long sendInterval;

    /**
     * Compared with the current key's signalSampleBytes in needsRotation. The default is
     * 1,000,000.
     */
    @VisibleForTesting
    final long sendLimitBytes;

    /**
     * Lifetime in milliseconds that build() adds to the current time when no expiry is given. It
     * is always positive after build(), with a default of one day.
     */
    final long ttl;

    final long collectedSignalsTtl;

    @NonNull
    final CollectionState collectionState;

    /**
     * Read-only list. save, mergeWith and putSignals pass it through Signals, which keys the
     * metrics by metric key.
     */
    @NonNull
    final List<Metric> signals;

    /**
     * Expiry time on the System.currentTimeMillis() timeline. It is reached when it is less than
     * or equal to the current time.
     */
    @VisibleForTesting
    final long expired;

    /**
     * Any non-zero value turns off build() and isUploadable. A positive value also turns off
     * needsRotation. mergeWith clears it, so the builder default of 0 applies.
     */
    @VisibleForTesting
    final int numFailures;

    /**
     * The collections are wrapped in read-only views, not copied, so later changes to the passed
     * collections still show through.
     */
    @VisibleForTesting
    InsightsConfig(@Nullable CacheEntry encryptionKey,
                   @NonNull Set<CacheEntry> encryptionKeys,
                   @Nullable String endpointUrl,
                   long sendInterval,
                   long sendLimitBytes,
                   @NonNull List<Metric> signals,
                   @NonNull CollectionState collectionState,
                   long ttl,
                   long collectedSignalsTtl,
                   long expired,
                   int numFailures) {
        this.encryptionKey = encryptionKey;
        this.endpointUrl = endpointUrl;
        this.sendInterval = sendInterval;
        this.sendLimitBytes = sendLimitBytes;
        this.ttl = ttl;
        this.collectedSignalsTtl = collectedSignalsTtl;
        this.collectionState = collectionState;
        this.signals = Collections.unmodifiableList(signals);
        this.encryptionKeys = Collections.unmodifiableSet(encryptionKeys);
        this.expired = expired;
        this.numFailures = numFailures;
    }

    /**
     * Logs the delay as elapsed time in whole seconds, or "None" for Long.MAX_VALUE, and returns
     * it unchanged so it can sit inside Math.min. For example, a delay of 90,000 ms is logged as
     * 01:30.
     */
    private static long logDelay(long delay, @NonNull String msg) {
        Logger.logPrivate(msg + (delay == Long.MAX_VALUE ? "None" : DateUtils.formatElapsedTime(delay / 1000L)));

        return delay;
    }

    @NonNull
    private JSONObject putSignals(@NonNull JSONObject root) throws JSONException {
        // Passing the list through Signals collapses entries that share a metric key before
        // serialisation.
        final Signals s = new Signals(signals);
        root.put("signals", s.toJson());

        return root;
    }

    /*package*/ @NonNull
    InsightsConfig mergeWith(@NonNull final InsightsConfig other) {
        // Starts from a copy of this config. Anything not overwritten below keeps its current
        // value, including the key and its id when other has no key, and the key history.
        final ConfigBuilder result = new ConfigBuilder(this);

        if (encryptionKey != null && other.encryptionKey != null) {
            if (TextUtils.equals(encryptionKey.key, other.encryptionKey.key)) {
                // keys are the same. Keep the current id
                result
                        .setEncryptionKey(other.encryptionKey.toBuilder().setId(encryptionKey.id));
            } else {
                // keys differ. Add old key to key history
                result
                        .setEncryptionKey(other.encryptionKey.toBuilder().setId(UUID.randomUUID().toString()))
                        .setEncryptionKeys(new EncryptionKeys(encryptionKeys).toBuilder().add(encryptionKey.toBuilder()));
            }
        } else if (encryptionKey == null && other.encryptionKey != null) {
            // no current key. Assign a new id
            result.setEncryptionKey(other.encryptionKey.toBuilder().setId(UUID.randomUUID().toString()));
        }

        // Every remaining field comes from other. Signals are merged, so stored metrics keep their
        // other settings but take other's state and interval. expired and numFailures are cleared,
        // so build() sets the expiry to now + ttl and the count to 0; if the resulting key is
        // null, the expiry becomes now instead.
        return result
                .setEndpointUrl(other.endpointUrl)
                .setSendInterval(other.sendInterval)
                .setSendLimitBytes(other.sendLimitBytes)
                .setSignals(new Signals(signals).withMetrics(other.signals).toBuilder())
                .setCollectionState(other.collectionState)
                .setTtl(other.ttl)
                .setCollectedSignalsTtl(other.collectedSignalsTtl)
                .setExpired(null)
                .setNumFailures((Integer) null)
                .build();
    }

    /*package*/ void save(@NonNull SharedPreferences.Editor editor, @NonNull String prefix) {
        // encryption key
        if (encryptionKey != null) {
            encryptionKey.save(editor, prefix + "." + "encryptionKey");
        } else {
            // Removing the stored entry stops an earlier key from being read back on the next
            // load.
            CacheEntry.removeEntry(editor, prefix + "." + "encryptionKey");
        }
        // endpoint url
        editor.putString(prefix + "." + "endpointUrl", endpointUrl);
        // send interval
        editor.putLong(prefix + "." + "sendInterval", sendInterval);
        // send limit bytes
        editor.putLong(prefix + "." + "sendLimitBytes", sendLimitBytes);
        // ttl
        editor.putLong(prefix + "." + "ttl", ttl);
        // collected Signals ttl
        editor.putLong(prefix + "." + "collectedSignalsTtl", collectedSignalsTtl);
        // collection state
        editor.putString(prefix + "." + "collectionState", collectionState.name());
        // signals
        new Signals(signals).save(editor, prefix + "." + "signals");
        // encryption keys
        new EncryptionKeys(encryptionKeys).save(editor, prefix + "." + "encryptionKeys");
        // expiry timestamp
        editor.putLong(prefix + "." + "expired", expired);
        // failure count
        editor.putInt(prefix + "." + "numFailures", numFailures);
    }

    /*package*/ boolean build() {
        // True only when the config has not expired, no failures are recorded and collection is
        // ENABLED. getNextDelay uses it to decide whether data gathering is pending.
        return !isExpired() && numFailures == 0 && collectionState == CollectionState.ENABLED;
    }

    /*package*/ boolean needsRotation() {
        // Rotation is due when numFailures <= 0, a key exists, and that key has expired or its
        // sample size has reached sendLimitBytes. For example, 1,000,000 sample bytes against the
        // default limit of 1,000,000 is enough.
        return numFailures <= 0
                && encryptionKey != null
                && (encryptionKey.isExpired() || encryptionKey.signalSampleBytes >= sendLimitBytes);
    }

    /*package*/ boolean isUploadable() {
        // Needs a non-empty endpoint, no recorded failures and at least one key in the history;
        // the current key alone does not count.
        return !TextUtils.isEmpty(endpointUrl) && numFailures == 0 && !encryptionKeys.isEmpty();
    }

    /*package*/ boolean isExpired() {
        // Equality counts as expired, so a config whose expiry build() set to the current time is
        // expired at once.
        return expired <= System.currentTimeMillis();
    }

    @VisibleForTesting
    long getExpiryDelay() {
        // Clamped at 0, so a past expiry gives an immediate delay rather than a negative one. For
        // example, an expiry 5,000 ms ago gives 0, and one due in 60,000 ms gives 60,000.
        return Math.max(0, expired - System.currentTimeMillis());
    }

    @VisibleForTesting
    long getNextDelay() {
        // Long.MAX_VALUE means nothing is pending, and each check below can only lower it.
        long next = Long.MAX_VALUE;

        // next configuration update
        next = Math.min(next, logDelay(getExpiryDelay(), "Insights | configuration update delay: "));

        // data gathering and key rotation, only when an encryption key exists
        if (encryptionKey != null) {
            // Gathering counts only while build() allows collection. Its delay is the soonest
            // still-running metric interval.
            if (build()) {
                next = Math.min(next,
                        logDelay(new Signals(signals).getCollectionDelay(), "Insights | data gathering delay: "));
            }

            // The rotation wait is the current key's remaining lifetime.
            if (needsRotation()) {
                next = Math.min(next,
                        logDelay(encryptionKey.timeUntilExpired(), "Insights | signals rotation delay: "));
            }
        }

        // next upload
        if (isUploadable()) {
            // Upload timing follows the earliest-expiring key in the history. For example, an
            // expiry delay of 60,000, a gathering delay of 30,000 and an upload delay of 45,000
            // give 30,000.
            next = Math.min(next,
                    logDelay(new EncryptionKeys(encryptionKeys).getEarliestExpiry(), "Insights | data upload delay: "));
        }

        // Never above getExpiryDelay(), because the configuration update delay is always part of
        // the minimum.
        return next;
    }

    @Nullable
    /*package*/ RequestBody toHttpRequest() {
        try {
            // The body carries only the signals array, since toJson writes nothing else.
            return new HttpBody(toJson().toString(), "application/json");
        } catch (UnsupportedEncodingException e) {
        } catch (JSONException e) {
        }

        // can't serialize configuration
        return null;
    }

    @NonNull
    /*package*/ JSONObject toJson() throws JSONException {
        return putSignals(new JSONObject());
    }

    @NonNull
    /*package*/ ConfigBuilder toBuilder() {
        return new ConfigBuilder(this);
    }

    /**
     * Read-only wrapper over a key set. It finds the earliest key expiry and writes the set to
     * preferences as a count plus numbered entries.
     */
    static class EncryptionKeys {

        @NonNull
        final Set<CacheEntry> keys;

        EncryptionKeys(@NonNull Set<CacheEntry> keys) {
            this.keys = Collections.unmodifiableSet(keys);
        }

        /*package*/ long getEarliestExpiry() {
            // An empty set gives Long.MAX_VALUE, which leaves the caller's minimum unchanged.
            long next = Long.MAX_VALUE;

            for (CacheEntry ce : keys) {
                next = Math.min(next, ce.timeUntilExpired());
            }

            return next;
        }

        /*package*/ void save(@NonNull SharedPreferences.Editor editor, @NonNull String prefix) {
            // The count goes under the bare prefix and the entries under prefix.0, prefix.1 and so
            // on. Set iteration order sets the numbering, and loading reads every index into a
            // set, so order does not matter.
            editor.putInt(prefix, keys.size());

            int i = 0;
            for (CacheEntry ce : keys) {
                ce.save(editor, prefix + "." + i);
                ++i;
            }
        }

        @NonNull
        /*package*/ EncryptionKeysBuilder toBuilder() {
            return new EncryptionKeysBuilder(keys);
        }

        static class EncryptionKeysBuilder {

            /**
             * Null means no keys were given, and build() then returns an empty set.
             */
            @Nullable
            private Set<CacheEntry.CacheEntryBuilder> keys;

            EncryptionKeysBuilder() {
            }

            EncryptionKeysBuilder(@NonNull SharedPreferences sp, @NonNull String prefix) {
                // A missing count reads as 0, which gives an empty set rather than null.
                final int keySetSize = sp.getInt(prefix, 0);

                keys = new HashSet<>(keySetSize);
                for (int i = 0; i < keySetSize; i++) {
                    keys.add(new CacheEntry.CacheEntryBuilder(sp, prefix + "." + i));
                }
            }

            EncryptionKeysBuilder(@NonNull Set<CacheEntry> keys) {
                this.keys = new HashSet<>(keys.size());

                for (CacheEntry ce : keys) {
                    this.keys.add(ce.toBuilder());
                }
            }

            @NonNull
            /*package*/ EncryptionKeysBuilder add(@NonNull CacheEntry.CacheEntryBuilder encryptionKey) {
                // Created lazily for builders made with the no-argument constructor.
                if (keys == null) {
                    keys = new HashSet<>(1);
                }

                keys.add(encryptionKey);

                return this;
            }

            @NonNull
            /*package*/ EncryptionKeys build() {
                if (keys == null) {
                    return new EncryptionKeys(Collections.<CacheEntry>emptySet());
                }

                // Keyed by id, so builders that produce the same id leave only one entry. Builders
                // whose build() returns null are dropped.
                final Map<String, CacheEntry> map = new HashMap<>(keys.size());

                for (CacheEntry.CacheEntryBuilder b : keys) {
                    final CacheEntry ce = b.build();
                    if (ce != null) {
                        map.put(ce.id, ce);
                    }
                }

                return new EncryptionKeys(new HashSet<>(map.values()));
            }
        }
    }

    /**
     * Metrics keyed by their key. When two share a key, the later one in the input replaces the
     * earlier; for example, [a(1), a(2)] keeps a(2).
     */
    private static class Signals {

        @NonNull
        final Map<String, Metric> metrics;

        Signals(@NonNull Collection<Metric> metrics) {
            final Map<String, Metric> map = new HashMap<>();

            for (Metric m : metrics) {
                map.put(m.key, m);
            }

            this.metrics = Collections.unmodifiableMap(map);
        }

        @NonNull
        private JSONArray fillArray(@NonNull JSONArray root) throws JSONException {
            // Array order follows HashMap iteration, not the order of the original list.
            for (Metric metric : metrics.values()) {
                root.put(metric.toJson());
            }

            return root;
        }

        /*package*/ long getCollectionDelay() {
            // Only enabled metrics whose interval is set and still running count. Elapsed
            // intervals are skipped, and an empty map gives Long.MAX_VALUE.
            long next = Long.MAX_VALUE;

            for (Metric metric : metrics.values()) {
                if (metric.isEnabled() && metric.interval != null && !metric.interval.isElapsed()) {
                    next = Math.min(next, metric.interval.remaining());
                }
            }

            return next;
        }

        /*package*/ @NonNull
        Signals withMetrics(@NonNull final List<Metric> received) {
            // The result holds exactly the received keys. A known key keeps the stored metric but
            // takes the received state and interval, and is dropped if that build returns null. An
            // unknown key is taken as received. Stored keys missing from received are dropped; for
            // example, stored {a, b} and received {a', c} give {a with a' state and interval, c}.
            final Map<String, Metric> map = new HashMap<>();

            for (Metric m : received) {
                if (metrics.containsKey(m.key)) {
                    final Metric filtered = metrics.get(m.key).builder()
                            .setState(m.state)
                            .setInterval(m.interval)
                            .build();
                    if (filtered != null) {
                        map.put(m.key, filtered);
                    }
                } else {
                    map.put(m.key, m);
                }
            }

            return new Signals(map.values());
        }

        /*package*/ void save(@NonNull SharedPreferences.Editor editor, @NonNull String prefix) {
            // The count goes under the bare prefix and the metrics under prefix.0, prefix.1 and so
            // on, in map iteration order.
            editor.putInt(prefix, metrics.size());
            if (!metrics.isEmpty()) {

                final List<Metric> list = new ArrayList<>(metrics.values());
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).saveTo(editor, prefix + "." + i);
                }
            }
        }

        @NonNull
        /*package*/ SignalsBuilder toBuilder() {
            return new SignalsBuilder(metrics.values());
        }

        @NonNull
        /*package*/ JSONArray toJson() throws JSONException {
            return fillArray(new JSONArray());
        }

        /**
         * Collects metric builders from preferences, existing metrics or a JSON array. A null
         * builder list means none were given.
         */
        static class SignalsBuilder {

            @Nullable
            private List<Metric.Builder> builders;

            SignalsBuilder() {
            }

            SignalsBuilder(@NonNull SharedPreferences sp, @NonNull String prefix) {
                // A missing count reads as 0 and gives an empty builder list.
                final int size = sp.getInt(prefix, 0);

                builders = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    builders.add(new Metric.Builder(sp, prefix + "." + i));
                }
            }

            SignalsBuilder(@NonNull Collection<Metric> metrics) {
                this.builders = new ArrayList<>(metrics.size());

                for (Metric m : metrics) {
                    builders.add(m.builder());
                }
            }

            SignalsBuilder(@NonNull JSONArray metrics) {
                // An empty array leaves builders null, and entries that are not JSON objects are
                // skipped.
                if (metrics.length() > 0) {
                    builders = new ArrayList<>(metrics.length());

                    JSONObject sig;
                    for (int i = 0; i < metrics.length(); i++) {
                        sig = metrics.optJSONObject(i);

                        if (sig != null) {
                            builders.add(new Metric.Builder(sig));
                        }
                    }
                }
            }

            @NonNull
            /*package*/ List<Metric> build() {
                if (builders != null) {
                    final List<Metric> r = new ArrayList<>(builders.size());
                    Metric m;

                    for (Metric.Builder b : builders) {
                        // Metrics whose builder returns null are left out, so the result can be
                        // shorter than the number of builders.
                        m = b.build();
                        if (m != null) {
                            r.add(m);
                        }
                    }

                    return r;

                }

                return Collections.emptyList();
            }
        }
    }

    @VisibleForTesting
    enum CollectionState {
        ENABLED, DISABLED;

        @Nullable
        /*package*/ static CollectionState parse(@Nullable String state) {
            // Names match case-insensitively, so "enabled" gives ENABLED. Null, empty or unknown
            // text gives null, which ConfigBuilder.build() turns into DISABLED.
            if (!TextUtils.isEmpty(state)) {
                for (CollectionState cs : values()) {
                    if (cs.name().equalsIgnoreCase(state)) {
                        return cs;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Boxed, nullable fields mean "not given", so build() can tell a missing value from zero and
     * fill in defaults.
     */
    static class ConfigBuilder {

        @Nullable
        private String endpointUrl;

        @Nullable
        private Long ttl;

        @Nullable
        private Long collectedSignalsTtl;

        @Nullable
        private Long sendInterval;

        @Nullable
        private Long sendLimitBytes;

        @Nullable
        private CollectionState collectionState;

        @Nullable
        private CacheEntry.CacheEntryBuilder encryptionKey;

        @Nullable
        private Signals.SignalsBuilder signals;

        @Nullable
        private EncryptionKeys.EncryptionKeysBuilder encryptionKeys;

        @Nullable
        private Long expired;

        @Nullable
        private Integer numFailures;

        ConfigBuilder(@NonNull SharedPreferences sp, @NonNull String prefix) {
            // A key builder is always created here, even with nothing stored. Whether a key
            // results is decided only when build() builds it.
            this.encryptionKey = new CacheEntry.CacheEntryBuilder(sp, prefix + "." + "encryptionKey");
            this.endpointUrl = sp.getString(prefix + "." + "endpointUrl", null);

            // The contains() checks keep absent values null, so build() applies its defaults
            // instead of the 0 fallback.
            if (sp.contains(prefix + "." + "sendInterval")) {
                this.sendInterval = sp.getLong(prefix + "." + "sendInterval", 0);
            }

            if (sp.contains(prefix + "." + "sendLimitBytes")) {
                this.sendLimitBytes = sp.getLong(prefix + "." + "sendLimitBytes", 0);
            }

            if (sp.contains(prefix + "." + "ttl")) {
                this.ttl = sp.getLong(prefix + "." + "ttl", 0);
            }

            if (sp.contains(prefix + "." + "collectedSignalsTtl")) {
                this.collectedSignalsTtl = sp.getLong(prefix + "." + "collectedSignalsTtl", 0);
            }

            // Missing or unrecognised state text becomes null here and DISABLED in build().
            this.collectionState = CollectionState.parse(
                    sp.getString(prefix + "." + "collectionState", null)
            );
            this.signals = new Signals.SignalsBuilder(sp, prefix + "." + "signals");

            // Without a stored count the history stays null, and build() gives an empty set.
            if (sp.contains(prefix + "." + "encryptionKeys")) {
                this.encryptionKeys = new EncryptionKeys.EncryptionKeysBuilder(sp, prefix + "." + "encryptionKeys");
            }

            if (sp.contains(prefix + "." + "expired")) {
                this.expired = sp.getLong(prefix + "." + "expired", 0);
            }

            if (sp.contains(prefix + "." + "numFailures")) {
                this.numFailures = sp.getInt(prefix + "." + "numFailures", 0);
            }
        }

        private ConfigBuilder(@NonNull InsightsConfig config) {
            // Copies every field, including expired and numFailures, so a config rebuilt through
            // toBuilder() keeps its timer and failure count unless a setter changes them.
            this.encryptionKey = config.encryptionKey == null ? null : config.encryptionKey.toBuilder();
            this.endpointUrl = config.endpointUrl;
            this.sendInterval = config.sendInterval;
            this.sendLimitBytes = config.sendLimitBytes;
            this.ttl = config.ttl;
            this.collectedSignalsTtl = config.collectedSignalsTtl;
            this.collectionState = config.collectionState;
            this.signals = new Signals.SignalsBuilder(config.signals);
            this.encryptionKeys = new EncryptionKeys(config.encryptionKeys).toBuilder();
            this.expired = config.expired;
            this.numFailures = config.numFailures;
        }

        /**
         * Reads only what a JSON config can carry. Key history, expired and numFailures stay null
         * and take build() defaults.
         */
        ConfigBuilder(@NonNull JSONObject root) {
            // Only the key text comes from JSON; mergeWith assigns the id afterwards.
            this.encryptionKey = new CacheEntry.CacheEntryBuilder()
                    .setKey(root.optString("encryptionKey", null));
            this.endpointUrl = root.optString("endpointUrl", null);

            // -1 marks "not present", so an explicit -1 in the JSON is also treated as absent.
            // Other out-of-range values reach build() and are replaced there.
            if (root.optLong("sendInterval", -1) != -1) {
                this.sendInterval = root.optLong("sendInterval");
            }

            if (root.optLong("sendLimitBytes", -1) != -1) {
                this.sendLimitBytes = root.optLong("sendLimitBytes");
            }

            if (root.optLong("ttl", -1) != -1) {
                this.ttl = root.optLong("ttl");
            }

            if (root.optLong("collectedSignalsTtl", -1) != -1) {
                this.collectedSignalsTtl = root.optLong("collectedSignalsTtl");
            }

            this.collectionState = CollectionState.parse(root.optString("collectionState", null));
            final JSONArray signals = root.optJSONArray("signals");
            // Without a signals array the builder stays null, and build() gives an empty list.
            if (signals != null) {
                this.signals = new Signals.SignalsBuilder(signals);
            }
        }

        @NonNull
        /*package*/ ConfigBuilder setEncryptionKey(@Nullable CacheEntry.CacheEntryBuilder encryptionKey) {
            this.encryptionKey = encryptionKey;

            return this;
        }

        @NonNull
        /*package*/ ConfigBuilder setSignals(@Nullable Signals.SignalsBuilder signals) {
            this.signals = signals;

            return this;
        }

        @NonNull
        /*package*/ ConfigBuilder setEncryptionKeys(@Nullable EncryptionKeys.EncryptionKeysBuilder encryptionKeys) {
            this.encryptionKeys = encryptionKeys;

            return this;
        }

        @NonNull
        /*package*/ ConfigBuilder setCollectionState(@Nullable CollectionState collectionState) {
            this.collectionState = collectionState;

            return this;
        }

        @NonNull
        /*package*/ ConfigBuilder applyEncryptionKey(@NonNull Insights.Updater<CacheEntry.CacheEntryBuilder> updater) {
            // An empty key builder is created first, so the updater always gets a non-null
            // builder. The updater's return value replaces it.
            if (encryptionKey == null) {
                encryptionKey = new CacheEntry.CacheEntryBuilder();
            }

            encryptionKey = updater.apply(encryptionKey);

            return this;
        }

        @NonNull
        /*package*/ ConfigBuilder setNumFailures(@Nullable Integer numFailures) {
            this.numFailures = numFailures;

            return this;
        }

        @NonNull
        /*package*/ ConfigBuilder setSignalList(@NonNull List<Metric> list) {
            // Going through Signals collapses metrics that share a key.
            this.signals = new Signals(list).toBuilder();

            return this;
        }

        @NonNull
        /*package*/ ConfigBuilder setSendInterval(@Nullable Long sendInterval) {
            this.sendInterval = sendInterval;

            return this;
        }

        @NonNull
        /*package*/ ConfigBuilder setKeySet(@NonNull Set<CacheEntry> keys) {
            this.encryptionKeys = new EncryptionKeys(keys).toBuilder();

            return this;
        }

        @NonNull
        /*package*/ ConfigBuilder setEndpointUrl(@Nullable String endpointUrl) {
            this.endpointUrl = endpointUrl;

            return this;
        }

        @NonNull
        /*package*/ ConfigBuilder setSendLimitBytes(@Nullable Long sendLimitBytes) {
            this.sendLimitBytes = sendLimitBytes;

            return this;
        }

        @NonNull
        /*package*/ ConfigBuilder setTtl(@Nullable Long ttl) {
            this.ttl = ttl;

            return this;
        }

        @NonNull
        /*package*/ ConfigBuilder setCollectedSignalsTtl(@Nullable Long collectedSignalsTtl) {
            this.collectedSignalsTtl = collectedSignalsTtl;

            return this;
        }

        @NonNull
        /*package*/ ConfigBuilder setExpired(@Nullable Long expired) {
            this.expired = expired;

            return this;
        }

        @NonNull
        /*package*/ InsightsConfig build() {
            // Defaults are written back into the builder's own fields, so a later build() on the
            // same builder sees them as given.
            if (sendInterval == null || sendInterval < 0) {
                sendInterval = 0L;
            }

            // send interval is the signal sample ttl
            if (encryptionKey != null) {
                // Must come after the sendInterval default, so the key's ttl is never negative;
                // for example, a sendInterval of -5 becomes 0 and so does the key's ttl.
                encryptionKey.setTtl(sendInterval);
            }

            if (sendLimitBytes == null || sendLimitBytes < 0) {
                // Missing or negative values become 1000 * 1000L = 1,000,000 bytes, while zero is
                // kept.
                sendLimitBytes = 1000 * 1000L;
            }

            if (ttl == null || ttl <= 0) {
                // Zero or negative values become one day, which is 86,400,000 ms.
                ttl = TimeUnit.DAYS.toMillis(1);
            }

            if (collectedSignalsTtl == null || collectedSignalsTtl <= 0) {
                // Zero or negative values become 120,960,000.
                collectedSignalsTtl = 120960000L;
            }

            if (collectionState == null) {
                collectionState = CollectionState.DISABLED;
            }

            if (signals == null) {
                signals = new Signals.SignalsBuilder();
            }

            if (encryptionKeys == null) {
                encryptionKeys = new EncryptionKeys.EncryptionKeysBuilder();
            }

            if (expired == null) {
                // Runs after the ttl default, so with neither an expiry nor a ttl given, the
                // config expires 86,400,000 ms from now.
                expired = System.currentTimeMillis() + ttl;
            }

            if (numFailures == null) {
                numFailures = 0;
            }

            final CacheEntry key = encryptionKey == null ? null : encryptionKey.build();
            // A missing key with no recorded failures overrides any stored or computed expiry with
            // the current time, so isExpired() is true at once and getExpiryDelay() is 0. With
            // failures recorded, the expiry is left as it is.
            if (key == null && numFailures == 0) {
                // invalidate timeout
                expired = System.currentTimeMillis();
            }

            // The key history passes through EncryptionKeysBuilder.build(), which drops duplicate
            // ids and entries whose build returns null.
            return new InsightsConfig(
                    key,
                    encryptionKeys.build().keys,
                    endpointUrl,
                    sendInterval,
                    sendLimitBytes,
                    signals.build(),
                    collectionState,
                    ttl,
                    collectedSignalsTtl,
                    expired,
                    numFailures);
        }
    }
}
