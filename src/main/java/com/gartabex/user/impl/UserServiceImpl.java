/*
 * Runs the account lifecycle against the backend: registration, login, restoring a session from
 * stored tickets, logout, password and persona changes, balance and earning-ledger fetches, and
 * device push registration. Most public calls queue their network work on the shared executor and
 * return at once. Results reach AuthenticationListeners through uiHandler.runOnUiThread, and reach
 * password-change handlers through sendEmptyMessage. Login has two phases:
 * NetworkService.createTickets, then fetchLoggedInUser, which resolves the user URL, loads the
 * user, and saves the tickets and the last persona identifier. The volatile loggedInUser is the
 * state most calls read first; destroy cancels the balance timer and drops all listeners.
 */
package com.gartabex.user.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.contacts.ContactsService;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.impl.PersonaImpl;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.messaging.MessageService;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.mvno.MvnoService;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.DevicePostOrPatch;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.requests.Login;
import com.gartabex.network.requests.PasswordResetValue;
import com.gartabex.network.responses.BalanceLedger;
import com.gartabex.network.responses.Device;
import com.gartabex.network.responses.EarningLedgerBody;
import com.gartabex.network.responses.GetUserUrlResponse;
import com.gartabex.network.responses.Links;
import com.gartabex.network.responses.RefreshBalanceResponse;
import com.gartabex.network.responses.Response;
import com.gartabex.network.responses.UseBalancesData;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.user.BlockingService;
import com.gartabex.user.UserListener;
import com.gartabex.user.UserService;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.TimeTrackingUtil;
import com.gartabex.util.Validator;
import com.gartabex.voice.CallingService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * The account: registration, login (CAS tickets through NetworkService, then the user resource),
 * the user restored from the stored persona's tickets at start, logout, password change, persona
 * name, avatar, balance, earning ledger and the device's push registration. AuthenticationListeners
 * hear the outcomes on the UI thread.
 */
public class UserServiceImpl implements UserService {

    private static final String TAG = "UserServiceImpl";
    /**
     * Prefix of the storage key that holds a persona's device URL; deviceKey appends "_" and the
     * persona's JID.
     */
    private static final String DEVICE_URL = "pref_key_device_url";
    /**
     * A month counted as 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. That exceeds int's
     * 2,147,483,647, so the 30L keeps the product in long arithmetic.
     */
    private static final long MONTH_MILLIS = 30L * 24 * 60 * 60 * 1000;
    /**
     * Entries requested per earning-ledger page.
     */
    private static final int LEDGER_PAGE_SIZE = 50;

    private final GartaBexAPI api;
    private final NetworkService networkService;
    private final StorageWrapper storage;
    private final UIHandler uiHandler;
    private final ExecutorService executor;
    private final ImageLoaderService imageLoaderService;
    private final NotificationHandlerWrapper notificationHandler;
    private final UrlHelper urlHelper;
    private final MvnoService mvnoService;
    private final NPAnalyticsManager npAnalyticsManager;
    private final BlockingService blockingService;
    /**
     * These three are injected after construction by setter, not final. contactsService is checked
     * for null before fetchLoggedInUser uses it.
     */
    private MessageService messageService;
    private ContactsService contactsService;
    private CallingService callingService;

    /**
     * Copy-on-write lists let the notification loops iterate while other threads register or
     * unregister, without a ConcurrentModificationException.
     */
    private final List<AuthenticationListener> authenticationListeners = new CopyOnWriteArrayList<>();
    private final List<UserListener> userListeners = new CopyOnWriteArrayList<>();
    private final List<BaseResponseHandler> changePasswordHandlers = new CopyOnWriteArrayList<>();
    /**
     * Gson can't instantiate the Persona interface, so this adapter builds a PersonaImpl for every
     * Persona-typed field. fetchLoggedInUser depends on it to parse User.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Persona.class, new JsonDeserializer<Persona>() {
        @Override
        public Persona deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return context.deserialize(json, PersonaImpl.class);
        }
    }).create();

    /**
     * Volatile because executor threads write it and callers on other threads read it; null means
     * no one is logged in.
     */
    private volatile User loggedInUser;
    /**
     * getEarningLedger replaces this whole list only after all pages have loaded. Readers
     * therefore see either the old list or the complete new one, never a partial one.
     */
    private volatile List<BalanceLedger> earningLedger = Collections.emptyList();
    /**
     * Created lazily by refreshUserBalanceDelayed and cancelled in destroy; both methods hold this
     * object's monitor.
     */
    private Timer balanceTimer;

