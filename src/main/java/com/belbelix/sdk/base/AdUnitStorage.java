/*
 * Keeps one mutable settings object per ad unit id in a process-wide map, created on the first
 * getInstance call and never removed. Server configuration arrives through set. That call replaces
 * the positioning, pool and template data and folds TTL and cooldown values into an immutable
 * DelayConfig, rebuilt through its builder. The delay values then drive the time checks: DND
 * windows after empty or error responses, request timeouts after clicks or impressions, and ad
 * TTL. Timeouts and TTL are measured on SystemClock.uptimeMillis, which excludes deep sleep.
 */
package com.belbelix.sdk.base;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.json2view.DynamicLayoutTemplate;
import com.belbelix.sdk.mediation.ImpressionOptions;
import com.belbelix.sdk.nativead.StreamAdPositioning;
import com.belbelix.sdk.network.parsers.ConfigResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory storage for AdUnits.
 * <p>
 * This class has responsibility of managing all configuration data (DoNotDisturb timeouts, TTL,
 * dynamicLayout template, in-feed configuration) and state required for AdUnit mechanisms such
 * as:
 * <ul>
 * <li>Advance handshake token</li>
 * <li>DoNotDisturb status</li>
 * <li>Request timeout status</li>
 * <li>AdUnit TTL status</li>
 * </ul>
 */
public class AdUnitStorage {

    /**
     * Keyed by ad unit id; entries live for the whole process, since nothing in this class removes
     * them.
     */
    @NonNull
    private static final Map<String, AdUnitStorage> INSTANCES = new ConcurrentHashMap<>();

    @NonNull
    private final AdType adType;

    @Nullable
    private Expiry doNotDisturb;

    @Nullable
    private RequestTimeout timeout;

    @Nullable
    private StreamAdPositioning streamAdPositioning;

    @NonNull
    private ImpressionOptions impressionOptions;

    @Nullable
    private ExpiringToken handshake;

    @Nullable
    private DynamicLayoutTemplate dynamicLayoutTemplate;

    @Nullable
    private InFeedAdPoolSettings inFeedAdPoolSettings;

    /**
     * Replaced as a whole, never edited, each time set changes a delay value.
     */
    @NonNull
    @VisibleForTesting
    DelayConfig delay;

    /**
     * Starts from builder defaults: zero click and impression timeouts, 30000 ms for both DND
     * windows, and the ad type's own TTL.
     */
    private AdUnitStorage(@NonNull AdType adType) {
        this.adType = adType;
        this.delay = new DelayConfig.DelayConfigBuilder().build(adType);
        this.impressionOptions = new ImpressionOptions.Builder().build();
    }

    // Static interface

    @NonNull
    public static synchronized AdUnitStorage getInstance(@NonNull String adUnitId, @NonNull AdType adType) {
        // The ad type only matters when the entry is first created; later calls with a different
        // type get the existing storage unchanged. Synchronization keeps two callers from creating
        // separate instances for one id.
        AdUnitStorage instance = INSTANCES.get(adUnitId);
        if (instance == null) {
            instance = new AdUnitStorage(adType);
            INSTANCES.put(adUnitId, instance);
        }

        return instance;
    }

    /**
     * Does nothing if no storage exists yet for the id, rather than creating one.
     */
    public static void resetHandshake(@NonNull String adUnitId) {
        AdUnitStorage instance = INSTANCES.get(adUnitId);
        if (instance != null) {
            instance.resetHandshake();
        }
    }

    // Public interface

    @Nullable
    public DynamicLayoutTemplate getDynamicLayoutTemplate() {
        return dynamicLayoutTemplate;
    }

    @Nullable
    public String getHandshakeKey() {
        return handshake == null ? null : handshake.getKey();
    }

    @NonNull
    public ImpressionOptions getImpressionOptions() {
        return impressionOptions;
    }

    @Nullable
    public InFeedAdPoolSettings getInFeedAdPoolSettings() {
        return inFeedAdPoolSettings;
    }

    /**
     * Whole seconds, truncated: 2999 ms left gives 2, and no timeout gives 0.
     */
    long getRequestTimeoutRemainingSeconds() {
        return timeout == null ? 0 : timeout.getRemainingMillis() / 1000;
    }

    @Nullable
    public StreamAdPositioning getStreamAdPositioning() {
        return streamAdPositioning;
    }

    /**
     * With no token, this is false while isHandshakeExpired is true.
     */
    public boolean hasValidHandshake() {
        return handshake != null && handshake.isValid();
    }

    public boolean isDoNotDisturb() {
        return doNotDisturb != null && doNotDisturb.isValid();
    }

