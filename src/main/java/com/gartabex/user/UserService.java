package com.gartabex.user;

import com.gartabex.data.User;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;

/**
 * Also a GartaBexAPI.StateChangeListener, so every implementation must handle API state changes in
 * addition to the methods declared here.
 */
public interface UserService extends Destroyable, GartaBexAPI.StateChangeListener {

    /**
     * Interface constants are implicitly public static final. All codes from 5001 to 5013 are
     * distinct, but 5004 and 5005 are declared out of order, so check a new code against the whole
     * list, not just the last line.
     */
    int LOGIN_FAILED_GETTING_TICKET_FAILED = 5001;
    int REGISTER_FAILED_GETTING_TICKET_FAILED = 5002;
    int REGISTER_FAILED_CREATING_USER_FAILED = 5003;
    int LOGIN_FAILED_REQUESTING_USER_FAILED = 5005;
    int REGISTER_FAILED_REQUESTING_USER_FAILED = 5004;
    int LOGIN_FAILED_GETTING_USER_URL_FAILED = 5006;
    int REGISTER_FAILED_GETTING_USER_URL_FAILED = 5007;
    int REGISTER_FAILED_USERNAME_TAKEN_TEXTPLUS = 5008;
    int REGISTER_FAILED_USERNAME_TAKEN_GARTABEX = 5009;
    int LOGIN_FAILED_WRONG_USERNAME_OR_PASSWORD = 5010;
    int REGISTER_FAILED_BAD_DATA = 5011;
    int REGISTER_FAILED_UNKNOWN_SERVER_ERROR = 5012;
    int LOGIN_USER_BANNED = 5013;

    /**
     * This will change the current user's password with the provided one
     *
     * @param username this should be the current user's username
     * @param current  the current user's current password
     * @param newPwd   the user new password
     */
    void changePassword(String username, String current, String newPwd);

    /**
     * Asks for a password reset mail to the account of this login (user name or e-mail address).
     *
     * @return the HTTP status of the request
     */
    int requestPasswordReset(String login);

    /**
     * Deletes the matchable with the given id.
     */
    void deleteMatchable(String id);

    /**
     * This will fetch the current user
     */
    void fetchUser(String id);

    /**
     * Logs in with the given credentials.
     *
     * @param id        this can be either username or email
     */
    void login(String id, String password, String userAgent, String locale);

    /**
     * Logs in with the stored authentication details.
     */
    boolean loginWithPreviousPersona();

    /**
     * This will clear the current user's authentication details
     */
    void logout();

    void updatePersonaName(String newName, String newLastName, String personaId);

    void registerUser(String userName, String password, String transitionId, String locale, String currency, long timestamp, String client, String emailStatus, boolean optIn);

    /**
     * This will refetch the current user balance
     */
    void refreshUserBalance();

    int validateEmailLoginFields(String username, String password);

    void getEarningLedger(int monthsBack);

    /**
     * Provider-based login, separate from the username/password overload above.
     * AuthenticationProvider allows only FACEBOOK or GOOGLE.
     */
    void login(String accountURL, AuthenticationProvider authenticationProvider);

    void unRegisterUserListener(UserListener userListener);

    void registerUserListener(UserListener userListener);

    void uploadAvatar(String filePath, String fileKey, Object userData);

    User getLoggedInUser();


    boolean isLoggedIn();

    void logoutDevice(User user, String deviceRegistrationId, int pushType, String manufacturer, String product, String build,
                      String registrationResult, boolean enableDoNotDisturb);

    /**
     * A shorter overload that omits the push type and the device manufacturer, product and build
     * strings.
     */
    void logoutDevice(User user, String deviceRegistrationId, String registrationResult, boolean enableDoNotDisturb);

    String getFacebookUrl();

    void fetchUserSync(String id);

    void updateDevice(User user, String deviceRegistrationId, int pushType, String manufacturer, String product, String build,
                      String registrationResult, String carrierName);

    /**
     * The two updateDevice overloads differ only in their last parameter, a String carrierName or
     * a boolean enableNotifications. The type of that argument decides which one runs.
     */
    void updateDevice(User user, String deviceRegistrationId, int pushType, String manufacturer, String product, String build,
                      String registrationResult, boolean enableNotifications);

    void refreshUserBalanceDelayed(long futureTimeMillis);

    void registerDevice(User user, String deviceRegistrationId, int pushType, String manufacturer, String product, String build,
                        String registrationResult);

    /**
     * This overload puts carrierName before registrationResult, while updateDevice puts it after.
     * Both are Strings, so swapping them still compiles.
     */
    void registerDevice(User user, String deviceRegistrationId, int pushType, String manufacturer, String product, String build,
                        String carrierName, String registrationResult);

    void registerAuthenticationListener(AuthenticationListener authenticationListener);

    void unRegisterAuthenticationListener(AuthenticationListener authenticationListener);

    void registerChangePassword(BaseResponseHandler BaseResponseHandler);

    void unRegisterChangePassword(BaseResponseHandler baseResponseHandler);

    enum AuthenticationProvider {
        FACEBOOK, GOOGLE
    }
}