    /** The user resource, parsed as JSON (its persona is an interface Gson can't make by itself). */
    private static final class UserResponse extends Response {
        @Override
        public Class<?> getResponseBodyClass() {
            return JsonObject.class;
        }
    }

    /** An answer whose body is not read. */
    private static final class StatusResponse extends Response {
        @Override
        public Class<?> getResponseBodyClass() {
            return JsonObject.class;
        }
    }

    /**
     * The body is parsed as EarningLedgerBody; its next-page number drives the paging loop in
     * getEarningLedger.
     */
    private static final class LedgerResponse extends Response {
        @Override
        public Class<?> getResponseBodyClass() {
            return EarningLedgerBody.class;
        }
    }

    public UserServiceImpl(GartaBexAPI api, NetworkService networkService, StorageWrapper storage, UIHandler uiHandler,
                           ExecutorService executor, ImageLoaderService imageLoaderService,
                           NotificationHandlerWrapper notificationHandler, UrlHelper urlHelper, MvnoService mvnoService,
                           NPAnalyticsManager npAnalyticsManager, BlockingService blockingService) {
        this.api = api;
        this.networkService = networkService;
        this.storage = storage;
        this.uiHandler = uiHandler;
        this.executor = executor;
        this.imageLoaderService = imageLoaderService;
        this.notificationHandler = notificationHandler;
        this.urlHelper = urlHelper;
        this.mvnoService = mvnoService;
        this.npAnalyticsManager = npAnalyticsManager;
        this.blockingService = blockingService;
    }

    public void setMessageService(MessageService messageService) {
        this.messageService = messageService;
    }

    public void setContactsService(ContactsService contactsService) {
        this.contactsService = contactsService;
    }

    public void setCallingService(CallingService callingService) {
        this.callingService = callingService;
    }

    /** At start: the user of the stored persona's tickets, fetched again from the server. */
    public void restoreLoggedInUser() {
        // The boolean result is dropped; listeners hear the outcome only if the background fetch
        // is actually queued.
        loginWithPreviousPersona();
    }

