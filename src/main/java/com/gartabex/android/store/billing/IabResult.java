package com.gartabex.android.store.billing;

/**
 * The outcome of a billing call: the billing service's response code (0 = OK) and a message.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isFailure() {
        return response != IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
