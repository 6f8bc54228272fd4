package com.gartabex.network;

import com.gartabex.data.ContactMethod;
import com.gartabex.network.responses.Response;
import com.gartabex.util.Pair;

import java.util.List;

/**
 * Url generator that handles all the authority URIs
 *
 */
public interface UrlHelper {

    /**
     * Available endpoints for the GartaBex API.
     *
     * @hide
     */
    enum Environments {
        /**
         * The endpoint for live.
         */
        LIVE,
         /**
         * The endpoint for Qa.
         */
        QA_N1,
        /**
         * The endpoint for stage.
         */
        Stage_N2,
        /**
         * The endpoint for tigase7
         */
        LIVE_TIGASE7; // Tigase 7

    }

    /**
     * HTTP method names as plain strings. HTTP method tokens are case-sensitive, so these must
     * stay upper case.
     */
    String HTTP_GET = "GET";
    String HTTP_POST = "POST";
    String HTTP_PUT = "PUT";
    String HTTP_PATCH = "PATCH";
    String HTTP_DELETE = "DELETE";
    /**
     * Header name for the auth value. Header names are case-insensitive, but the value goes out
     * exactly as written here.
     */
    String HEADER_AUTH = "Authorization";
    /**
     * Starts with '&', so it only fits a URL that already has a query string: "/users?id=1"
     * becomes "/users?id=1&projection=inline".
     */
    String PROJECTION_INLINE = "&projection=inline";
    /**
     * Same projection, but starting with '?' for a URL that has no query yet. On "/users?id=1" it
     * would add a second '?'.
     */
    String PROJECTION_INLINE_2 = "?projection=inline";
    String SMS_DOMAIN = "sms.messaging.example";
    String GROUP_MMS_DOMAIN = "groupmms.messaging.example";
    /**
     * Also starts with '&', so it must follow an existing query parameter, like PROJECTION_INLINE.
     */
    String PROJECTION_LAST_SEEN = "&projection=lastSeen";

    /**
     * Whether the server endpoint has been set.
     * @return true if the server endpoint has been set.
     */
    boolean hasServerEndpointBeenSet();

    /**
     * Sets the server endpoint
     */
    void setServerEndpoint(Environments environment);

    /**
     * Returns the endpoint URL for creating a ticket granting ticket
     *
     * @return ticket granting endpoint URL
     */
    String getTicketGrantingUrl();

    /**
     * Returns the endpoint URL for register user
     *
     * @return create new user endpoint URL
     */
    String getCreateUserUrl();

    /**
     * Returns the endpoint URL for forgot password
     *
     * @return Forgot password endpoint URL
     */
    String getForgotPassword();

    /**
     * Returns the endpoint URL for deviceRegistration
     *
     * @return Device Registration endpoint URL
     */
    String getDeviceRegistrationUrl();

    /**
     * Returns the endpoint URL for fetching Code Type
     */
    String getCodeTypeUrl(String userId);

    /**
     * Returns endpoint URL for use verification
     */
    String getUseVerifications(String userId);

    /**
     * Returns DELETE verification endpoint url
     */
    String getDeleteVerifications(String userId);

    /**
     * Returns CONFIRM endpoint url
     */
    String getConfirmPhoneVerification(String userId, String deviceId);

    /**
     * Returns refresh balance endpoint url
     */
    String getRefreshBalanceUrl(String userId);

    /**
     * Returns the endpoint URL for Configuration
     *
     * @return Configuration endpoint URL
     */
    String getConfigurationUrl(String platform, String udid, String carrier);

    /**
     * Returns Auth check endpoint
     */
    String getTicketGettingUrl();

    /**
     * Returns the rate plan lookup endpoint URL
     */
    String getRateplanLookup(String srcNumber, String dstNumber, String carrier, String cc2, String cc3, String projection);

    /**
     * Returns the media server URL
     */
    String getMediaServerURL();

    /**
     * Returns getMatchingSingleContact URL with given user ID
     */
    String getMatchingSingleContact(String userId, String matchable);

    /**
     * Returns getMatchingSingleContact URL with given user ID, takes ContactMethod
     */
    String getMatchingSingleContact(ContactMethod contactType, String matchable);

    /**
     * Returns get MatchingMultipleContacts URL
     * @return get address book  end point URL
     */
    String getMatchingMultipleContacts(String userId);

    String getMatchingUrl();

    /**
     * Return Group Find ByJid
     */
    String getBulkFindByJidUrl(String users, String userId, int cid);

    /**
     * Returns find By Jid URL
     */
    String getFindByJidUrl();

    /**
     * Returns address user matchable URL
     *
     */
    String getAddressUserMatchable(String userId);

    /**
     * Returns address verification URL
     *
     */
    String getAddressVerification();

    String getUserUrl();