    @Override
    public boolean loginWithPreviousPersona() {
        // With no stored identifier, or with tickets that can't be restored for it, the method
        // returns false and queues nothing.
        String jid = storage.getLastLoggedInPersonaIdentifier();
        if (jid == null || !networkService.restoreTickets(jid)) {
            return false;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // isRetry is true, so listeners can tell a restored session from a fresh login.
                Response response = fetchLoggedInUser(false, true);
                // fetchLoggedInUser returns whichever response failed, so a 401 from either the
                // user-URL request or the user request clears the restored tickets; other failures
                // keep them.
                if (response.getResponseCode() == 401) {
                    networkService.clearTickets();
                }
            }
        });
        // True only means the fetch was queued, not that the user was loaded.
        return true;
    }

    @Override
    public void registerUser(final String userName, final String password, final String transitionId,
                             final String locale, final String currency, final long timestamp, final String client,
                             final String emailStatus, final boolean optIn) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // LinkedHashMap keeps the fields in the order they are put.
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("username", userName);
                body.put("password", password);
                // The username is also sent as "email" only when Validator judges it a valid
                // address.
                if (Validator.isEmailValid(userName) == Validator.VALID) {
                    body.put("email", userName);
                }
                body.put("transitionId", transitionId);
                body.put("locale", locale);
                body.put("currency", currency);
                body.put("timestamp", timestamp);
                body.put("client", client);
                body.put("emailStatus", emailStatus);
                body.put("optIn", optIn);
                Response response = networkService.send(
                        new GartabexRequest(urlHelper.getRegisterUrl(), UrlHelper.HTTP_POST, body), new StatusResponse());
                int code = response.getResponseCode();
                if (!urlHelper.isSuccessful(code)) {
                    // Statuses are checked in order: 409 gives username taken, 400 bad data, any
                    // status from 500 up an unknown server error, and anything else creating-user
                    // failed. The raw status is sent as the sub-code, so a 503 gives
                    // REGISTER_FAILED_UNKNOWN_SERVER_ERROR with sub-code 503.
                    notifyRegistrationFailed(code == 409 ? REGISTER_FAILED_USERNAME_TAKEN_GARTABEX
                            : code == 400 ? REGISTER_FAILED_BAD_DATA
                            : code >= 500 ? REGISTER_FAILED_UNKNOWN_SERVER_ERROR
                            : REGISTER_FAILED_CREATING_USER_FAILED, code);
                    return;
                }
                // Registration success is posted before the login starts on this worker thread.
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (AuthenticationListener listener : authenticationListeners) {
                            listener.onRegistrationSuccess();
                        }
                    }
                });
                // registration=true sends any login failure to onRegistrationFailed instead of
                // onLoginFailed, and marks the success as a registration event.
                loginSync(credentials(userName, password), true);
            }
        });
    }

    /**
     * The id goes under the "email" key even when it is not an address.
     */
    private static Map<String, String> credentials(String id, String password) {
        Map<String, String> credentials = new LinkedHashMap<>();
        credentials.put("email", id);
        credentials.put("password", password);
        return credentials;
    }

    /**
     * Returns at once; the outcome arrives through AuthenticationListener callbacks on the UI
     * thread.
     */
    @Override
    public void login(final String id, final String password, String userAgent, String locale) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loginSync(credentials(id, password), false);
            }
        });
    }

    /**
     * For provider-based login, a Login object carrying the account URL and provider serves as the
     * ticket credentials.
     */
    @Override
    public void login(final String accountURL, final AuthenticationProvider authenticationProvider) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loginSync(new Login(accountURL, authenticationProvider), false);
            }
        });
    }

    /**
     * Runs on an executor thread. A 401 maps to wrong username or password, a 403 to banned, and
     * anything else to a getting-ticket failure whose constant depends on registration. During
     * registration, 401 and 403 still use the LOGIN_ constants but go through
     * onRegistrationFailed; a 500 there gives REGISTER_FAILED_GETTING_TICKET_FAILED with sub-code
     * 500.
     */
    private void loginSync(Object credentials, boolean registration) {
        int code = networkService.createTickets(credentials);
        if (!urlHelper.isSuccessful(code)) {
            notifyLoginFailed(registration, code == 401 ? LOGIN_FAILED_WRONG_USERNAME_OR_PASSWORD
                    : code == 403 ? LOGIN_USER_BANNED
                    : registration ? REGISTER_FAILED_GETTING_TICKET_FAILED : LOGIN_FAILED_GETTING_TICKET_FAILED, code);
            return;
        }
        fetchLoggedInUser(registration, false);
    }

    /**
     * The user resource of the tickets held (its URL first): the logged-in user from now on, its
     * persona the one the tickets are stored under; listeners hear of it.
     */
    private Response fetchLoggedInUser(boolean registration, boolean isRetry) {
        // The first request goes to the user-URL endpoint, whose Links body holds the self href of
        // the user behind the current tickets.
        GetUserUrlResponse urlResponse = networkService.send(
                new GartabexRequest(urlHelper.getUserUrl(), UrlHelper.HTTP_GET, null), new GetUserUrlResponse());
        Links links = (Links) urlResponse.getResponseBody();
        if (!urlHelper.isSuccessful(urlResponse) || links == null || links.getData() == null) {
            notifyLoginFailed(registration, registration ? REGISTER_FAILED_GETTING_USER_URL_FAILED
                    : LOGIN_FAILED_GETTING_USER_URL_FAILED, urlResponse.getResponseCode());
            return urlResponse;
        }
        // The self href is a URI template. Removing "{?projection}" leaves the plain URL, to which
        // the inline projection is appended; for example ".../users/7{?projection}" becomes
        // ".../users/7" followed by PROJECTION_INLINE_2.
        String userUrl = links.getData().getSelf().getSelfRef().replace("{?projection}", "");
        UserResponse userResponse = networkService.send(
                new GartabexRequest(userUrl + UrlHelper.PROJECTION_INLINE_2, UrlHelper.HTTP_GET, null),
                new UserResponse());
        if (!urlHelper.isSuccessful(userResponse) || userResponse.getResponseBody() == null) {
            notifyLoginFailed(registration, registration ? REGISTER_FAILED_REQUESTING_USER_FAILED
                    : LOGIN_FAILED_REQUESTING_USER_FAILED, userResponse.getResponseCode());
            return userResponse;
        }
        // Parsed with this class's Gson so that the Persona adapter applies.
        final User user = gson.fromJson((JsonObject) userResponse.getResponseBody(), User.class);
        // loggedInUser is set before tickets are saved and before listeners are told, so
        // isLoggedIn is already true when onLoginSuccess runs.
        loggedInUser = user;
        // Tickets and the last persona identifier are both stored under the current persona;
        // loginWithPreviousPersona reads the identifier back at the next start.
        networkService.saveTickets(user.getCurrentPersona());
        storage.saveLastLoggedInPersonaIdentifier(user.getCurrentPersona());
        // The device contacts are matched for the user now logged in.
        if (contactsService != null) {
            contactsService.getContacts(true);
        }
        // Copied into final locals for the anonymous Runnable, since the parameters are not final.
        final boolean isRegistrationEvent = registration;
        final boolean retry = isRetry;
        uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (AuthenticationListener listener : authenticationListeners) {
                    listener.onLoginSuccess(user, isRegistrationEvent, retry);
                }
            }
        });
        // Returned so loginWithPreviousPersona can check the status; on success this is the user
        // response.
        return userResponse;
    }

    private void notifyLoginFailed(final boolean registration, final int errorCode, final int errorSubCode) {
        // A registration flow reports every failure, including the ticket and user-fetch steps,
        // through onRegistrationFailed.
        if (registration) {
            notifyRegistrationFailed(errorCode, errorSubCode);
            return;
        }
        uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (AuthenticationListener listener : authenticationListeners) {
                    listener.onLoginFailed(errorCode, errorSubCode);
                }
            }
        });
    }

    private void notifyRegistrationFailed(final int errorCode, final int errorSubCode) {
        uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (AuthenticationListener listener : authenticationListeners) {
                    listener.onRegistrationFailed(errorCode, errorSubCode);
                }
            }
        });
    }

    @Override
    public void logout() {
        // loggedInUser is cleared at once on the caller's thread, so isLoggedIn turns false before
        // the background device logout and ticket clearing run.
        final User user = loggedInUser;
        loggedInUser = null;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (user != null) {
                    Persona persona = user.getCurrentPersona();
                    // The device logout runs before clearTickets. Listeners hear only after both,
                    // with sub-code 0 and the user as it was, which is null if no one was logged
                    // in.
                    logoutDeviceSync(persona, storage.getStringValue(deviceKey(persona)));
                }
                networkService.clearTickets();
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (AuthenticationListener listener : authenticationListeners) {
                            listener.onLoggedOut(user, 0);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void fetchUser(final String id) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                fetchUserSync(id);
            }
        });
    }

    /** The current user again from the server (the id is the current user's). */
    @Override
    public void fetchUserSync(String id) {
        // The id is ignored. With no logged-in user nothing is fetched, so this never logs anyone
        // in. Success replaces loggedInUser and fires onLoginSuccess with isRetry true; failure
        // fires onLoginFailed.
        if (loggedInUser != null) {
            fetchLoggedInUser(false, true);
        }
    }

    /** Asks the server to mail a password reset to the account of this login; blocks, so not on the UI thread. */
    @Override
    public int requestPasswordReset(String login) {
        // Returns the raw HTTP status, such as 200 or 404; the caller decides what counts as
        // success.
        return networkService.send(new GartabexRequest(urlHelper.getForgotPassword(), UrlHelper.HTTP_POST,
                new PasswordResetValue(login)), new StatusResponse()).getResponseCode();
    }

    /** The outcome goes to the registered handlers as the message's what: the HTTP status. */
    @Override
    public void changePassword(final String username, final String current, final String newPwd) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> body = new LinkedHashMap<>();
                body.put("currentPassword", current);
                body.put("newPassword", newPwd);
                Response response = networkService.send(new GartabexRequest(urlHelper.getChangePassord(username),
                        UrlHelper.HTTP_PATCH, body), new StatusResponse());
                // Every registered handler receives the same status, success or not.
                for (BaseResponseHandler handler : changePasswordHandlers) {
                    handler.sendEmptyMessage(response.getResponseCode());
                }
            }
        });
    }

    /** The matchable (an address the user is found by) is named by its address. */
    @Override
    public void deleteMatchable(final String id) {
        // The user is read once, so the queued task works with the user of this moment even if
        // logout clears the field meanwhile. With no user, no request is made.
        final User user = loggedInUser;
        if (user == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The address goes as a "value" query parameter built by appendBodyParameterToUrl;
                // the answer is not checked.
                networkService.send(new GartabexRequest(urlHelper.getAddressUserMatchable(user.getUserId())
                        + "?" + urlHelper.appendBodyParameterToUrl(Collections.singletonList(id), "value"),
                        UrlHelper.HTTP_DELETE, null), new StatusResponse());
            }
        });
    }

    @Override
    public void updatePersonaName(final String newName, final String newLastName, final String personaId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> body = new LinkedHashMap<>();
                body.put("firstName", newName);
                body.put("lastName", newLastName);
                Response response = networkService.send(new GartabexRequest(
                        urlHelper.getCreatePersonaUrl() + "/" + personaId, UrlHelper.HTTP_PATCH, body),
                        new StatusResponse());
                // The user is refetched only on success, so loggedInUser picks up the new name.
                // The personaId passed on is ignored by fetchUserSync.
                if (urlHelper.isSuccessful(response)) {
                    fetchUserSync(personaId);
                }
            }
        });
    }

    @Override
    public void refreshUserBalance() {
        // The user is captured before queuing; the balance is written onto that object even if the
        // logged-in user has changed by then.
        final User user = loggedInUser;
        if (user == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RefreshBalanceResponse response = networkService.send(new GartabexRequest(
                        urlHelper.getRefreshBalanceUrl(user.getUserId()), UrlHelper.HTTP_GET, null),
                        new RefreshBalanceResponse());
                UseBalancesData data = (UseBalancesData) response.getResponseBody();
                if (urlHelper.isSuccessful(response) && data != null && data.getUserData() != null) {
                    // Only a balance whose "currency" equals the user's currency type is applied.
                    // With no currency type, every balance is applied in turn and the last one
                    // wins: USD 5.0 then EUR 3.0 leaves 3.0.
                    for (JsonObject balance : data.getUserData().getUserBalances()) {
                        if (user.getCurrencyType() == null
                                || user.getCurrencyType().equals(balance.get("currency").getAsString())) {
                            user.setBalance(balance.get("balance").getAsDouble());
                        }
                    }
                }
            }
        });
    }

    @Override
    public synchronized void refreshUserBalanceDelayed(long futureTimeMillis) {
        if (balanceTimer == null) {
            // A daemon timer, so its thread does not keep the JVM alive.
            balanceTimer = new Timer("balance", true);
        }
        // Each call adds another one-shot task to the same timer; earlier tasks stay scheduled.
        // The delay is the target time minus now, floored at 0: a target 5,000 ms ahead waits
        // 5,000 ms, and one already past runs at once.
        balanceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshUserBalance();
            }
        }, Math.max(0, futureTimeMillis - TimeTrackingUtil.getCurrentTime()));
    }

    /** Validator.VALID when both are given and the id, if it looks like an e-mail address, is a valid one. */
    @Override
    public int validateEmailLoginFields(String username, String password) {
        // A whitespace-only username fails, but the password is checked only for emptiness, so "
        // " passes as a password.
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            return Validator.INVALID;
        }
        // An id without "@" is accepted as it is; "bob" with password "x" gives VALID, while
        // "bob@" is judged by Validator on its trimmed form.
        return username.contains("@") ? Validator.isEmailValid(username.trim()) : Validator.VALID;
    }

    /** The ledger entries of the last monthsBack months, page after page; see getEarningLedgerEntries. */
    @Override
    public void getEarningLedger(final int monthsBack) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // MONTH_MILLIS is long, so the product is long: 3 months back is 7,776,000,000 ms
                // before now.
                long since = TimeTrackingUtil.getCurrentTime() - monthsBack * MONTH_MILLIS;
                List<BalanceLedger> entries = new ArrayList<>();
                int page = 0;
                // Pages start at 0 and follow getNextPage until it is 0 or less. Every page is
                // fetched whatever its dates, and only entries created at or after the cutoff are
                // kept.
                do {
                    LedgerResponse response = networkService.send(new GartabexRequest(
                            urlHelper.getEarningLedgerUrl(null, page, LEDGER_PAGE_SIZE), UrlHelper.HTTP_GET, null),
                            new LedgerResponse());
                    EarningLedgerBody body = (EarningLedgerBody) response.getResponseBody();
                    if (!urlHelper.isSuccessful(response) || body == null || body.getBalanceLedger() == null) {
                        // Any failed page abandons the whole run and leaves earningLedger as it
                        // was.
                        return;
                    }
                    for (BalanceLedger entry : body.getBalanceLedger()) {
                        if (entry.getCreatedDate() >= since) {
                            entries.add(entry);
                        }
                    }
                    page = body.getNextPage();
                } while (page > 0);
                // Published in a single assignment after the last page.
                earningLedger = entries;
            }
        });
    }

    /**
     * Empty list until a getEarningLedger run completes; failed runs leave it unchanged.
     */
    public List<BalanceLedger> getEarningLedgerEntries() {
        return earningLedger;
    }

    @Override
    public void uploadAvatar(final String filePath, String fileKey, final Object userData) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The refetch follows the upload call on the same worker thread; fetchUserSync
                // does nothing when no one is logged in.
                imageLoaderService.uploadImage(filePath, ImageLoaderService.MultiMediaAssetType.LARGE_IMAGE, null,
                        userData);
                fetchUserSync(null);
            }
        });
    }

    @Override
    public User getLoggedInUser() {
        return loggedInUser;
    }

    @Override
    public boolean isLoggedIn() {
        return loggedInUser != null;
    }

    @Override
    public String getFacebookUrl() {
        return urlHelper.getFacebookAuthUrl();
    }

    @Override
    public void registerDevice(User user, String deviceRegistrationId, int pushType, String manufacturer,
                               String product, String build, String registrationResult) {
        // Overload that passes no carrier name.
        registerDevice(user, deviceRegistrationId, pushType, manufacturer, product, build, null, registrationResult);
    }

    /** Posts this device with its push token; the device's URL is kept for updates and logout. */
    @Override
    public void registerDevice(final User user, final String deviceRegistrationId, final int pushType,
                               final String manufacturer, final String product, final String build,
                               String carrierName, String registrationResult) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Persona persona = user.getCurrentPersona();
                // The device description joins manufacturer and product with one space, such as
                // "maker model", and carries this persona's stored device id, the push token,
                // "FCM", the calling platform, push type and build.
                Device device = new Device(storage.getPackageName(), storage.getAppPackageVersion(),
                        manufacturer + " " + product, true, deviceRegistrationId, storage.getDeviceId(persona),
                        null, "FCM", urlHelper.getCallingPlatform(), pushType, build);
                Response response = networkService.send(new GartabexRequest(
                        urlHelper.getDeviceRegistrationV2CreateUrl(), UrlHelper.HTTP_POST,
                        new DevicePostOrPatch(device)), new StatusResponse());
                // The Location header is taken as the device's URL and stored per persona, for
                // updateDevice, logoutDevice and logout. Without that header nothing is saved, and
                // those calls then skip the device.
                if (urlHelper.isSuccessful(response) && response.getHeaderLocation() != null) {
                    storage.saveStringValue(deviceKey(persona), response.getHeaderLocation());
                }
            }
        });
    }

    private static String deviceKey(Persona persona) {
        // A persona whose JID is "a@host" gives "pref_key_device_url_a@host", so each persona
        // keeps its own device URL.
        return DEVICE_URL + "_" + JidUtil.getJid(persona.getJidContactMethod());
    }

    @Override
    public void updateDevice(User user, String deviceRegistrationId, int pushType, String manufacturer,
                             String product, String build, String registrationResult, String carrierName) {
        // This overload always asks for notifications to be enabled.
        updateDevice(user, deviceRegistrationId, pushType, manufacturer, product, build, registrationResult, true);
    }

    @Override
    public void updateDevice(final User user, final String deviceRegistrationId, final int pushType,
                             String manufacturer, String product, String build, String registrationResult,
                             final boolean enableNotifications) {
        // Read on the caller's thread. With no stored device URL, because the device was never
        // registered or was already logged out, no update is sent.
        final String deviceUrl = storage.getStringValue(deviceKey(user.getCurrentPersona()));
        if (deviceUrl == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                networkService.send(new GartabexRequest(deviceUrl, UrlHelper.HTTP_PATCH,
                        new DevicePostOrPatch(deviceRegistrationId, enableNotifications,
                                storage.getAppPackageVersion(), "FCM", pushType)), new StatusResponse());
            }
        });
    }

    @Override
    public void logoutDevice(User user, String deviceRegistrationId, int pushType, String manufacturer,
                             String product, String build, String registrationResult, boolean enableDoNotDisturb) {
        // Delegates to the shorter overload; push type and device details are not sent on logout.
        logoutDevice(user, deviceRegistrationId, registrationResult, enableDoNotDisturb);
    }

    /** Tells the server this device's push registration ends (its device URL is forgotten). */
    @Override
    public void logoutDevice(final User user, String deviceRegistrationId, String registrationResult,
                             boolean enableDoNotDisturb) {
        final Persona persona = user.getCurrentPersona();
        // Skipped when no URL is stored, so once a logout has succeeded a second one for the same
        // persona sends nothing.
        final String deviceUrl = storage.getStringValue(deviceKey(persona));
        if (deviceUrl == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                logoutDeviceSync(persona, deviceUrl);
            }
        });
    }

    private void logoutDeviceSync(Persona persona, String deviceUrl) {
        // logout passes the stored URL without checking it first, so the null case is handled
        // here.
        if (deviceUrl == null) {
            return;
        }
        // The device id is the last path segment of the stored URL: ".../devices/42" gives "42",
        // and a URL with no '/' yields the whole string.
        String deviceId = deviceUrl.substring(deviceUrl.lastIndexOf('/') + 1);
        Response response = networkService.send(new GartabexRequest(urlHelper.getDeviceLogoutUrl(deviceId,
                storage.getDeviceId(persona), JidUtil.getJid(persona.getJidContactMethod())),
                UrlHelper.HTTP_POST, null), new StatusResponse());
        // The stored URL is cleared only on success, so a failed logout can be tried again with
        // the same URL.
        if (urlHelper.isSuccessful(response)) {
            storage.saveStringValue(deviceKey(persona), null);
        }
        Logger.debug(TAG, "device logout " + response.getResponseCode());
    }

    @Override
    public void registerAuthenticationListener(AuthenticationListener authenticationListener) {
        // Registering the same listener twice has no effect.
        if (!authenticationListeners.contains(authenticationListener)) {
            authenticationListeners.add(authenticationListener);
        }
    }

    @Override
    public void unRegisterAuthenticationListener(AuthenticationListener authenticationListener) {
        authenticationListeners.remove(authenticationListener);
    }

    @Override
    public void registerUserListener(UserListener userListener) {
        if (!userListeners.contains(userListener)) {
            userListeners.add(userListener);
        }
    }

    @Override
    public void unRegisterUserListener(UserListener userListener) {
        userListeners.remove(userListener);
    }

    @Override
    public void registerChangePassword(BaseResponseHandler baseResponseHandler) {
        if (!changePasswordHandlers.contains(baseResponseHandler)) {
            changePasswordHandlers.add(baseResponseHandler);
        }
    }

    @Override
    public void unRegisterChangePassword(BaseResponseHandler baseResponseHandler) {
        changePasswordHandlers.remove(baseResponseHandler);
    }

    /**
     * The foreground and background hooks do nothing here.
     */
    @Override
    public void changedToForeground() {
    }

    @Override
    public void changedToBackground() {
    }

    @Override
    public void changedToForegroundFromDelayed() {
    }

    @Override
    public void changedToBackgroundWithDelay() {
    }

    /**
     * Synchronized with refreshUserBalanceDelayed, so the timer can't be recreated while it is
     * being cancelled; a later call creates a fresh timer. Tasks already queued on the executor
     * still run and may find no listeners.
     */
    @Override
    public synchronized void destroy() {
        if (balanceTimer != null) {
            balanceTimer.cancel();
            balanceTimer = null;
        }
        authenticationListeners.clear();
        userListeners.clear();
        changePasswordHandlers.clear();
    }
}
