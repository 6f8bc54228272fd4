package com.belbelix.sdk.insights;

import android.support.annotation.NonNull;

import java.io.IOException;

interface EncryptorFactory {

    /**
     * @param key the key the server gave in its configuration
     */
    @NonNull
    Encryptor createEncryptor(@NonNull String key) throws IOException;
}
