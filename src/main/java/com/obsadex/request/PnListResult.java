/*
 * Reads a package-name list from a response JSON. The "pnlist" value is parsed as a JSON array.
 * Each non-empty element is parsed as an object, and its "p" goes into the list. parse never
 * returns null.
 */
package com.obsadex.request;

import android.text.TextUtils;

import com.mobvista.msdk.MobVistaConstans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PnListResult {

    public PnList pnList;

    public static PnListResult parse(JSONObject backjson) {
        PnListResult plr = new PnListResult();

        try {
            // A null response leaves pnList null; a missing or empty "pnlist" gives a PnList with
            // no list set.
            if(backjson != null) {
                PnList pnList = new PnList();
                if(backjson != null) {
                    // optString returns the text of the value, so either an array or a string
                    // holding array JSON parses below.
                    String pnlist = backjson.optString("pnlist");
                    if(!TextUtils.isEmpty(pnlist)) {
                        pnList = new PnList();
                        JSONArray array = new JSONArray(pnlist);
                        if(array != null) {
                            List strings = new ArrayList<>();

                            for(int i = 0; i < array.length(); ++i) {
                                String temp = array.getString(i);
                                if(!TextUtils.isEmpty(temp)) {
                                    // For example, the element {"p":"com.a"} adds "com.a"; an
                                    // element without "p" adds "".
                                    JSONObject item = new JSONObject(temp);
                                    temp = item.optString("p");
                                    strings.add(temp);
                                }
                            }

                            pnList.setList(strings);
                        }
                    }
                }

                plr.setPnList(pnList);
            }
        } catch (Throwable t) {
            if(MobVistaConstans.DEBUG) {
                t.printStackTrace();
            }
        }

        return plr;
    }

    public PnList getPnList() {
        return pnList;
    }

    public void setPnList(PnList pnList) {
        this.pnList = pnList;
    }

}
