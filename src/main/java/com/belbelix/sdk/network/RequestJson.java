/*
 * Static builders for the JSON pieces of an ad request body. buildRequestJson combines the user,
 * device, location, sdk and app sections, reading user data from the UserDataStorage singleton and
 * device values from DeviceInfo and DeviceUtils. Separate builders produce the placement with its
 * size, the ad type object, and the key object. Optional parts come back null or are skipped, and
 * org.json's put with a null value removes the key, so missing data leaves a key out rather than
 * sending null.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.device.AdvertisingIdInfoRetriever;
import com.belbelix.sdk.device.DeviceId;
import com.belbelix.sdk.device.DeviceInfo;
import com.belbelix.sdk.device.DeviceUtils;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.user.UserData;
import com.belbelix.sdk.user.UserDataStorage;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RequestJson {

    @NonNull
    private static JSONObject buildUserJson() throws JSONException {

        // Reads user data again rather than taking the instance buildRequestJson already fetched.
        final UserData userData = UserDataStorage.getInstance().getUserData();
        final JSONObject result = new JSONObject();

        if (userData.hasBirthday()) {
            final Date birthday = userData.getBirthday();
            // Locale.US keeps the digits and separators fixed whatever the device locale is.
            result.put("birthday",
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday));
        }

        if (userData.hasGender()) {
            result.put("gender", userData.getGender());
        }

        if (userData.hasInterests()) {
            final JSONArray jsonArray = new JSONArray();
            for (String interest : userData.getInterests()) {
                jsonArray.put(interest);
            }
            result.put("interests", jsonArray);
        }

        return result;
    }

    @NonNull
    private static JSONObject buildDeviceJson(@NonNull final Context context)
            throws JSONException {
        final DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
        final AdvertisingIdInfoRetriever advertisingIdInfoRetriever
                = new AdvertisingIdInfoRetriever(context);

        final JSONObject device = new JSONObject();
        final DeviceId deviceId = deviceInfo.getDeviceId();
        device.put("id", deviceId.id);
        device.put("idType", deviceId.type);
        device.put("platform", "ANDROID");
        device.put("vendor", DeviceInfo.manufacturer);
        device.put("model", DeviceInfo.model);
        device.put("osVersion", DeviceInfo.osVersion);
        device.put("userAgent", deviceInfo.getUserAgent());
        device.put("screenSize", buildScreenJson(deviceInfo));
        device.put("locale", buildLocaleJson(deviceInfo));
        // A null carrier makes put drop the "carrier" key.
        device.put("carrier", buildCarrierJson(DeviceUtils.getMobileNetworkOperatorParams(context)));
        device.put("limitTracking", advertisingIdInfoRetriever.isLimitAdTrackingEnabled());
        device.put("screenOrientation", DeviceUtils.getScreenOrientation(context));
        device.put("connectionType", DeviceUtils.getNetworkType(context));

        return device;
    }

    @NonNull
    private static JSONObject buildSizeJson(@NonNull final Context context,
                                            @NonNull final BannerSize bannerSize,
                                            @NonNull final AdType adType)
            throws JSONException {

        final JSONObject size = new JSONObject();
        int width = bannerSize.width;
        int height = bannerSize.height;

        // Only the interstitial size is replaced. It becomes the display size in pixels divided by
        // density and truncated: 1080x1920 at density 2.625 gives 411x731.
        switch (bannerSize) {
            case BANNER_SIZE_INTERSTITIAL:
                final Context context1 = context;
                Point point = DeviceUtils.getDisplaySize(context1);
                width = (int) (point.x / context1.getResources().getDisplayMetrics().density);
                height = (int) (point.y / context1.getResources().getDisplayMetrics().density);
                break;
        }

        // With the interstitial example, 411x731 is sent as w 731 and h 411.
        if (adType == AdType.VIDEO) {
            // video sizes are always reported in landscape
            size.put("w", Math.max(width, height));
            size.put("h", Math.min(width, height));
        } else {
            size.put("w", width);
            size.put("h", height);
        }

        return size;
    }

    @NonNull
    static JSONObject buildPlacementJson(@NonNull final Context context,
                                         @NonNull final String adUnitId,
                                         @NonNull final BannerSize bannerSize,
                                         @NonNull final AdType adType)
            throws JSONException {
        return new JSONObject()
                .put("id", adUnitId)
                .put("size", buildSizeJson(context, bannerSize, adType));
    }

    @NonNull
    @WorkerThread
    static JSONObject buildRequestJson(@NonNull final Context context,
                                       @NonNull final Set<String> adapters)
            throws JSONException {
        final JSONObject body = new JSONObject();
        final UserData userData = UserDataStorage.getInstance().getUserData();

        // The user section is sent only when some user data is set.
        if (!userData.isEmpty()) {
            body.put("user", buildUserJson());
        }

        body.put("device", buildDeviceJson(context));

        final DoublePair location = DeviceUtils.getVisitorDetectedLocation(context);
        // Location is sent only when both coordinates are known; one missing value drops the
        // section.
        if (location.first != null && location.second != null) {
            body.put("location", buildLocationJson(location));
        }

        // buildSdkJson calls buildAdaptersJson, which returns null for an empty set, so
        // clientAdapters is then absent from the sdk object.
        body.put("sdk", buildSdkJson(adapters));
        body.put("app", buildAppJson(context));

        return body;
    }

    @NonNull
    private static JSONObject buildScreenJson(@NonNull DeviceInfo deviceInfo) throws JSONException {
        final int width = deviceInfo.getDisplaySize().x;
        final int height = deviceInfo.getDisplaySize().y;
        final JSONObject screen = new JSONObject();

        // Always reports the screen in portrait: 1920x1080 becomes w 1080 and h 1920, and a square
        // screen takes the else branch unchanged.
        if (width < height) {
            screen.put("w", width);
            screen.put("h", height);
        } else {
            screen.put("w", height);
            screen.put("h", width);
        }

        return screen;
    }

    @Nullable
    private static JSONObject buildCarrierJson(@Nullable CarrierId carrierId) throws JSONException {

        if (carrierId == null) {
            return null;
        }

        final JSONObject jsonObject = new JSONObject();
        // Both codes are sent as strings through String.valueOf.
        jsonObject.put("mcc", String.valueOf(carrierId.mcc));
        jsonObject.put("mnc", String.valueOf(carrierId.mnc));

        return jsonObject;
    }

    @NonNull
    private static JSONObject buildLocationJson(@NonNull DoublePair location) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("lat", location.first);
        jsonObject.put("lon", location.second);

        return jsonObject;
    }

    @NonNull
    static JSONObject buildKeyJson(@Nullable final String key) throws JSONException {
        // A null key leaves an empty object, since put with null removes the entry.
        return new JSONObject().put("key", key);
    }

    @NonNull
    static JSONObject buildAdTypeJson(@NonNull final String adUnitId,
                                      @NonNull final AdType adType) throws JSONException {

        return new JSONObject().put("id", adUnitId).put("type", adType);
    }

    @NonNull
    @WorkerThread
    private static JSONObject buildSdkJson(@NonNull Set<String> clientAdapters)
            throws JSONException {

        return new JSONObject()
                .put("clientAdapters", buildAdaptersJson(clientAdapters))
                .put("version", Belbelix.sdkVersion())
                .put("features", buildFeaturesJson());
    }

    @NonNull
    private static JSONArray buildFeaturesJson() {
        // Always one fixed feature flag.
        return new JSONArray(Collections.singletonList("CALLBACKS_TRACKING"));
    }

    @Nullable
    private static JSONArray buildAdaptersJson(@NonNull Set<String> availableClients) {

        // Returning null instead of an empty array makes the caller's put drop the clientAdapters
        // key.
        if (availableClients.isEmpty()) {
            return null;
        }

        final JSONArray json = new JSONArray();
        for (String e : availableClients) {
            json.put(e);
        }

        return json;
    }

    @Nullable
    private static JSONObject buildAppJson(@NonNull Context context) throws JSONException {

        PackageInfo packageInfo = null;

        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }

        return new JSONObject()
                .put("bundle", packageInfo.packageName)
                .put("version", packageInfo.versionName);
    }

    @NonNull
    private static JSONObject buildLocaleJson(@NonNull final DeviceInfo deviceInfo)
            throws JSONException {
        // Country and language both come from the locale that DeviceInfo reports.
        return new JSONObject()
                .put("country", deviceInfo.getDeviceLocale().country)
                .put("language", deviceInfo.getDeviceLocale().language);
    }

}