    public boolean isHandshakeExpired() {
        return handshake == null || handshake.isExpired();
    }

    /**
     * A timeout that was never started counts as elapsed.
     */
    boolean isRequestTimeoutElapsed() {
        return timeout == null || timeout.isExpired();
    }

    /**
     * Elapsed time is clamped at zero for a creation time in the future, and the comparison is
     * strict: with a 60000 ms TTL, 60000 ms elapsed is not yet expired but 60001 ms is.
     */
    boolean isTtlExpired(long adUnitInstanceCreationUptimeMillis) {
        final long loadElapsedMillis = Math.max(0,
                SystemClock.uptimeMillis() - adUnitInstanceCreationUptimeMillis);

        return delay.ttlMillis < loadElapsedMillis;
    }

    /**
     * Keeps the token object and only clears its key.
     */
    public void resetHandshake() {
        if (handshake != null) {
            handshake.clearKey();
        }
    }

    /**
     * Null DND, in-feed positioning and pool settings overwrite earlier values, while impression
     * options are only replaced when present. The template is rebuilt from settings.template on
     * every call.
     */
    public void set(@NonNull ConfigResponse.ResponseSettings settings) {
        this.doNotDisturb = settings.doNotDisturb;
        this.streamAdPositioning = settings.inFeed;
        this.inFeedAdPoolSettings = settings.adPoolInFeed;

        this.dynamicLayoutTemplate = new DynamicLayoutTemplate.Builder()
                .setUrl(settings.template)
                .build();

        if (settings.adPool != null) {
            this.delay = this.delay.toBuilder()
                    .setTtlMillis(settings.adPool.adUnitTtlMillis)
                    .build(this.adType);
        }

        // Applied after the adPool TTL, so the in-feed TTL wins when both are present. A null
        // adUnitTtlMillis resets TTL to the ad type default, because build fills null fields.
        if (settings.adPoolInFeed != null) {
            this.delay = this.delay.toBuilder()
                    .setTtlMillis(settings.adPoolInFeed.adUnitTtlMillis)
                    .build(this.adType);
        }

        // Each cooldown field is copied into the builder even when null, and build then
        // substitutes the default (0 for timeouts, 30000 ms for DND). A missing field therefore
        // resets its value instead of keeping the earlier one.
        if (settings.cooldown != null) {
            this.delay = this.delay.toBuilder()
                    .setClickTimeoutMillis(settings.cooldown.clickCooldown)
                    .setImpressionTimeoutMillis(settings.cooldown.impressionCooldown)
                    .setEmptyResponseDndMillis(settings.cooldown.responseEmptyCooldown)
                    .setErrorResponseDndMillis(settings.cooldown.responseErrorCooldown)
                    .build(this.adType);
        }

        if (settings.impressionOptions != null) {
            this.impressionOptions = settings.impressionOptions;
        }
    }

    /**
     * The window length comes from the current delay config: 30000 ms unless a cooldown set
     * another value.
     */
    public void setDoNotDisturbByEmptyResponse() {
        doNotDisturb = new Expiry.ExpiryBuilder().setDurationMillis(delay.emptyResponseDndMillis).build();
    }

    public void setDoNotDisturbByErrorResponse() {
        doNotDisturb = new Expiry.ExpiryBuilder().setDurationMillis(delay.errorResponseDndMillis).build();
    }

    public void setDynamicLayoutTemplate(@Nullable DynamicLayoutTemplate dynamicLayoutTemplate) {
        this.dynamicLayoutTemplate = dynamicLayoutTemplate;
    }

    public void setHandshake(@Nullable ExpiringToken token) {
        handshake = token;
    }

    /**
     * With the default click timeout of 0, RequestTimeout stores an expiry of 0, so
     * isRequestTimeoutElapsed is true at once.
     */
    void startRequestTimeoutByClick() {
        timeout = new RequestTimeout(delay.clickTimeoutMillis);
    }

    void startRequestTimeoutByImpression() {
        timeout = new RequestTimeout(delay.impressionTimeoutMillis);
    }

    // Auxiliary Classes

    static class RequestTimeout {

        private final long expiresAtUptimeMillis;

        /**
         * Zero means no wait, because an expiry of 0 is at or before any uptime. Otherwise the
         * expiry is absolute: uptime 10000 plus a 5000 ms timeout gives 15000.
         */
        RequestTimeout(long timeoutMillis) {
            final long elapsedMillis = timeoutMillis == 0
                    ? 0
                    : SystemClock.uptimeMillis() + timeoutMillis;
            this.expiresAtUptimeMillis = elapsedMillis;
        }

