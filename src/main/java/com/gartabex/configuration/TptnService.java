package com.gartabex.configuration;

import com.gartabex.handler.BaseResponseHandler;

/**
 * The user's phone numbers (implemented by TptnServiceImpl). Answers go to the handler as a
 * message whose what is the HTTP status and whose obj is the result.
 */
public interface TptnService {

    /**
     * A number for the logged-in user in this country; obj is the Tptn given.
     */
    void requestTptn(String countryCode, String deviceUdid, String recaptchaCode, BaseResponseHandler handler);

    /**
     * A number of this locale (one of getAvailableLocales) for the logged-in user; obj is the Tptn.
     */
    void requestTptnByLocale(String localeId, BaseResponseHandler handler);

    /**
     * The locales numbers are given in; obj is a List of TptnLocale.
     */
    void getAvailableLocales(BaseResponseHandler handler);

    /**
     * The user's number as last given, or null.
     */
    String getTptnNumber();
}
