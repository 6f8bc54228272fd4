package com.mobvista.msdk.base.common.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MobVista SDK's request parameters: name/value pairs in the order added (a name
 * added twice is sent twice), written as a form-encoded string.
 */
public class CommonRequestParams {
    private final List<String[]> params = new ArrayList<>();

    public void add(String name, String value) {
        params.add(new String[]{name, value == null ? "" : value});
    }

    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] p : params) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
