/*
 * Requests an ad for a list of package names. loadPackages stores the list, placement and
 * callback, then runs the task on the loader's thread. The task rebuilds requestParams: a Base64
 * JSON array of {"p": name, "v": ""} under "clever", plus the common and clever parameters. It
 * then encodes the whole parameter string with StringDecoder.encode into url as cleverUrl?p=....
 * When the task reports FINISH, loadWhat goes to the base handler, which makes a GET to that url
 * and passes the result to the stored ResponseCallback.
 */
package com.obsadex.request;

import android.content.Context;
import android.text.TextUtils;

import com.obsadex.AdUrls;
import com.obsadex.net.StringDecoder;
import com.mobvista.msdk.MobVistaConstans;
import com.mobvista.msdk.base.common.net.CommonRequestParams;
import com.mobvista.msdk.base.common.task.CommonTask;
import com.mobvista.msdk.base.utils.CommonBase64Util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CleverAdRequest extends BaseAdRequest {
    private List<String> packageNames;
    /**
     * Sent as clever_type; setCleverType changes it for later runs.
     */
    private String cleverType = "1";
    private String placement;
    private CommonTask task = new CommonTask() {
        @Override
        public void cancelTask() {

        }

        @Override
        public void pauseTask(boolean isNetwork) {

        }

        @Override
        public void runTask() {
            // Runs on taskLoader's thread. If the encoded params come out empty, url is cleared,
            // so the handler sees no url.
            CleverAdRequest.this.requestParams = new CommonRequestParams();
            // A fresh parameter set is made on each run, so repeated loads do not pile up "clever"
            // or common entries.
            CleverAdRequest.this.encodeCleverList(CleverAdRequest.this.packageNames, CleverAdRequest.this.placement);
            String rpString = "";

            if (CleverAdRequest.this.requestParams != null) {
                rpString = StringDecoder.encode(CleverAdRequest.this.requestParams.getParamString());
            }

            if(!TextUtils.isEmpty(rpString)) {
                CleverAdRequest.this.url = AdUrls.cleverUrl + "?p=" + rpString;
            } else {
                CleverAdRequest.this.url = null;
            }
        }
    };

    public CleverAdRequest(Context context) {
        super(context);
        requestParams = new CommonRequestParams();
    }

    /**
     * A null or empty list returns before adding anything, so requestParams stays empty. For
     * example, ["com.a", "com.b"] becomes [{"p":"com.a","v":""},{"p":"com.b","v":""}] before
     * Base64.
     */
    private void encodeCleverList(List<String> plist, String placement) {
        if(plist != null) {
            try {
                if(plist.size() == 0) {
                    return;
                }

                if(TextUtils.isEmpty(placement)) {
                    placement = "";
                }

                JSONArray array = new JSONArray();
                int plistSize = plist.size();

                for(int i = 0; i < plistSize; ++i) {
                    JSONObject json = new JSONObject();
                    json.put("p", plist.get(i));
                    // the version field is always sent empty
                    json.put("v", "");
                    array.put(json);
                }

                String encoded = CommonBase64Util.newBase64Encode(array.toString());
                // With a null context neither "clever" nor the common parameters are added.
                if(this.requestParams != null && this.context != null) {
                    this.requestParams.add("clever", encoded);
                    this.addCommonParams(this.requestParams);
                }
            } catch (Throwable t) {
                if(MobVistaConstans.DEBUG) {
                    t.printStackTrace();
                }
            }

        }
    }

    /**
     * Adds fixed values after the base set: one ad, offset 0, impression-only and ping mode 1.
     */
    protected void addCommonParams(CommonRequestParams r) {
        super.addCommonParams(r);
        r.add("clever_type", this.cleverType);
        r.add("ad_num", "1");
        r.add("tnum", "0");
        r.add("only_impression", "1");
        r.add("ping_mode", "1");
        r.add("offset", "0");
    }

    public void setCleverType(String cleverType) {
        this.cleverType = cleverType;
    }

    /**
     * A null list ignores the call, so the callback is neither stored nor called. The fields are
     * shared, so a second call before the first task finishes replaces the list and url that task
     * reads.
     */
    public void loadPackages(List<String> list, String placement, ResponseCallback callback) {
        if (list != null) {
            this.packageNames = list;
            this.placement = placement;
            this.loadCallback = callback;
            if (this.taskLoader != null && this.task != null) {
                this.taskLoader.run(this.task, new CommonTask.onStateChangeListener() {
                    public void onstateChanged(CommonTask.State state) {
                        // Only FINISH sends the message; other task states are ignored.
                        if (state == CommonTask.State.FINISH && CleverAdRequest.this.context != null && CleverAdRequest.this.handler != null) {
                            CleverAdRequest.this.handler.sendEmptyMessage(CleverAdRequest.this.loadWhat);
                        }

                    }
                });
            }
        }
    }
}
