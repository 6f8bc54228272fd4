package com.mobvista.msdk.base.common.net;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Stand-in for the MobVista SDK's response handler: CommonAsyncHttpRequest hands it the answer's
 * headers and body on its worker thread (processResponse), then the result on the main thread.
 */
public abstract class CommonBaseResponseHandler<T> {

    public abstract T parseEntity(Header[] headers, HttpEntity httpEntity) throws Exception;

    public Object processResponse(Header[] headers, HttpEntity httpEntity) throws Exception {
        return parseEntity(headers, httpEntity);
    }

    protected String getEntityString(HttpEntity entity) throws IOException, ParseException {
        return EntityUtils.toString(entity, "UTF-8");
    }

    /** The parsed answer of a successful request. */
    public abstract void onSuccess(T result);

    /** The request failed or its answer could not be parsed. */
    public abstract void onFailed(String message);
}
