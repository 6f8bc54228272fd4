package com.gartabex.network.responses;

/**
 * The app configuration: last-seen, rate-us, VoIP and XMPP settings.
 */
public class ConfigurationResponse extends Response {

    @Override
    public Class<?> getResponseBodyClass() {
        return ConfigurationResponseData.class;
    }
}
