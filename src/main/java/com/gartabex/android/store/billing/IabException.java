package com.gartabex.android.store.billing;

/**
 * A billing call that failed; the message holds its IabResult.
 */
public class IabException extends Exception {

    public IabException(IabResult result) {
        super(result.toString());
    }
}
