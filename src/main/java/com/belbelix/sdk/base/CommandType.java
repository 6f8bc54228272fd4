/*
 * Lists the mediation command kinds; parse matches names case-insensitively and returns null for
 * null or unmatched input.
 */
package com.belbelix.sdk.base;

import android.support.annotation.Nullable;

public enum CommandType {

    GET_CLIENT_AD,
    GET_SERVER_AD,
    SHOW_AD,
    UNKNOWN;

    @Nullable
    public static CommandType parse(@Nullable String type) {
        for (CommandType t : values()) {
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }
        return null;
    }
}
