/*
 * Gson model unwrapping the JSON "_embedded" object into RefreshBalanceResponse.UseBalances,
 * exposed as userData.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class UseBalancesData {
    @SerializedName("_embedded")
    private RefreshBalanceResponse.UseBalances userData;

    public RefreshBalanceResponse.UseBalances getUserData() {
        return userData;
    }
}
