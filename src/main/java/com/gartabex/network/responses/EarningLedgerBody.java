/*
 * One page of ledger entries parsed by Gson, from "balanceLedgers" into a list of BalanceLedger,
 * plus the "nextPage" number. Absent keys leave the list null and nextPage 0.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class EarningLedgerBody {

    @SerializedName("balanceLedgers")
    private List<BalanceLedger> balanceLedger;

    @SerializedName("nextPage")
    private int nextPage;

    public List<BalanceLedger> getBalanceLedger() {
        return balanceLedger;
    }

    public int getNextPage() {
        return nextPage;
    }

    @Override
    public String toString() {
        // Prints the list through List.toString, so each entry uses BalanceLedger's own toString.
        return "EarningLedgerBody{" +
                "nextPage=" + nextPage +
                ", balanceLedger=" + balanceLedger +
                '}';
    }
}
