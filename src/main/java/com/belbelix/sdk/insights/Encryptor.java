/*
 * Turns a phrase into its encrypted string form and throws IOException when it cannot.
 */
package com.belbelix.sdk.insights;

import android.support.annotation.NonNull;

import java.io.IOException;

interface Encryptor {

    @NonNull
    String encrypt(@NonNull String phrase) throws IOException;
}
