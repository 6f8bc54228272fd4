/*
 * Keeps per-call bookkeeping under the lock of the calls map: callIds, connectedCalls and
 * refusedCalls are keyed by the call object and emptied together on TERMINATED, so the connected
 * and refused flags last until the final state decides whether a call was missed. The callLogs
 * cache has its own lock: refreshCallHistory rebuilds it from the database, a finished call is
 * added to it, and every history query reads a copy. Backend requests run on the executor, and
 * fetched logs go to the database before the cache is reloaded. Call control needs setCallStack
 * first; without a stack those methods do nothing or report an error.
 */
package com.gartabex.voice.impl;

import com.gartabex.configuration.TptnService;
import com.gartabex.contacts.ContactsService;
import com.gartabex.data.CallLog;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.GartaBexCall;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.VoiceMailCallLog;
import com.gartabex.data.impl.CallLogImpl;
import com.gartabex.data.impl.ConversationImpl;
import com.gartabex.data.impl.SmsContactMethod;
import com.gartabex.data.impl.VoiceMailCallLogImpl;
import com.gartabex.data.impl.XmppContactMethod;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.handler.BaseCallingServiceHandler;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.CallHistory;
import com.gartabex.network.responses.CallLogResponse;
import com.gartabex.network.responses.Response;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.user.BlockingService;
import com.gartabex.user.UserService;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.voice.CallStackWrapper;
import com.gartabex.voice.CallingService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Calls over the CallStackWrapper set with setCallStack: setup registers the logged-in persona's
 * JID as a SIP identity (the stack picks the SIP server from UrlHelper), calls are placed,
 * answered, declined and ended through the stack, and every state the stack reports is kept on the
 * call and handed to the calling listeners. An ended call is saved as a call log (an incoming call
 * never connected as CallType.MISSED) and the notification handler is told of ringing, connected,
 * ended and missed calls. The call history comes from the database and the backend.
 */
