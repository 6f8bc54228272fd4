/*
 * Subclasses the common async HTTP request and leaves addExtraParams empty, so each request
 * carries only the parameters its caller passes.
 */
package com.obsadex.request;

import android.content.Context;

import com.mobvista.msdk.base.common.net.CommonAsyncHttpRequest;
import com.mobvista.msdk.base.common.net.CommonRequestParams;

public class AdHttpRequest extends CommonAsyncHttpRequest {
    public AdHttpRequest(Context context) {
        super(context);
    }

    protected void addExtraParams(CommonRequestParams requestParams) {
    }
}
