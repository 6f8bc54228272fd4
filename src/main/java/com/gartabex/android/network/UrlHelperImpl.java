/*
 * Builds every backend URL from one mutable base. Each getter appends its fixed path, encoded path
 * ids and an optional query to whatever base is current when it is called. The base starts at the
 * LIVE setting and changes only through setServerEndpoint, which also marks the endpoint as
 * chosen. Settings come from setting(), where a gartabex.-prefixed system property wins over the
 * string resource, and the resource is reachable only when the running application was found.
 * Query strings come from appendBodyParameterToUrl, which drops null values and encodes the rest;
 * small predicates classify URLs against the current base and HTTP codes as success.
 */
package com.gartabex.android.network;

import android.content.Context;

import com.gartabex.android.R;
import com.gartabex.data.ContactMethod;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.Response;
import com.gartabex.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The URLs of the GartaBex backend. Each environment's base URL is a setting: the string resource
 * backend_&lt;environment&gt; (res/values/network.xml), overridden for a run by the system property
 * gartabex.backend.&lt;environment&gt;; the SIP and XMPP servers likewise (gartabex.sip_west, ...).
 * The paths below the base URL are the backend's HAL resources.
 */
public class UrlHelperImpl implements UrlHelper {

    /**
     * Both prefixes are matched with a trailing '/' by the isXxx predicates, so only resources
     * beneath them count.
     */
    private static final String MEDIA_PATH = "/media";
    private static final String SLIDES_PATH = "/slides";

    private final Context context;
    /**
     * Null until setServerEndpoint runs; hasServerEndpointBeenSet reports exactly that.
     */
    private Environments environment;
    /**
     * Read by every getter at call time, so URLs built before an endpoint switch keep the old base
     * and no longer match isNexplusMediaServer or isPlumbusSlideImageServerURL.
     */
    private String base;

    public UrlHelperImpl() {
        // Fetched first, because setting() needs the context to read the LIVE resource on the next
        // line.
        context = currentApplication();
        // Until setServerEndpoint runs, URLs point at LIVE, or at the gartabex.backend_LIVE system
        // property when it is set.
        base = setting("backend_" + Environments.LIVE.name(), R.string.backend_LIVE);
    }