public class CallingServiceImpl implements CallingService, GartaBexAPI.StateChangeListener,
        GartaBexAPI.NetworkConnectionListener, AuthenticationListener, CallStackWrapper.CallStackListener {

    private static final String TAG = CallingServiceImpl.class.getName();

    /**
     * Prefix added to the persona's JID for registration and stripped from addresses the stack
     * reports, e.g. "sip:+15552010123" becomes "+15552010123".
     */
    private static final String SIP_SCHEME = "sip:";

    private final DatabaseWrapper databaseWrapper;
    private final UserService userService;
    private final ContactsService contactsService;
    private final NetworkService networkService;
    private final TptnService tptnService;
    private final StorageWrapper storageWrapper;
    private final ExecutorService executorService;
    private final UrlHelper urlHelper;
    private final NotificationHandlerWrapper notificationHandler;
    private final BlockingService blockingService;

    /** An answer whose body is not read. */
    private static final class StatusResponse extends Response {
        @Override
        public Class<?> getResponseBodyClass() {
            // The body is parsed as a plain JSON object; the requests that use this class ignore
            // the returned response.
            return JsonObject.class;
        }
    }

    /**
     * A copy-on-write list, so each notification loop iterates a snapshot and a listener may add
     * or remove listeners during a callback without disturbing the loop.
     */
    private final List<BaseCallingServiceHandler> callingListeners = new CopyOnWriteArrayList<>();
    /** The live calls by the other party's address. */
    private final Map<String, GartaBexCall> calls = new LinkedHashMap<>();
    /** The call id of each live call, as the stack had it when the call began. */
    private final Map<GartaBexCall, String> callIds = new HashMap<>();
    /**
     * Calls that reached CONNECTED at any point; kept until TERMINATED so an ended incoming call
     * can be told apart from a missed one.
     */
    private final Set<GartaBexCall> connectedCalls = new HashSet<>();
    /**
     * Calls the user declined, or that were declined for a blocked caller; such a call is not
     * logged as missed when it ends.
     */
    private final Set<GartaBexCall> refusedCalls = new HashSet<>();
    /**
     * Cache of call logs, newest first, guarded by synchronizing on itself; filled by
     * refreshCallHistory and updated by saveCallLog.
     */
    private final ArrayList<CallLog> callLogs = new ArrayList<>();

    /**
     * Null until setCallStack; nearly every call-control method checks it and does nothing, or
     * reports an error, while it is null.
     */
    private CallStackWrapper callStack;
    /**
     * The route last chosen through setAudioSource, starting at the earpiece; isAudioSourceEnabled
     * compares against this, not against the stack.
     */
    private CallStackWrapper.AudioSource audioSource = CallStackWrapper.AudioSource.EARPIECE;
    /**
     * Running count of missed-call notifications, passed to each new one; reset when logs are
     * marked read and on logout.
     */
    private int missedCallCount;

    public CallingServiceImpl(DatabaseWrapper databaseWrapper, UserService userService, ContactsService contactsService,
                              NetworkService networkService, TptnService tptnService, StorageWrapper storageWrapper,
                              ExecutorService executorService, UrlHelper urlHelper,
                              NotificationHandlerWrapper notificationHandler, BlockingService blockingService) {
        this.databaseWrapper = databaseWrapper;
        this.userService = userService;
        this.contactsService = contactsService;
        this.networkService = networkService;
        this.tptnService = tptnService;
        this.storageWrapper = storageWrapper;
        this.executorService = executorService;
        this.urlHelper = urlHelper;
        this.notificationHandler = notificationHandler;
        this.blockingService = blockingService;
    }

    @Override
    public void addCallingListener(BaseCallingServiceHandler callingServiceListener) {
        // Null and duplicate registrations are ignored, so a listener gets each event once.
        if (callingServiceListener != null && !callingListeners.contains(callingServiceListener)) {
            callingListeners.add(callingServiceListener);
        }
    }

    @Override
    public void removeCallingListener(BaseCallingServiceHandler callingServiceListener) {
        callingListeners.remove(callingServiceListener);
    }

    @Override
    public void setCallStack(CallStackWrapper callStack) {
        // Setting the same stack again returns early, so the service is not registered with it
        // twice.
        if (this.callStack == callStack) {
            return;
        }
        if (this.callStack != null) {
            // The old stack stops sending events here before the new one is attached.
            this.callStack.removeCallStackListener(this);
        }
        this.callStack = callStack;
        if (callStack != null) {
            callStack.addCallStackListener(this);
        }
    }

    /**
     * Registers the logged-in persona with the call stack; the ringtone chosen in the settings is
     * the one incoming calls ring with.
     */
    @Override
    public void setup() {
        String jid = loggedInJid();
        // Both a stack and a persona JID are required; otherwise listeners receive
        // ERROR_SETUP_FAILED_INITIALIZATION and nothing is registered.
        if (callStack == null || jid == null) {
            Logger.error(TAG, "setup without a call stack or a logged-in user");
            reportError(ERROR_SETUP_FAILED_INITIALIZATION);
            return;
        }
        // Applied before initializing, so the stack holds the stored ringtone from the moment it
        // registers.
        callStack.refreshRingtone(storageWrapper.getRingtone());
        callStack.initializeCallStack(SIP_SCHEME + jid, null);
    }

    @Override
    public void setupFinished() {
        Logger.debug(TAG, "setupFinished");
    }

    @Override
    public void failedRegistering(String remoteURI) {
        Logger.error(TAG, "failedRegistering " + remoteURI);
        // A registration failure reaches every listener as ERROR_SETUP_CONNECT_FAILED.
        reportError(ERROR_SETUP_CONNECT_FAILED);
    }

    /**
     * A phone number (OUT_OF_NETWORK_STRING) must be valid and goes out from one of the persona's
     * numbers; every call needs the service ticket of the persona.
     */
    @Override
    public void makeCall(String number, CallAddressType type, String callID) {
        User user = userService.getLoggedInUser();
        String jid = loggedInJid();
        // A non-null JID also means user and its current persona are non-null, which the
        // phone-number check below relies on.
        if (callStack == null || jid == null) {
            reportError(MAKE_CALL_ERROR_INTERNAL_FAILURE);
            return;
        }
        // The ticket is looked up by the persona's JID; without one no call is placed.
        if (storageWrapper.getTicket(jid) == null) {
            reportError(MAKE_CALL_ERROR_MISSING_TICKET);
            return;
        }
        String address = number;
        if (type == CallAddressType.OUT_OF_NETWORK_STRING) {
            // Normalized before validation, e.g. "555 201 0123" becomes "+15552010123", which
            // passes isValidPhoneNumber, while "12345" stays "12345" and fails with
            // MAKE_CALL_ERROR_INVALID_PSTN.
            address = PhoneUtils.formatPhoneNumber(number);
            if (!PhoneUtils.isValidPhoneNumber(address)) {
                reportError(MAKE_CALL_ERROR_INVALID_PSTN);
                return;
            }
            // A phone call needs at least one of the persona's numbers to go out from.
            if (user.getCurrentPersona().getTptns().isEmpty()) {
                reportError(MAKE_CALL_ERROR_TPTN_ALLOCATION_FAILURE);
                return;
            }
        }
        // In-network addresses go to the stack unchanged; a caller-supplied id is kept, otherwise
        // a random UUID names the call.
        callStack.makeTheDamnCall(address, callID != null ? callID : UUID.randomUUID().toString(), null);
    }

    /**
     * The live call with this address (the other party's) or call id.
     */
    @Override
    public GartaBexCall getCall(String callID) {
        synchronized (calls) {
            // Tried first as an address, the key of calls; only on a miss is it compared against
            // the recorded call ids, in no defined order since callIds is a HashMap.
            GartaBexCall call = calls.get(callID);
            if (call == null) {
                for (Map.Entry<GartaBexCall, String> entry : callIds.entrySet()) {
                    if (entry.getValue().equals(callID)) {
                        return entry.getKey();
                    }
                }
            }
            return call;
        }
    }

    /**
     * The connected call, else the newest live one.
     */
    @Override
    public GartaBexCall getActiveCall() {
        synchronized (calls) {
            GartaBexCall active = null;
            for (GartaBexCall call : calls.values()) {
                // Once a CONNECTED call is held it is kept; until then each later call replaces
                // it, so with no connected call the last in insertion order wins, and a call
                // re-put under an existing address keeps its original position.
                if (active == null || active.getCallState() != GartaBexCall.CallState.CONNECTED) {
                    active = call;
                }
            }
            return active;
        }
    }

    @Override
    public void endCall(GartaBexCall call) {
        if (callStack != null && call != null) {
            // Only asks the stack to end the call; the map entries go when the stack reports
            // TERMINATED.
            callStack.terminateCall(call);
        }
    }

    @Override
    public void answerCall(GartaBexCall call) {
        String jid = loggedInJid();
        if (callStack != null && call != null) {
            // Answers as the logged-in persona's JID, which is null when no one is logged in.
            callStack.answerCall(call, jid, null);
        }
    }

    @Override
    public void declineCall(GartaBexCall call) {
        if (callStack != null && call != null) {
            synchronized (calls) {
                // Recorded before the stack declines, so the TERMINATED state that follows finds
                // the call refused and does not log it as missed.
                refusedCalls.add(call);
            }
            callStack.declineCall(call);
        }
    }

    @Override
    public void muteMicrophone(boolean mute) {
        if (callStack != null) {
            callStack.setMuted(mute);
        }
    }

    @Override
    public boolean isMicMuted() {
        return callStack != null && callStack.isMicMuted();
    }

    @Override
    public boolean isActiveCall() {
        return callStack != null && callStack.isActiveCall();
    }

    @Override
    public boolean isNativeCallActive() {
        return callStack != null && callStack.isPhoneBusy();
    }

    @Override
    public String getCallID() {
        return callStack != null ? callStack.getCallID() : null;
    }

    @Override
    public void playEmojitone(File emoji) {
        // A file that does not exist is skipped before reaching the stack.
        if (callStack != null && emoji != null && emoji.exists()) {
            callStack.playEmojitone(emoji);
        }
    }

    @Override
    public void refreshRingtone(String ringtone) {
        if (callStack != null) {
            callStack.refreshRingtone(ringtone);
        }
    }

    @Override
    public void startEchoCalibration() {
        if (callStack != null) {
            callStack.startEchoCalibration();
        }
    }

    @Override
    public void stopRingerSoundOnPressingVolumeButton() {
        if (callStack != null) {
            callStack.stopRingerSoundOnPressingVolumeButton();
        }
    }

    @Override
    public void stopRingSound() {
        if (callStack != null) {
            callStack.stopRinging();
        }
    }

    @Override
    public boolean isBluetoothConnected() {
        return callStack != null && callStack.isBluetoothConnected();
    }

    @Override
    public void sendDTMF(char c) {
        if (callStack != null) {
            callStack.sendDTMF(c);
        }
    }

    @Override
    public int getCallSize() {
        synchronized (calls) {
            return calls.size();
        }
    }

    @Override
    public boolean isAudioSourceEnabled(CallStackWrapper.AudioSource earpiece) {
        // Compares with the route last set here, which starts as EARPIECE and changes only through
        // setAudioSource.
        return audioSource == earpiece;
    }

    /**
     * Headphones take the earpiece route: the platform sends its audio to them when they are in.
     */
    @Override
    public void setAudioSource(CallStackWrapper.AudioSource audioSource) {
        if (callStack == null || audioSource == null) {
            return;
        }
        // SPEAKER, BLUETOOTH and ECHO_CALIBRATION each have their own stack call; every other
        // value, EARPIECE included, falls to the earpiece route.
        switch (audioSource) {
            case SPEAKER:
                callStack.setSpeakerPhoneEnabled(true);
                break;
            case BLUETOOTH:
                callStack.setBluetoothEnabled(true);
                break;
            case ECHO_CALIBRATION:
                callStack.startEchoCalibration();
                break;
            default:
                callStack.setEarpieceAudio(true);
        }
        // Stored only after the stack call, and never when there is no stack or the value is null.
        this.audioSource = audioSource;
    }

    @Override
    public CallStackWrapper.AudioSource getPreviousAudioSource() {
        return callStack != null ? callStack.getPreviousAudioSource() : null;
    }

    /**
     * Keeps the call's state, rings for a new incoming call, saves the log of an ended one,
     * tells the notification handler and then the calling listeners.
     */
    @Override
    public void callStateChanged(GartaBexCall call) {
        // The address keys the calls map and identifies the party for logs and notifications.
        String address = call.getOtherPartyAddress();
        GartaBexCall.CallState state = call.getCallState();
        boolean refused;
        boolean connected;
        String callId;
        int liveCalls;
        synchronized (calls) {
            // The call id is captured the first time a call is reported, from whatever call the
            // stack currently names, and kept for the rest of the call's life.
            if (!callIds.containsKey(call)) {
                callIds.put(call, callStack.getCallID());
            }
            refused = refusedCalls.contains(call);
            // Connected is sticky: once a CONNECTED state is seen, later states still count the
            // call as having connected.
            if (state == GartaBexCall.CallState.CONNECTED) {
                connectedCalls.add(call);
            }
            connected = connectedCalls.contains(call);
            callId = callIds.get(call);
            // An ended call leaves every per-call collection, so the flags read above are the last
            // record of it.
            if (state == GartaBexCall.CallState.TERMINATED) {
                calls.remove(address);
                callIds.remove(call);
                connectedCalls.remove(call);
                refusedCalls.remove(call);
            } else {
                // Any other state stores the call under its address, replacing an earlier call
                // with the same party.
                calls.put(address, call);
            }
            // Counted after the insertion, so a first incoming call sees 1.
            liveCalls = calls.size();
        }
        // Built from the address alone: a number starting with "+" becomes an SMS contact method,
        // anything else a JID.
        ContactMethod from = contactMethodOf(address);
        boolean blocked = false;
        switch (state) {
            case INCOMING:
                // a blocked contact's call doesn't ring: it is declined once the listeners know of it
                blocked = blockingService != null && blockingService.isBlocked(conversationIdOf(from));
                if (blocked) {
                    break;
                }
                // The first live call rings; if another call is already live, the new one only
                // vibrates.
                if (liveCalls == 1) {
                    callStack.startRingingOnIncomingCall();
                } else {
                    callStack.vibrateForSecondCall();
                }
                notificationHandler.createStaticCallNotification(call.getDisplayString(), from, call);
                break;
            case TERMINATED:
                // Missed means incoming, never connected and not refused; e.g. an incoming call
                // the user declines is logged with no call type and as read, while one that rings
                // out unanswered is MISSED and unread.
                boolean missed = call.isIncomingCall() && !connected && !refused;
                saveCallLog(new CallLogImpl(callId, conversationIdOf(from), missed ? CallLog.CallType.MISSED : null,
                        call.getStartTime(), !missed));
                notificationHandler.removeStaticCallNotification();
                if (missed) {
                    // The counter is incremented before use, so the first missed call since a
                    // reset is shown as 1.
                    notificationHandler.createMissedCallNotification(call.getDisplayString(), from, null,
                            ++missedCallCount, from.getAddress());
                }
                break;
            default:
                // Every other state refreshes the ongoing-call notification for this call.
                notificationHandler.createStaticCallNotification(call.getDisplayString(), from, call);
        }
        // Listeners hear the state after the maps and notifications are updated, so getCall and
        // getCallSize already reflect it.
        for (BaseCallingServiceHandler listener : callingListeners) {
            listener.callStateChanged(call);
        }
        if (blocked) {
            // Declining after the listeners have run also marks the call refused, so its end is
            // not counted as missed.
            declineCall(call);
        }
    }

    private void saveCallLog(CallLog callLog) {
        // The cache changes only when the database accepted the log, keeping the two in step.
        if (databaseWrapper.saveCallLog(callLog)) {
            synchronized (callLogs) {
                // Any cached log with the same call id is replaced and the new one put first, so
                // saving the same call again does not duplicate it.
                callLogs.remove(findCallLog(callLog.getCallId()));
                callLogs.add(0, callLog);
            }
        }
    }

    private CallLog findCallLog(String callId) {
        for (CallLog callLog : callLogs) {
            // Logs without an id never match.
            if (callLog.getCallId() != null && callLog.getCallId().equals(callId)) {
                return callLog;
            }
        }
        return null;
    }

    private void reportError(int errorCode) {
        // Every registered listener receives the code; the caller gets no result.
        for (BaseCallingServiceHandler listener : callingListeners) {
            listener.callingError(errorCode);
        }
    }

    private String loggedInJid() {
        User user = userService.getLoggedInUser();
        // Null when there is no user, current persona or JID contact method; callers treat null as
        // not logged in.
        if (user == null || user.getCurrentPersona() == null || user.getCurrentPersona().getJidContactMethod() == null) {
            return null;
        }
        return user.getCurrentPersona().getJidContactMethod().getAddress();
    }

    /** A SIP address as the JID or phone number it stands for. */
    private static String jidOf(String address) {
        return address != null && address.startsWith(SIP_SCHEME) ? address.substring(SIP_SCHEME.length()) : address;
    }

    private static ContactMethod contactMethodOf(String address) {
        String jid = jidOf(address);
        // Numbers in international form start with "+"; e.g. "sip:+15552010123" yields a
        // PSTN_MOBILE method for "+15552010123".
        if (jid != null && jid.startsWith("+")) {
            return new SmsContactMethod(jid, ContactMethod.ContactMethodType.PSTN_MOBILE, null, null);
        }
        return new XmppContactMethod(jid, ContactMethod.ContactMethodType.JID, null, null);
    }

    /** The id of the one-to-one conversation with this party. */
    private static String conversationIdOf(ContactMethod contactMethod) {
        List<ContactMethod> parties = new ArrayList<>();
        parties.add(contactMethod);
        // A single-party list is passed, so the id reflects only the other party.
        return ConversationImpl.sortAndGenerateConversationId(parties);
    }

    /**
     * A call the push service announces: an incoming one makes sure the stack is registered to
     * receive it; one that ended before it reached the stack is a missed call.
     */
    @Override
    public void onIncomingCall(GartaBexCall.CallState state, String phoneNumber, String callerNumber, long timeStamp,
                               String callType, String callSource) {
        if (state == GartaBexCall.CallState.INCOMING) {
            // Registration is redone only when no call is active, so a push during a live call
            // does not re-initialize the stack.
            if (callStack != null && !callStack.isActiveCall()) {
                setup();
            }
        } else if (state == GartaBexCall.CallState.TERMINATED && getCall(callerNumber) == null) {
            ContactMethod from = contactMethodOf(callerNumber);
            // With no stack call id, the id is made from caller and timestamp, e.g. "+15552010123"
            // at 1000 gives "+15552010123@1000"; the log is MISSED and unread.
            saveCallLog(new CallLogImpl(callerNumber + "@" + timeStamp, conversationIdOf(from), CallLog.CallType.MISSED,
                    timeStamp, false));
            notificationHandler.createMissedCallNotification(from.getDisplayString(), from, null, ++missedCallCount,
                    from.getAddress());
        }
    }

    @Override
    public void dismissInAppCallActivity(String conversationID) {
        // The conversation id is not consulted; all calling notifications are cleared.
        notificationHandler.clearCallingNotification();
    }

    // Call history

    @Override
    public ArrayList<CallLog> getMissedCallLogHistory() {
        ArrayList<CallLog> missed = new ArrayList<>();
        // Filters a copy of the cache, so it sees only what the last refresh and later saves put
        // there.
        for (CallLog callLog : getCallLogHistory()) {
            if (callLog.getCallType() == CallLog.CallType.MISSED) {
                missed.add(callLog);
            }
        }
        return missed;
    }

    /**
     * The call logs of the logged-in persona, newest first, as the database had them at the last
     * refresh and with the calls ended since.
     */
    @Override
    public ArrayList<CallLog> getCallLogHistory() {
        synchronized (callLogs) {
            // A copy is returned so callers can iterate or change it without holding the lock.
            return new ArrayList<>(callLogs);
        }
    }

    @Override
    public List<CallLog> getCallHistorySinceDate(Persona persona, long date) {
        List<CallLog> since = new ArrayList<>();
        for (CallLog callLog : getCallLogHistory()) {
            // Inclusive bound: a log stamped exactly at date is kept.
            if (callLog.getTimestamp() >= date) {
                since.add(callLog);
            }
        }
        return since;
    }

    @Override
    public ArrayList<CallLog> getVoicemailCalls() {
        ArrayList<CallLog> voiceMails = new ArrayList<>();
        for (CallLog callLog : getCallLogHistory()) {
            // Only logs built as voicemail entries qualify, such as backend entries that carry a
            // voicemailUrl.
            if (callLog instanceof VoiceMailCallLog) {
                voiceMails.add(callLog);
            }
        }
        return voiceMails;
    }

    /**
     * Fetches the newest page of the call history from the backend into the database: one entry
     * while there is no history yet, CALL_LOG_FETCH_SIZE after.
     */
    @Override
    public void getCallLogList() {
        final User user = userService.getLoggedInUser();
        final String jid = loggedInJid();
        if (jid == null) {
            return;
        }
        // Decided from the cache, so refreshCallHistory must have run for a persona with history
        // to get the full page size.
        final int size = hasCurrentPersonaHasCallLogs() ? CALL_LOG_FETCH_SIZE : CALL_LOG_FIRST_FETCH_SIZE;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor; user is non-null here because jid was checked on the
                // calling thread.
                fetch(urlHelper.getCallLogPaginatedUrl(user.getUserId(), jid, size));
            }
        });
    }

    @Override
    public void refreshCallHistory() {
        // The cache is cleared and refilled from the database, and stays empty when the database
        // returns null.
        ArrayList<CallLog> stored = databaseWrapper.getCallHistory(contactsService);
        synchronized (callLogs) {
            callLogs.clear();
            if (stored != null) {
                callLogs.addAll(stored);
            }
        }
    }

    @Override
    public boolean hasCurrentPersonaHasCallLogs() {
        synchronized (callLogs) {
            return !callLogs.isEmpty();
        }
    }

    @Override
    public void markCallLogAsRead(List<CallLog> callLogs, Persona persona, boolean syncToService) {
        // The database is updated first and the cache reloaded from it, so getCallLogHistory shows
        // the new read state right away.
        databaseWrapper.markCallLogAsRead(callLogs);
        refreshCallHistory();
        // Reading the logs restarts the missed-call numbering, so the next missed call is shown as
        // 1.
        missedCallCount = 0;
        if (syncToService) {
            for (CallLog callLog : callLogs) {
                // One backend request per log, each sent on the executor.
                markCallLogAsReadFromService(callLog.getCallId(), persona, true);
            }
        }
    }

    @Override
    public void removeCallLogs(List<CallLog> callLogs) {
        for (CallLog callLog : callLogs) {
            // Deleted one by one, then the cache is reloaded once.
            databaseWrapper.removeCallLog(callLog);
        }
        refreshCallHistory();
    }

    @Override
    public void markCallLogAsReadFromService(final String callId, final Persona persona, final boolean isRead) {
        // The body is built on the caller's thread; persona must have a JID contact method.
        final JsonObject body = new JsonObject();
        body.addProperty("callId", callId);
        body.addProperty("jid", persona.getJidContactMethod().getAddress());
        body.addProperty("read", isRead);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                networkService.send(new GartabexRequest(urlHelper.getCallHistoryMarkAsReadUrl(), UrlHelper.HTTP_POST,
                        body), new StatusResponse());
            }
        });
    }

    @Override
    public ArrayList<CallLog> getCallLogsByConversationIdFromDatabase(String conversationId) {
        // Reads the database directly, not the cache.
        return databaseWrapper.getCallHistoryByConversationId(contactsService, conversationId);
    }

    /**
     * Fetches the next page of the conversation's call history (after the logs already held) into
     * the database.
     */
    @Override
    public void getCallLogsByConversationId(final String conversationId, ArrayList<CallLog> conversationCallLogs) {
        final User user = userService.getLoggedInUser();
        final String jid = loggedInJid();
        if (jid == null) {
            return;
        }
        // The page after the complete pages held, by integer division: with a fetch size of 20, 45
        // held logs give page 2 and none give page 0.
        final int page = conversationCallLogs == null ? 0 : conversationCallLogs.size() / CALL_LOG_FETCH_SIZE;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                fetch(urlHelper.getCallLogPaginatedUrlByConversationId(user.getUserId(), jid, conversationId, page));
            }
        });
    }

    /**
     * Fetches the whole call history from the backend into the database.
     */
    @Override
    public void fetchCallLogs() {
        final User user = userService.getLoggedInUser();
        final String jid = loggedInJid();
        if (jid == null) {
            return;
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                fetch(urlHelper.getCallLogUrl(user.getUserId(), jid));
            }
        });
    }

    private void fetch(String url) {
        // Runs on an executor thread and waits for the response.
        CallLogResponse response = networkService.send(new GartabexRequest(url, UrlHelper.HTTP_GET, null),
                new CallLogResponse());
        // A failed request or an unexpected body is logged and leaves the database unchanged.
        if (!urlHelper.isSuccessful(response) || !(response.getResponseBody() instanceof CallHistory)) {
            Logger.error(TAG, "call history fetch failed: " + response.getResponseCode());
            return;
        }
        CallLogResponse.CallLogData data = ((CallHistory) response.getResponseBody()).getData();
        if (data == null || data.getCallLogs() == null) {
            return;
        }
        for (JsonObject json : data.getCallLogs()) {
            // Each entry is saved to the database only; the cache is reloaded once after the loop.
            databaseWrapper.saveCallLog(callLogOf(json));
        }
        refreshCallHistory();
    }

    /** One call log of the backend's history: callId, conversationId, timestamp, callType, read, voicemailUrl. */
    private static CallLog callLogOf(JsonObject json) {
        // Only "MISSED" maps to a type; any other or absent callType gives null.
        CallLog.CallType callType = "MISSED".equals(string(json, "callType")) ? CallLog.CallType.MISSED : null;
        // Absent fields default to timestamp 0 and unread.
        long timestamp = json.has("timestamp") ? json.get("timestamp").getAsLong() : 0;
        boolean read = json.has("read") && json.get("read").getAsBoolean();
        String voicemailUrl = string(json, "voicemailUrl");
        // A voicemailUrl makes the entry a voicemail log, built from conversationId, type,
        // timestamp and URL, with its read flag set afterwards.
        if (voicemailUrl != null) {
            VoiceMailCallLogImpl voiceMail = new VoiceMailCallLogImpl(string(json, "conversationId"), callType,
                    timestamp, null, null, voicemailUrl, null);
            voiceMail.setRead(read);
            return voiceMail;
        }
        return new CallLogImpl(string(json, "callId"), string(json, "conversationId"), callType, timestamp, read);
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        // A JSON null and a missing field both read as null.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * Deletes the call logs here and in the persona's history on the backend.
     */
    @Override
    public void deleteCallHistoryForPersona(List<CallLog> callLogs, Persona persona) {
        // Local removal happens before the backend request is queued, so the logs disappear here
        // whatever the request's outcome.
        removeCallLogs(callLogs);
        final JsonObject body = new JsonObject();
        JsonArray ids = new JsonArray();
        for (CallLog callLog : callLogs) {
            ids.add(callLog.getCallId());
        }
        body.add("callIds", ids);
        body.addProperty("jid", persona.getJidContactMethod().getAddress());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                networkService.send(new GartabexRequest(urlHelper.getDeleteCallHistoryUrl(), UrlHelper.HTTP_POST,
                        body), new StatusResponse());
            }
        });
    }

    // Application state, network and login

    @Override
    public void changedToForeground() {
        if (callStack != null) {
            callStack.changedToForeground();
        }
    }

    @Override
    public void changedToBackground() {
        if (callStack != null) {
            callStack.changedToBackground();
        }
    }

    @Override
    public void changedToForegroundFromDelayed() {
        if (callStack != null) {
            callStack.changedToForegroundFromDelayed();
        }
    }

    @Override
    public void changedToBackgroundWithDelay() {
        if (callStack != null) {
            callStack.changedToBackgroundWithDelay();
        }
    }

    /**
     * Back online: the history missed meanwhile is fetched.
     */
    @Override
    public void networkConnected() {
        // Only when logged in; the whole history is fetched, not a page.
        if (userService.isLoggedIn()) {
            fetchCallLogs();
        }
    }

    /**
     * A call in progress is about to drop: the user is told.
     */
    @Override
    public void networkDisconnected() {
        // Uses the connected call if any, else the newest live one; nothing is shown when no call
        // is live.
        GartaBexCall call = getActiveCall();
        if (call != null) {
            notificationHandler.createLowConnectivityCallNotification(call.getDisplayString());
        }
    }

    @Override
    public void onRegistrationSuccess() {
    }

    @Override
    public void onRegistrationFailed(int errorCode, int errorSubCode) {
    }

    /**
     * A persona logged in: its history is loaded and the stack (if the app set one) registers it.
     */
    @Override
    public void onLoginSuccess(User user, boolean isRegistrationEvent, boolean isRetry) {
        // The cache is loaded from the database before the stack is registered and the backend
        // fetch queued.
        refreshCallHistory();
        if (callStack != null) {
            setup();
        }
        fetchCallLogs();
    }

    @Override
    public void onLoginFailed(int errorCode, int errorSubCode) {
    }

    /**
     * Calls end, the stack lets the identity go and the history of the persona is cleared.
     */
    @Override
    public void onLoggedOut(User user, int errorSubCode) {
        if (callStack != null) {
            callStack.tearDown("logged out");
        }
        // The stored history, the cache and the missed-call counter are all reset, so the next
        // login starts with no logs held.
        databaseWrapper.clearCallLogs();
        synchronized (callLogs) {
            callLogs.clear();
        }
        missedCallCount = 0;
    }

    @Override
    public void destroy() {
        // Detaches this service from the stack's listeners through setCallStack.
        setCallStack(null);
        callingListeners.clear();
        // The per-call collections are cleared together under the same lock that guards them
        // elsewhere; the cached logs are left.
        synchronized (calls) {
            calls.clear();
            callIds.clear();
            connectedCalls.clear();
            refusedCalls.clear();
        }
    }
}
