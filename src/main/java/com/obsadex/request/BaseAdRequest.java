/*
 * Base for the ad requests: a subclass fills the shared fields (url or postParams, plus a
 * callback) on the task loader's thread, then sends loadWhat or postWhat to a handler on the main
 * looper. For loadWhat, the handler makes a GET to url with empty parameters and calls
 * loadCallback. For postWhat, it makes a POST to AdUrls.keywordUrl with postParams and calls
 * postCallback. addCommonParams is the shared step that appends app identity, a signature, app and
 * device details and, when the app's Setting allows it, a Base64 "dvi" blob. The handler reads
 * these fields when the message arrives, so they must be set before the message is sent.
 */
package com.obsadex.request;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.obsadex.AdUrls;
import com.mobvista.msdk.base.common.net.CommonRequestParams;
import com.mobvista.msdk.base.common.task.CommonTaskLoader;
import com.mobvista.msdk.base.controller.MVSDKContext;
import com.mobvista.msdk.base.utils.CommonBase64Util;
import com.mobvista.msdk.base.utils.CommonDeviceUtil;
import com.mobvista.msdk.base.utils.CommonMD5;
import com.mobvista.msdk.setting.Setting;
import com.mobvista.msdk.setting.SettingManager;

import org.json.JSONObject;

public  abstract  class BaseAdRequest {
    protected Context context;
    protected String url;
    protected CommonRequestParams postParams;
    protected CommonRequestParams requestParams;
    protected CommonTaskLoader taskLoader;
    protected ResponseCallback loadCallback;
    protected RequestCallback postCallback;
    protected int loadWhat = 0;
    /**
     * Message codes the handler switches on; subclasses send one of them once their task reports
     * FINISH.
     */
    protected int postWhat = 1;

   public BaseAdRequest(Context context) {
        this.context = context;
        // taskLoader has no initializer, so it is always null here and only the context decides.
        // With a null context no loader is made, and the subclasses' load methods then do nothing
        // because they check taskLoader.
        if (this.taskLoader == null && context != null) {
            this.taskLoader = new CommonTaskLoader(context);
        }
    }

    /**
     * The handler is bound to the main looper, so requests start there whatever thread sent the
     * message.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BaseAdRequest.this.loadWhat) {
                if (BaseAdRequest.this.context != null) {
                    final AdHttpRequest cr = new AdHttpRequest(BaseAdRequest.this.context);
                    if (cr != null && !TextUtils.isEmpty(BaseAdRequest.this.url)) {
                        // The query is already packed into url as "?p=...", so the GET passes an
                        // empty parameter set; an empty or null url skips the request.
                        cr.get(BaseAdRequest.this.url, new CommonRequestParams(), BaseAdRequest.this.loadCallback);
                    }
                }
            } else if (msg.what == BaseAdRequest.this.postWhat) {
                // Unlike the load branch, this one does not check context; the senders only send
                // postWhat when context is non-null.
                final AdHttpRequest cr = new AdHttpRequest(BaseAdRequest.this.context);
                if (cr != null) {
                    cr.post(AdUrls.keywordUrl, BaseAdRequest.this.postParams, BaseAdRequest.this.postCallback);
                }
            }

        }
    };

    protected void addCommonParams(CommonRequestParams rp) {
        rp.add("app_id", MVSDKContext.getInstance().getAppId());
        // The sign is the MD5 of the app id concatenated directly with the app key.
        rp.add("sign", CommonMD5.getMD5(MVSDKContext.getInstance().getAppId() + MVSDKContext.getInstance().getAppKey()));
        rp.add("platform", "1");
        rp.add("os_version", Build.VERSION.RELEASE);
        rp.add("package_name", CommonDeviceUtil.getPackageName(this.context));
        rp.add("app_version_name", CommonDeviceUtil.getVersionName(this.context));
        rp.add("app_version_code", CommonDeviceUtil.getVersionCode(this.context) + "");
        rp.add("orientation", CommonDeviceUtil.orientation(this.context) + "");
        rp.add("model", CommonDeviceUtil.getModel());
        rp.add("brand", CommonDeviceUtil.getPhoneBrand());
        rp.add("gaid", CommonDeviceUtil.getGoogleAdId());
        rp.add("mnc", CommonDeviceUtil.getMNC(this.context));
        rp.add("mcc", CommonDeviceUtil.getMCC(this.context));
        rp.add("network_type", CommonDeviceUtil.getNetworkType(this.context) + "");
        rp.add("language", CommonDeviceUtil.getLanguage(this.context));
        rp.add("timezone", CommonDeviceUtil.getTimeZone());
        rp.add("useragent", CommonDeviceUtil.getDefaultUserAgent_UI());
        rp.add("sdk_version", "MAL_8.3.3");
        rp.add("gp_version", CommonDeviceUtil.getGoogleVersion(this.context));
        // Sent as width "x" height, e.g. 1080 and 1920 give "1080x1920".
        rp.add("screen_size", CommonDeviceUtil.getDisplayW(this.context) + "x" + CommonDeviceUtil.getDisplayH(this.context));
        // Without a Setting for this app id, no "dvi" parameter is added.
        Setting setting = SettingManager.getInstance().getSettingByAppId(MVSDKContext.getInstance().getAppId());
        if (setting != null) {
            JSONObject dvi = new JSONObject();

            try {
                // Each flag must equal exactly 1; any other value leaves its fields out of dvi.
                if (setting.getUpmi() == 1) {
                    dvi.put("imei", CommonDeviceUtil.getIMEI(this.context));
                    dvi.put("mac", CommonDeviceUtil.getMacAddress(this.context));
                }

                if (setting.getUpaid() == 1) {
                    dvi.put("android_id", CommonDeviceUtil.getAndroidID(this.context));
                }

                if (setting.getUplc() == 1) {
                    Location location = MVSDKContext.getInstance().getLocation();
                    // A null location adds no location fields even when the flag is 1.
                    if (location != null) {
                        dvi.put("lat", location.getLatitude() + "");
                        dvi.put("lng", location.getLongitude() + "");
                        dvi.put("gpst", location.getTime() + "");
                        dvi.put("gps_accuracy", location.getAccuracy() + "");
                        dvi.put("gps_type", location.getProvider());
                    }
                }

                // An empty JSONObject prints as "{}", so this check always passes and "dvi" is
                // sent even when no flag is set.
                if (!TextUtils.isEmpty(dvi.toString())) {
                    String encodedDvi = CommonBase64Util.newBase64Encode(dvi.toString());
                    if (!TextUtils.isEmpty(encodedDvi)) {
                        rp.add("dvi", encodedDvi);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