    /**
     * Returns mark as read URL
     *
     * @return mark as read endpoint URL
     */
    String getMarkAsReadUrl();

    /**
     * Returns device registration Patch path
     *
     * @return register patch end point URL
     */
    String getDeviceRegistationPatchPath(final String registrationToken);

    /**
     * Returns refresher endpoint URL
     */
    String getTrackedMatchables(String userId, String lastseen);

    /**
     * Returns endpoint url for the list of supported locales
     * @param platform the platform that the call is requesting locales for
     */
    String getAvailableLocales(String platform);

    String getBlockingUrl();

    String getLabSipServer();

    String getStageSipServer();

    String getQaSipServer();

    String getWestHemSipServer();

    String getEastHemSipServer();

    int getXmppPort();

    String getNetwork();

    String getXmppServerDomain();

    String getCallingPlatform();

    String getCreatePersonaUrl();

    String getGetPersonaUrl(); //get persona

    boolean isLocalUri(final String url);

    /**
     * Whether the url points at the Plumbus slide image server, whose requests carry the SSO ticket.
     */
    boolean isPlumbusSlideImageServerURL(String url);

    String getCallHistoryMarkAsReadUrl();

    /**
     * The overloads differ by input shape: key/value pairs, or many values under one key. The
     * forms with a boolean let the caller choose whether values are encoded.
     */
    String appendBodyParameterToUrl(List<Pair<String, String>> keyValue);

    String appendBodyParameterToUrl(List<String> values, String key);

    String appendBodyParameterToUrl(List<String> values, String key, boolean encode);

    String appendBodyParameterToUrl(List<Pair<String, String>> keyValue, boolean encode);

    /**
     * Pages by an int cid. The conversation-id overload takes a String id plus a page number
     * instead.
     */
    String getCallLogPaginatedUrl(String userId, String jid, int cid);

    String getCallLogPaginatedUrlByConversationId(String userId, String jid, String cid, int page);

    String getCallLogUrl(String userId, String jid);

    /**
     * Same int cid paging as the call log form, with an explicit limit on the results.
     */
    String getConversationPaginatedUrl(String userId, String jid, int cid, int limit);

    /**
     * Page-based form taking a String conversation id, matching the call log variant.
     */
    String getConversationPaginatedUrlByConversationId(String userId, String jid, String cid, int page);

    String getConversationUrl(String userId, String jid);

    String getDeleteConversationUrl();

    String getDeleteCallHistoryUrl();

    String getLoginUrl();

    String getChangePassord(String email);

    String getResetPassword();

    String getFacebookAuthUrl();

    String getGoogleAuthUrl();

    String getDataBalance();

    String getLowestRate(String carrierId, String countryCode, String fromNumber, String destNumber);

    String getGetTptnUrl(String userId);

    String getNewTPTNByLocaleIdUrl(String localeId);

    String getReclaimTptnUrl(String token, String deviceUDID);

    String getAuthenticateSocialUrl();

    String getDeviceLogoutUrl(String deviceId, String deviceUDID, String jid);

    String getDeviceRegistrationV2CreateUrl();

    String getDeviceRegistrationV2UpdateUrl(String deviceId, String deviceUDID, String pushToken);

    String getRegisterSimCardUrl(String iccid);

    String getLifeLineFormUrl();

    String getLifeLineStatusUrl();

    String getListBlockingUrl();

    String getRegisterUrl();

    String getUserAttributesUrl(String userId);

    String getRegisterPurchaseUrl();

    String getProductListUrl(String productId, String type, String productType, int countryId, String locale);

    String getProductTranslationUrl(String productId, String locale);

    String getFindGameUrl(final String platformName, final String version);

    String getGamesStatusUrl(final String gameID, final String boardID);

    String getGameUpdateUrl(final String gameID);

    String getGameReplayUrl(final String gameID);

    String getGameInviteUrl(String userId);

    String getGameAcceptanceUrl(final String gameID);

    String getPayGardenUrl(String token);

    String getPayGardenPostBackUrl();

    String getInviteUrl(String userId);

    String getEarningLedgerUrl(String token, int earningLedgerId, int amount);

    String getSambaVideoADAvailabilityCheckUrl(String countryCode2, String countryISO, String gender, String age, String searchQuery, String language);

    String getTrendingGifsUrl(int limit);

    String getSearchGifUrl(String query);

    String getSambaVideoAdGridUrl(String countryCode2, String countryISO, String gender, String age, String language);

    String getStickersUrl(String locale);

    String getAnalyticUrl();

    String getUserDevicesUrl();

    String getFetchEmojitonesUrl();

    boolean isNexplusMediaServer(String httpUrl);

    boolean useNewTgtVersion();

    /**
     * Two checks, one on a bare status code and one on a whole Response, so a code can be tested
     * without a Response.
     */
    boolean isSuccessful(int code);

    boolean isSuccessful(Response response);


}
