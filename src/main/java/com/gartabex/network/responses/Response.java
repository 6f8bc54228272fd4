/*
 * Base of every API answer: a mutable holder passed into a send, filled through its setters and
 * read afterwards. Subclasses supply only the class that the JSON body is parsed into.
 */
package com.gartabex.network.responses;

/**
 * What a call to the API gave back: status, server time, headers and the body parsed into
 * getResponseBodyClass() (or the raw text for plain-text answers).
 */
public abstract class Response {

    /**
     * 0 until a request fills it, as for any unset int.
     */
    private int responseCode;

    private String responseMessage;

    private long serverTimeStamp;

    private String rawResponseBody;

    /**
     * Null until filled; callers cast it to the class from getResponseBodyClass, as
     * LifeLineServiceImpl does.
     */
    private Object responseBody;

    private String headerLocation;

    private String headerETag;

    /**
     * The class the JSON body is parsed into.
     */
    public abstract Class<?> getResponseBodyClass();

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * A reused response keeps its old values until they are overwritten; NetworkServiceImpl.send's
     * retry fills the same object twice.
     */
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public long getServerTimeStamp() {
        return serverTimeStamp;
    }

    public void setServerTimeStamp(long serverTimeStamp) {
        this.serverTimeStamp = serverTimeStamp;
    }

    public String getRawResponseBody() {
        return rawResponseBody;
    }

    public void setRawResponseBody(String rawResponseBody) {
        this.rawResponseBody = rawResponseBody;
    }

    public Object getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(Object responseBody) {
        this.responseBody = responseBody;
    }

    public String getHeaderLocation() {
        return headerLocation;
    }

    public void setHeaderLocation(String headerLocation) {
        this.headerLocation = headerLocation;
    }

    public String getHeaderETag() {
        return headerETag;
    }

    public void setHeaderETag(String headerETag) {
        this.headerETag = headerETag;
    }
}
