/*
 * Turns an HTTP response body into a JSONObject. processResponse calls parseEntity, which calls
 * getEntityJSONObject. That method reads the body as text, decodes it with StringDecoder.decode
 * and parses it. An empty body, a one-character body or any failure gives null, so callers must
 * handle a null result.
 */
package com.obsadex.request;

import android.text.TextUtils;

import com.obsadex.net.StringDecoder;
import com.mobvista.msdk.base.common.net.CommonBaseResponseHandler;
import com.mobvista.msdk.base.utils.CommonLogUtil;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonObjectResponseHandler extends CommonBaseResponseHandler<JSONObject> {
	public JSONObject parseEntity(Header[] headers, HttpEntity httpEntity) throws Exception {
		try {
			return this.getEntityJSONObject(httpEntity);
		} catch (JSONException e) {
			CommonLogUtil.w("JSONObjectResponseHandler", e);
			return null;
		}
	}

	protected JSONObject getEntityJSONObject(HttpEntity entity) throws ParseException, JSONException, IOException {
		String response = "";
		String decryptValue = "";

		try {
			response = this.getEntityString(entity);
			if(TextUtils.isEmpty(response)) {
				return null;
			} else if(response.length() <= 1) {
				return null;
			} else {
				// decryptValue keeps the decoded text so the error log shows it; if decoding
				// itself throws, the log shows "".
				decryptValue = response = StringDecoder.decode(response);
				return new JSONObject(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			CommonLogUtil.e("JSONObjectResponseHandler", "wrong json  : " + decryptValue);
		} catch (Throwable e) {
			e.printStackTrace();
			CommonLogUtil.e("JSONObjectResponseHandler", "wrong json : " + decryptValue);
		}

		return null;
	}

	public Object processResponse(Header[] headers, HttpEntity httpEntity) throws Exception {
		return this.parseEntity(headers, httpEntity);
	}
}
