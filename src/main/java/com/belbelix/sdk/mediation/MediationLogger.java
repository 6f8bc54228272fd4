package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.logger.Logger;

/**
 * The logger handed to mediation adapters; it writes to the SDK's {@link Logger}.
 */
public final class MediationLogger {

    @NonNull
    public static final MediationLogger LOGGER = new MediationLogger();

    private MediationLogger() {
    }

    public void error(@NonNull String message) {
        Logger.error(message);
    }

    public void error(@NonNull String message, @Nullable Throwable throwable) {
        Logger.error(message, throwable);
    }
}
