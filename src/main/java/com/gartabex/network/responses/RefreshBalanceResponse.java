/*
 * Response with the user's balances, parsed into UseBalancesData; UseBalances maps a
 * "userBalances" array to raw JsonObjects.
 */
package com.gartabex.network.responses;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's balances.
 */
public class RefreshBalanceResponse extends Response {

    public static class UseBalances {
        @SerializedName("userBalances")
        private List<JsonObject> userBalances;

        /**
         * Null when the JSON had no "userBalances" field.
         */
        public List<JsonObject> getUserBalances() {
            return userBalances;
        }
    }

    @Override
    public Class<?> getResponseBodyClass() {
        return UseBalancesData.class;
    }
}
