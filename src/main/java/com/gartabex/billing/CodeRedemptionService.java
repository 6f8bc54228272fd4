package com.gartabex.billing;

import com.gartabex.handler.BaseResponseHandler;

/**
 * Redeems codes and activates SIM cards (implemented by CodeRedemptionServiceImpl).
 */
public interface CodeRedemptionService {

    /** The code type that activates the SIM card. */
    int TYPE_SIM_ACTIVATION = 1;

    /**
     * Redeems the code; the handler's message has the HTTP status as what (-1 for a type this
     * device can't redeem) and the RedeemCodeSuccessInformation as obj.
     */
    void redeemCode(int type, String code, BaseResponseHandler handler);
}
