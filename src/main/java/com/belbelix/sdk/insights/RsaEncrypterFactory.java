/*
 * Creates an RsaEncrypter for a key string, passing on its IOException when the key cannot be
 * used.
 */
package com.belbelix.sdk.insights;

import android.support.annotation.NonNull;

import java.io.IOException;

class RsaEncrypterFactory implements EncryptorFactory {

    @Override
    @NonNull
    public Encryptor createEncryptor(@NonNull String key) throws IOException {
        return new RsaEncrypter(key);
    }
}