    /** The running Application, for the settings; null off a device (then only system properties count). */
    private static Context currentApplication() {
        try {
            // Looked up by reflection so the class still loads and runs where
            // android.app.ActivityThread is absent, as on a plain JVM; any failure there yields
            // null.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    private String setting(String name, int resId) {
        // Example: for name sip_west the property gartabex.sip_west is read first, and only when
        // it is unset and a context exists does the resource answer. With neither, the result is
        // null.
        String value = System.getProperty("gartabex." + name);
        if (value == null && context != null) {
            value = context.getString(resId);
        }
        return value;
    }

    private static String encode(String value) {
        try {
            // Null becomes an empty value. URLEncoder applies form encoding, so a space becomes
            // '+' and '/' becomes %2F, which keeps an id inside one path segment.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private String url(String path) {
        // No encoding happens here; callers encode any id they splice into the path.
        return base + path;
    }

    /** The path followed by its query, each value encoded. */
    private String url(String path, String... keyValues) {
        // keyValues alternate key and value, so its length must be even; an odd length throws
        // ArrayIndexOutOfBoundsException on the last key.
        List<Pair<String, String>> query = new ArrayList<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            query.add(new Pair<>(keyValues[i], keyValues[i + 1]));
        }
        // Example: url("/products", "locale", "en US") gives base + "/products?locale=en+US".
        return base + path + "?" + appendBodyParameterToUrl(query);
    }

    @Override
    public boolean hasServerEndpointBeenSet() {
        return environment != null;
    }

    @Override
    public void setServerEndpoint(Environments environment) {
        int resId;
        // A null environment makes this switch throw NullPointerException before base or
        // environment change.
        switch (environment) {
            case QA_N1:
                resId = R.string.backend_QA_N1;
                break;
            case Stage_N2:
                resId = R.string.backend_Stage_N2;
                break;
            case LIVE_TIGASE7:
                resId = R.string.backend_LIVE_TIGASE7;
                break;
            // LIVE and any environment without its own case fall back to the LIVE resource, but
            // the property name below still uses this environment's own name.
            default:
                resId = R.string.backend_LIVE;
        }
        // Base is replaced first and the environment recorded second, so hasServerEndpointBeenSet
        // turns true only with the new base in place.
        this.base = setting("backend_" + environment.name(), resId);
        this.environment = environment;
    }

    @Override
    public String getTicketGrantingUrl() {
        return url("/v1/tickets");
    }

    @Override
    public String getTicketGettingUrl() {
        return url("/v1/tickets/service");
    }

    @Override
    public boolean useNewTgtVersion() {
        // Constant true, whatever the endpoint.
        return true;
    }

    @Override
    public String getLoginUrl() {
        // Login uses the ticket-granting endpoint itself.
        return getTicketGrantingUrl();
    }

    @Override
    public String getCreateUserUrl() {
        return url("/users");
    }

    @Override
    public String getRegisterUrl() {
        return url("/users/register");
    }

    @Override
    public String getUserUrl() {
        return url("/users/search/me");
    }

    @Override
    public String getForgotPassword() {
        return url("/users/forgotPassword");
    }

    @Override
    public String getResetPassword() {
        return url("/users/resetPassword");
    }

    @Override
    public String getChangePassord(String email) {
        // The email goes into the query encoded; a null email leaves the parameter out.
        return url("/users/password", "email", email);
    }

    @Override
    public String getFacebookAuthUrl() {
        return url("/auth/facebook");
    }

    @Override
    public String getGoogleAuthUrl() {
        return url("/auth/google");
    }

    @Override
    public String getAuthenticateSocialUrl() {
        return url("/auth/social");
    }

    @Override
    public String getCreatePersonaUrl() {
        return url("/personas");
    }

    @Override
    public String getGetPersonaUrl() {
        return url("/personas/search/mine");
    }

    @Override
    public String getUserAttributesUrl(String userId) {
        // encode keeps a user id inside one path segment, and a null id becomes an empty segment.
        return url("/users/" + encode(userId) + "/attributes");
    }

    @Override
    public String getDeviceRegistrationUrl() {
        return url("/devices");
    }

    @Override
    public String getDeviceRegistrationV2CreateUrl() {
        return url("/v2/devices");
    }

    @Override
    public String getDeviceRegistrationV2UpdateUrl(String deviceId, String deviceUDID, String pushToken) {
        // The device id is a path segment, and udid and pushToken are query values, so each is
        // encoded where it sits.
        return url("/v2/devices/" + encode(deviceId), "udid", deviceUDID, "pushToken", pushToken);
    }

    @Override
    public String getDeviceRegistationPatchPath(String registrationToken) {
        return url("/devices/search/findByPushToken", "pushToken", registrationToken);
    }

    @Override
    public String getDeviceLogoutUrl(String deviceId, String deviceUDID, String jid) {
        return url("/v2/devices/" + encode(deviceId) + "/logout", "udid", deviceUDID, "jid", jid);
    }

    @Override
    public String getUserDevicesUrl() {
        return url("/v2/devices/search/mine");
    }

    @Override
    public String getConfigurationUrl(String platform, String udid, String carrier) {
        return url("/configuration", "platform", platform, "udid", udid, "carrier", carrier);
    }

    @Override
    public String getRefreshBalanceUrl(String userId) {
        return url("/users/" + encode(userId) + "/balances");
    }

    @Override
    public String getEarningLedgerUrl(String token, int earningLedgerId, int amount) {
        // The ledger id is sent as the page number and amount as the page size: 3 and 20 give
        // page=3&size=20.
        return url("/earning/ledger", "token", token, "page", String.valueOf(earningLedgerId),
                "size", String.valueOf(amount));
    }

    @Override
    public String getDataBalance() {
        return url("/mvno/dataBalance");
    }

    @Override
    public String getCodeTypeUrl(String userId) {
        return url("/users/" + encode(userId) + "/verifications/codeType");
    }

    @Override
    public String getUseVerifications(String userId) {
        return url("/users/" + encode(userId) + "/verifications/use");
    }

    @Override
    public String getDeleteVerifications(String userId) {
        return url("/users/" + encode(userId) + "/verifications");
    }

    @Override
    public String getConfirmPhoneVerification(String userId, String deviceId) {
        return url("/users/" + encode(userId) + "/verifications/confirm", "deviceId", deviceId);
    }

    @Override
    public String getAddressVerification() {
        return url("/verifications/address");
    }

    @Override
    public String getAddressUserMatchable(String userId) {
        return url("/users/" + encode(userId) + "/matchables/addresses");
    }

    @Override
    public String getMatchingSingleContact(String userId, String matchable) {
        return url("/users/" + encode(userId) + "/matchables/search/findByMatchable", "matchable", matchable);
    }

    @Override
    public String getMatchingSingleContact(ContactMethod contactType, String matchable) {
        // The type is the enum constant name of the contact method's type, encoded like any other
        // value.
        return url("/matchables/search/findByAddress", "type", contactType.getContactMethodType().name(),
                "address", matchable);
    }

    @Override
    public String getMatchingMultipleContacts(String userId) {
        return url("/users/" + encode(userId) + "/matchables");
    }

    @Override
    public String getMatchingUrl() {
        return url("/matchables/search/match");
    }

    @Override
    public String getBulkFindByJidUrl(String users, String userId, int cid) {
        // users is one string sent as a single jids value; cid is written in decimal.
        return url("/personas/search/findByJids", "jids", users, "userId", userId, "cid", String.valueOf(cid));
    }

    /** Ends with "jid=": the caller appends the (encoded) JID. */
    @Override
    public String getFindByJidUrl() {
        // Built with the plain path, with '?jid=' added here, so unlike the query helpers nothing
        // is encoded and the caller supplies the value.
        return url("/personas/search/findByJid") + "?jid=";
    }

    @Override
    public String getTrackedMatchables(String userId, String lastseen) {
        // lastseen is passed through as the since value; null leaves it out.
        return url("/users/" + encode(userId) + "/personas/tracked", "since", lastseen);
    }

    @Override
    public String getMarkAsReadUrl() {
        return url("/conversations/markAsRead");
    }

    @Override
    public String getCallHistoryMarkAsReadUrl() {
        return url("/callLogs/markAsRead");
    }

    @Override
    public String getCallLogPaginatedUrl(String userId, String jid, int cid) {
        return url("/users/" + encode(userId) + "/callLogs", "jid", jid, "cid", String.valueOf(cid));
    }

    @Override
    public String getCallLogPaginatedUrlByConversationId(String userId, String jid, String cid, int page) {
        // The string conversation id and the page replace the int cid of the variant above, on the
        // same callLogs path.
        return url("/users/" + encode(userId) + "/callLogs", "jid", jid, "conversationId", cid,
                "page", String.valueOf(page));
    }

    @Override
    public String getCallLogUrl(String userId, String jid) {
        return url("/users/" + encode(userId) + "/callLogs", "jid", jid);
    }

    @Override
    public String getConversationPaginatedUrl(String userId, String jid, int cid, int limit) {
        return url("/users/" + encode(userId) + "/conversations", "jid", jid, "cid", String.valueOf(cid),
                "limit", String.valueOf(limit));
    }

    @Override
    public String getConversationPaginatedUrlByConversationId(String userId, String jid, String cid, int page) {
        return url("/users/" + encode(userId) + "/conversations", "jid", jid, "conversationId", cid,
                "page", String.valueOf(page));
    }

    @Override
    public String getConversationUrl(String userId, String jid) {
        return url("/users/" + encode(userId) + "/conversations", "jid", jid);
    }

    @Override
    public String getDeleteConversationUrl() {
        return url("/conversations/delete");
    }

    @Override
    public String getDeleteCallHistoryUrl() {
        return url("/callLogs/delete");
    }

    @Override
    public String getRateplanLookup(String srcNumber, String dstNumber, String carrier, String cc2, String cc3,
                                    String projection) {
        // Parameters given as null, such as an unused projection, are dropped from the query.
        return url("/rateplans/search/lookup", "src", srcNumber, "dst", dstNumber, "carrier", carrier,
                "cc2", cc2, "cc3", cc3, "projection", projection);
    }

    @Override
    public String getLowestRate(String carrierId, String countryCode, String fromNumber, String destNumber) {
        return url("/rateplans/search/lowest", "carrier", carrierId, "country", countryCode,
                "from", fromNumber, "to", destNumber);
    }

    @Override
    public String getAvailableLocales(String platform) {
        return url("/tptns/locales", "platform", platform);
    }

    @Override
    public String getGetTptnUrl(String userId) {
        return url("/users/" + encode(userId) + "/tptns");
    }

    @Override
    public String getNewTPTNByLocaleIdUrl(String localeId) {
        return url("/tptns/locales/" + encode(localeId));
    }

    @Override
    public String getReclaimTptnUrl(String token, String deviceUDID) {
        return url("/tptns/reclaim", "token", token, "udid", deviceUDID);
    }

    @Override
    public String getRegisterSimCardUrl(String iccid) {
        return url("/mvno/sims/" + encode(iccid));
    }

    @Override
    public String getLifeLineFormUrl() {
        return url("/lifeline/forms");
    }

    @Override
    public String getLifeLineStatusUrl() {
        return url("/lifeline/status");
    }

    @Override
    public String getBlockingUrl() {
        return url("/blocks");
    }

    @Override
    public String getListBlockingUrl() {
        return url("/blocks/search/mine");
    }

    @Override
    public String getRegisterPurchaseUrl() {
        return url("/purchases");
    }

    @Override
    public String getProductListUrl(String productId, String type, String productType, int countryId, String locale) {
        return url("/products", "productId", productId, "type", type, "productType", productType,
                "countryId", String.valueOf(countryId), "locale", locale);
    }

    @Override
    public String getProductTranslationUrl(String productId, String locale) {
        return url("/products/" + encode(productId) + "/translations", "locale", locale);
    }

    @Override
    public String getFindGameUrl(String platformName, String version) {
        return url("/games/search/find", "platform", platformName, "version", version);
    }

    @Override
    public String getGamesStatusUrl(String gameID, String boardID) {
        // Game and board ids are encoded separately, so neither can spill into the other's
        // segment.
        return url("/games/" + encode(gameID) + "/boards/" + encode(boardID));
    }

    @Override
    public String getGameUpdateUrl(String gameID) {
        return url("/games/" + encode(gameID) + "/update");
    }

    @Override
    public String getGameReplayUrl(String gameID) {
        return url("/games/" + encode(gameID) + "/replay");
    }

    @Override
    public String getGameInviteUrl(String userId) {
        return url("/users/" + encode(userId) + "/games/invites");
    }

    @Override
    public String getGameAcceptanceUrl(String gameID) {
        return url("/games/" + encode(gameID) + "/accept");
    }

    @Override
    public String getPayGardenUrl(String token) {
        return url("/paygarden", "token", token);
    }

    @Override
    public String getPayGardenPostBackUrl() {
        return url("/paygarden/postback");
    }

    @Override
    public String getInviteUrl(String userId) {
        return url("/users/" + encode(userId) + "/invites");
    }

    @Override
    public String getSambaVideoADAvailabilityCheckUrl(String countryCode2, String countryISO, String gender, String age,
                                                      String searchQuery, String language) {
        return url("/samba/availability", "country", countryCode2, "iso", countryISO, "gender", gender,
                "age", age, "q", searchQuery, "language", language);
    }

    @Override
    public String getSambaVideoAdGridUrl(String countryCode2, String countryISO, String gender, String age,
                                         String language) {
        return url("/samba/grid", "country", countryCode2, "iso", countryISO, "gender", gender, "age", age,
                "language", language);
    }

    @Override
    public String getTrendingGifsUrl(int limit) {
        return url("/gifs/trending", "limit", String.valueOf(limit));
    }

    @Override
    public String getSearchGifUrl(String query) {
        return url("/gifs/search", "q", query);
    }

    @Override
    public String getStickersUrl(String locale) {
        return url("/stickers", "locale", locale);
    }

    @Override
    public String getFetchEmojitonesUrl() {
        return url("/emojitones");
    }

    @Override
    public String getAnalyticUrl() {
        return url("/analytics/events");
    }

    @Override
    public String getMediaServerURL() {
        return url(MEDIA_PATH);
    }

    @Override
    public boolean isNexplusMediaServer(String httpUrl) {
        return httpUrl != null && httpUrl.startsWith(url(MEDIA_PATH + "/"));
    }

    @Override
    public boolean isPlumbusSlideImageServerURL(String url) {
        return url != null && url.startsWith(url(SLIDES_PATH + "/"));
    }

    @Override
    public boolean isLocalUri(String url) {
        // A leading '/' is taken as a filesystem path; file: and content: are the local URI
        // schemes.
        return url != null && (url.startsWith("/") || url.startsWith("file:") || url.startsWith("content:"));
    }

    @Override
    public String getLabSipServer() {
        // SIP hosts are read on each call, so a system property set later takes effect at once.
        return setting("sip_lab", R.string.sip_lab);
    }

    @Override
    public String getStageSipServer() {
        return setting("sip_stage", R.string.sip_stage);
    }

    @Override
    public String getQaSipServer() {
        return setting("sip_qa", R.string.sip_qa);
    }

    @Override
    public String getWestHemSipServer() {
        return setting("sip_west", R.string.sip_west);
    }

    @Override
    public String getEastHemSipServer() {
        return setting("sip_east", R.string.sip_east);
    }

    @Override
    public int getXmppPort() {
        // The port setting must be a decimal integer; anything else, or no value at all, throws
        // NumberFormatException.
        return Integer.parseInt(setting("xmpp_port", R.string.xmpp_port));
    }

    @Override
    public String getXmppServerDomain() {
        return setting("xmpp_domain", R.string.xmpp_domain);
    }

    /** The app's network id: the same whatever the endpoint. */
    @Override
    public String getNetwork() {
        // Without a context the literal gartabex is returned, since no resource can be read.
        return context != null ? context.getString(R.string.app_network_id) : "gartabex";
    }

    @Override
    public String getCallingPlatform() {
        return "android";
    }

    @Override
    public String appendBodyParameterToUrl(List<Pair<String, String>> keyValue) {
        // Default form: values are encoded.
        return appendBodyParameterToUrl(keyValue, true);
    }

    @Override
    public String appendBodyParameterToUrl(List<String> values, String key) {
        return appendBodyParameterToUrl(values, key, true);
    }

    /** key=v1&amp;key=v2... */
    @Override
    public String appendBodyParameterToUrl(List<String> values, String key, boolean encode) {
        // Repeats one key per value: values [a, b] under key id give id=a&id=b.
        List<Pair<String, String>> keyValue = new ArrayList<>();
        for (String value : values) {
            keyValue.add(new Pair<>(key, value));
        }
        return appendBodyParameterToUrl(keyValue, encode);
    }

    /** k1=v1&amp;k2=v2... (no leading '?'); a null value is left out. */
    @Override
    public String appendBodyParameterToUrl(List<Pair<String, String>> keyValue, boolean encode) {
        StringBuilder query = new StringBuilder();
        for (Pair<String, String> pair : keyValue) {
            // A null value removes the whole pair, key included, and the '&' check below counts
            // only the pairs kept.
            if (pair.second == null) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            // Keys are written as given; only values are encoded, and only when encode is true.
            // Example: (a,1),(b,null),(c,x y) gives a=1&c=x+y.
            query.append(pair.first).append('=').append(encode ? encode(pair.second) : pair.second);
        }
        return query.toString();
    }

    @Override
    public boolean isSuccessful(int code) {
        // Any 2xx code counts: 204 is success, 304 is not.
        return code >= 200 && code < 300;
    }

    @Override
    public boolean isSuccessful(Response response) {
        // A null response counts as unsuccessful rather than throwing.
        return response != null && isSuccessful(response.getResponseCode());
    }
}
