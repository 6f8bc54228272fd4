/*
 * Holds a validated pair of mobile country code and mobile network code. The constructor throws
 * IllegalArgumentException on bad input, so every instance has a three-digit MCC and a two- or
 * three-digit MNC.
 */
package com.belbelix.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class CarrierId {

    @NonNull
    public final String mcc; // mobile country code.
    @NonNull
    public final String mnc; // mobile network code.

    public CarrierId(@Nullable String mcc, @Nullable String mnc) throws IllegalArgumentException {
        //noinspection SpellCheckingInspection
        if (mcc == null || !isDigitsOnly(mcc) || mcc.length() != 3) {
            throw new IllegalArgumentException("MCC must be digits only and have 3 chars length.");
        }
        //noinspection SpellCheckingInspection
        if (mnc == null || !isDigitsOnly(mnc) || mnc.length() > 3 || mnc.length() < 2) {
            throw new IllegalArgumentException("MNC must be digits only and have from 2 to 3 chars length.");
        }
        this.mcc = mcc;
        this.mnc = mnc;
    }

    private static boolean isDigitsOnly(@NonNull CharSequence str) {
        for (int i = 0, len = str.length(); i < len; i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
