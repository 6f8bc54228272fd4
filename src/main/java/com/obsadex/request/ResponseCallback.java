package com.obsadex.request;

import org.json.JSONObject;

/** Answer handler of CleverAdRequest: hands the answer's "pnlist" on as a PnList. */
public abstract class ResponseCallback extends JsonObjectResponseHandler {

    @Override
    public void onSuccess(JSONObject result) {
        onPnList(PnListResult.parse(result).getPnList());
    }

    public abstract void onPnList(PnList pnList);
}
