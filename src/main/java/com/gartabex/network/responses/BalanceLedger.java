/*
 * One ledger entry parsed by Gson and exposed read-only through getters; only createdDate is
 * renamed, from the key "created". Absent keys keep Java defaults: null strings, and 0 for amount
 * and createdDate.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public final class BalanceLedger {

    private String action;
    private double amount;

    @SerializedName("created")
    private long createdDate;

    private String type;
    private String vendor;

    public String getAction() {
        return action;
    }

    public double getAmount() {
        return amount;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public String getType() {
        return type;
    }

    public String getVendor() {
        return vendor;
    }

    @Override
    public String toString() {
        // Strings are quoted, so a null one prints as 'null'.
        return "BalanceLedger{" +
                "amount=" + amount +
                ", action='" + action + '\'' +
                ", type='" + type + '\'' +
                ", vendor='" + vendor + '\'' +
                ", createdDate=" + createdDate +
                '}';
    }
}