        boolean isExpired() {
            return expiresAtUptimeMillis <= SystemClock.uptimeMillis();
        }

        /**
         * Clamped to 0 once expired, so callers never see a negative remainder.
         */
        long getRemainingMillis() {
            return isExpired() ? 0 : expiresAtUptimeMillis - SystemClock.uptimeMillis();
        }

    }

    /**
     * Immutable snapshot of the timing values; AdUnitStorage swaps in a new one built through
     * toBuilder instead of editing fields.
     */
    static final class DelayConfig {

        @VisibleForTesting
        final long impressionTimeoutMillis;
        @VisibleForTesting
        final long clickTimeoutMillis;
        @VisibleForTesting
        final long emptyResponseDndMillis;
        @VisibleForTesting
        final long errorResponseDndMillis;
        @VisibleForTesting
        final long ttlMillis;

        private DelayConfig(long impressionTimeoutMillis, long clickTimeoutMillis,
                            long emptyResponseDndMillis, long errorResponseDndMillis,
                            long ttlMillis) {
            this.impressionTimeoutMillis = impressionTimeoutMillis;
            this.clickTimeoutMillis = clickTimeoutMillis;
            this.emptyResponseDndMillis = emptyResponseDndMillis;
            this.errorResponseDndMillis = errorResponseDndMillis;
            this.ttlMillis = ttlMillis;
        }

        @NonNull
        DelayConfigBuilder toBuilder() {
            return new DelayConfigBuilder(this);
        }

        /**
         * Boxed fields tell unset (null) apart from an explicit 0, and build fills only the unset
         * ones.
         */
        public static class DelayConfigBuilder {

            @Nullable
            private Long emptyResponseDndMillis;
            @Nullable
            private Long errorResponseDndMillis;
            @Nullable
            private Long impressionTimeoutMillis;
            @Nullable
            private Long clickTimeoutMillis;
            @Nullable
            private Long ttlMillis;


            public DelayConfigBuilder() {
            }

            /**
             * Copies every field, so the builder keeps the existing values unless a setter
             * overrides them, including with null.
             */
            public DelayConfigBuilder(@NonNull DelayConfig delayConfig) {
                this.impressionTimeoutMillis = delayConfig.impressionTimeoutMillis;
                this.clickTimeoutMillis = delayConfig.clickTimeoutMillis;
                this.emptyResponseDndMillis = delayConfig.emptyResponseDndMillis;
                this.errorResponseDndMillis = delayConfig.errorResponseDndMillis;
                this.ttlMillis = delayConfig.ttlMillis;
            }

            @NonNull
            public DelayConfigBuilder setImpressionTimeoutMillis(@Nullable Long impressionTimeoutMillis) {
                this.impressionTimeoutMillis = impressionTimeoutMillis;
                return this;
            }

            /**
             * Fills nulls in place, so the builder holds the defaults afterwards; the ad type is
             * consulted only when TTL is unset.
             */
            @NonNull
            public DelayConfig build(@NonNull AdType adType) {
                if (impressionTimeoutMillis == null) {
                    impressionTimeoutMillis = 0L;
                }

                if (clickTimeoutMillis == null) {
                    clickTimeoutMillis = 0L;
                }

                if (emptyResponseDndMillis == null) {
                    emptyResponseDndMillis = 30000L;
                }

                if (errorResponseDndMillis == null) {
                    errorResponseDndMillis = 30000L;
                }

                if (ttlMillis == null) {
                    ttlMillis = adType.ttlMillis();
                }

                return new DelayConfig(impressionTimeoutMillis, clickTimeoutMillis,
                        emptyResponseDndMillis, errorResponseDndMillis,
                        ttlMillis);
            }

            @NonNull
            public DelayConfigBuilder setClickTimeoutMillis(@Nullable Long clickTimeoutMillis) {
                this.clickTimeoutMillis = clickTimeoutMillis;
                return this;
            }

            @NonNull
            public DelayConfigBuilder setErrorResponseDndMillis(@Nullable Long errorResponseDndMillis) {
                this.errorResponseDndMillis = errorResponseDndMillis;
                return this;
            }

            @NonNull
            public DelayConfigBuilder setEmptyResponseDndMillis(@Nullable Long emptyResponseDndMillis) {
                this.emptyResponseDndMillis = emptyResponseDndMillis;
                return this;
            }

            /**
             * Package-private, unlike the other setters; AdUnitStorage uses it to apply the pool
             * TTLs.
             */
            @NonNull
            DelayConfigBuilder setTtlMillis(@Nullable Long ttlMillis) {
                this.ttlMillis = ttlMillis;
                return this;
            }
        }
    }
}
