package com.obsadex.request;

/** Answer handler of CleverKeywordRequest's post: gets the server's JSON answer or the failure. */
public abstract class RequestCallback extends JsonObjectResponseHandler {
}
