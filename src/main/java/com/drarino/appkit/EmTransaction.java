/*
 * Holds the transaction, advertiser, campaign and ad IDs of branded content. The values are set
 * only by the package-private constructor and read through getters.
 */
package com.drarino.appkit;

public class EmTransaction {
    private String _adID;
    private String _advertiserID;
    private String _campaignID;
    private String _transactionID;

    EmTransaction(String transactionID, String advertiserID, String campaignID, String adID) {
        this._transactionID = transactionID;
        this._advertiserID = advertiserID;
        this._campaignID = campaignID;
        this._adID = adID;
    }

    public String getAdID() {
        return _adID;
    }

    public String getAdvertiserID() {
        return _advertiserID;
    }

    public String getCampaignID() {
        return _campaignID;
    }

    public String getTransactionID() {
        return _transactionID;
    }
}
