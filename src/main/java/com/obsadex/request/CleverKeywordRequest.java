/*
 * Sends a keyword query as a POST. loadKeywords stores key, value, user list, keyword and filter,
 * then runs the task on the loader's thread. buildRequest turns them into a one-element JSON
 * array, Base64 under "clever", and adds the common parameters and "is_clever". The task encodes
 * that parameter string with StringDecoder.encode into postParams as the single field "p". On
 * FINISH, postWhat goes to the base handler, which POSTs to AdUrls.keywordUrl and reports to
 * postCallback. That callback is whatever setCallback left there when the handler runs.
 */
package com.obsadex.request;

import android.content.Context;
import android.text.TextUtils;

import com.obsadex.net.StringDecoder;
import com.mobvista.msdk.MobVistaConstans;
import com.mobvista.msdk.base.common.CommonConst;
import com.mobvista.msdk.base.common.net.CommonRequestParams;
import com.mobvista.msdk.base.common.task.CommonTask;
import com.mobvista.msdk.base.utils.CommonBase64Util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CleverKeywordRequest extends BaseAdRequest {
    private List<String> userList;
    private String key;
    private String value;
    private String keyword;
    private String filter;
    /**
     * Starts empty; buildRequest replaces it on every run.
     */
    private CommonRequestParams encodedParams = new CommonRequestParams();
    private CommonTask task=new CommonTask(){

        @Override
        public void cancelTask() {

        }

        @Override
        public void pauseTask(boolean isNetwork) {

        }

        @Override
        public void runTask() {
            CleverKeywordRequest.this.buildRequest(CleverKeywordRequest.this.key,
                    CleverKeywordRequest.this.value,
                    CleverKeywordRequest.this.userList,
                    CleverKeywordRequest.this.keyword,
                    CleverKeywordRequest.this.filter);

            String rpString="";

            if(CleverKeywordRequest.this.encodedParams!=null){
                rpString= StringDecoder.encode(CleverKeywordRequest.this.encodedParams.getParamString());
            }
            // postParams is rebuilt on each run, so "p" is its only field and is never repeated.
            CleverKeywordRequest.this.postParams=new CommonRequestParams();
            CleverKeywordRequest.this.postParams.add("p",rpString);
        }
    };
    public CleverKeywordRequest(Context context) {
        super(context);
    }

    /**
     * Null or empty key and value become "". kw and fl go in as given; org.json drops a key whose
     * value is null. For example, key "com.x", value "1", ul ["u1"], kw "game", fl null give
     * [{"p":"com.x","v":"1","ul":["u1"],"kw":"game"}].
     */
    private void buildRequest(String key, String value, List<String> ul, String kw, String fl) {
        try {
            if (TextUtils.isEmpty(value)) {
                value = "";
            }

            if (TextUtils.isEmpty(key)) {
                key = "";
            }

            JSONArray array = new JSONArray();
            JSONObject plist = new JSONObject();
            if (plist != null) {
                try {
                    plist.put("p", key);
                    plist.put("v", value);
                    JSONArray userArray = new JSONArray();
                    // A null list still adds "ul" as an empty array.
                    if (ul != null && ul.size() >= 0) {
                        for (int i = 0; i < ul.size(); ++i) {
                            userArray.put(ul.get(i));
                        }
                    }

                    plist.put("ul", userArray);
                    plist.put("kw", kw);
                    plist.put("fl", fl);
                } catch (Throwable t) {
                    if (MobVistaConstans.DEBUG) {
                        t.printStackTrace();
                    }
                }
            }

            array.put(plist);
            String encodeCleverListParm = CommonBase64Util.newBase64Encode(array.toString());
            this.encodedParams = new CommonRequestParams();
            if (this.encodedParams != null && this.context != null) {
                this.encodedParams.add("clever", encodeCleverListParm);
            }

            // Common parameters are added even when context is null, though the task only runs
            // when a loader exists, and that needs a context.
            this.addCommonParams(this.encodedParams);
        } catch (Throwable t) {
            if (MobVistaConstans.DEBUG) {
                t.printStackTrace();
            }
        }

    }

    public void setCallback(RequestCallback callback) {
        this.postCallback = callback;
    }

    protected void addCommonParams(CommonRequestParams r) {
        super.addCommonParams(r);
        r.add("is_clever", CommonConst.IS_CLEVER_DEFUALT);
    }

    /**
     * No argument is checked here; nulls are handled by buildRequest.
     */
    public void loadKeywords(String key, String value, List<String> UserList, String keyword, String filter) {
        this.key = key;
        this.value = value;
        this.userList = UserList;
        this.keyword = keyword;
        this.filter = filter;
        if (this.taskLoader != null && this.task != null) {
            this.taskLoader.run(this.task, new CommonTask.onStateChangeListener() {
                public void onstateChanged(CommonTask.State state) {
                    // postWhat makes the handler send a POST, not the GET used for loadWhat.
                    if (state == CommonTask.State.FINISH && CleverKeywordRequest.this.context != null && CleverKeywordRequest.this.handler != null) {
                        CleverKeywordRequest.this.handler.sendEmptyMessage(CleverKeywordRequest.this.postWhat);
                    }

                }
            });
        }
    }
}
