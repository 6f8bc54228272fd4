package com.gartabex.voice;

import com.gartabex.data.CallLog;
import com.gartabex.data.GartaBexCall;
import com.gartabex.data.Persona;
import com.gartabex.handler.BaseCallingServiceHandler;
import com.gartabex.npi.Destroyable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the interface for a service that handles callings.
 */
public interface CallingService extends Destroyable {

    /**
     * The error codes share one range starting at 1000. Numeric order does not follow declaration
     * order: internal failure is 1005 and allocation failure is 1006. A new code needs a value not
     * already used here.
     */
    int ERROR_SETUP_FAILED_INITIALIZATION = 1000;
    int ERROR_SETUP_CONNECT_FAILED = 1001;
    int ERROR_SETUP_PROXY_CONFIGURATION_FAILED = 1002;
    int MAKE_CALL_ERROR_INVALID_PSTN = 1003;
    int MAKE_CALL_ERROR_MISSING_TICKET = 1004;
    int MAKE_CALL_ERROR_TPTN_ALLOCATION_FAILURE = 1006;
    int MAKE_CALL_ERROR_INTERNAL_FAILURE = 1005;

    /**
     * The first call log fetch asks for 1 entry. Later fetches ask for 20 entries each.
     */
    int CALL_LOG_FIRST_FETCH_SIZE = 1;
    int CALL_LOG_FETCH_SIZE = 20;

    public enum CallAddressType {
        STRING, DESKTOP, MOBILE, OUT_OF_NETWORK_STRING
    }

    void addCallingListener(BaseCallingServiceHandler callingServiceListener);
    void removeCallingListener(BaseCallingServiceHandler callingServiceListener);

    void setup();
    void makeCall(String number, CallAddressType type, String callID);
    GartaBexCall getCall(String callID);
    GartaBexCall getActiveCall();

    void endCall(GartaBexCall call);
    void answerCall(GartaBexCall call);
    void declineCall(GartaBexCall call);
    
    void muteMicrophone(boolean mute);
    boolean isMicMuted();
    boolean isActiveCall();
    boolean isNativeCallActive();
    String getCallID();
    void playEmojitone(File emoji);
    void refreshRingtone(String ringtone);

    void startEchoCalibration();
    void stopRingerSoundOnPressingVolumeButton();
    void stopRingSound();

    boolean isBluetoothConnected();

    void sendDTMF(char c);
    
    int getCallSize();
    /**
     * Despite the parameter name, this accepts any AudioSource, not just the earpiece.
     */
    boolean isAudioSourceEnabled(CallStackWrapper.AudioSource earpiece);

    void setAudioSource(CallStackWrapper.AudioSource audioSource);

    CallStackWrapper.AudioSource getPreviousAudioSource();

    /**
     * The missed, full and voicemail histories return ArrayList, while the history since a date
     * returns List. Callers of the first three can rely on ArrayList methods.
     */
    ArrayList<CallLog> getMissedCallLogHistory();

    ArrayList<CallLog> getCallLogHistory();

    List<CallLog> getCallHistorySinceDate(Persona persona, long date);

    /*Handling vm calls*/
    ArrayList<CallLog> getVoicemailCalls();

    void getCallLogList();

    /**Marks the call logs as read
     * @param callLogs List call logs to mark as read
     * @param persona current persona
     * @param syncToService If true, the read status is synchronized with the service.
     */
    void markCallLogAsRead(List<CallLog> callLogs, Persona persona, boolean syncToService);

    void refreshCallHistory();

    boolean hasCurrentPersonaHasCallLogs();

    /**
     *  Deletes call logs from local list
     * @param callLogs list callLogs to be deleted
     */
    void removeCallLogs(List<CallLog> callLogs);

    /** marking the call log as read in the service.
     *
     * @param callId call id of specific  call log entry in the service
     * @param persona current persona
     * @param isRead flag to mark as read/unread
     */
    void markCallLogAsReadFromService(String callId, Persona persona, boolean isRead);

    /** Fetches a list of callLogs from database
     *
     * @param conversationId conversation id of the call logs to be fetched
     * @return list of calllogs in the specified conversation
     */
    ArrayList<CallLog> getCallLogsByConversationIdFromDatabase(String conversationId);

    /** Fetches a list of callLogs from the service
     * Does not return anything right away
     *
     * @param conversationId conversation id of the call logs to be fetched
     * @param conversationCallLogs list of existing call logs for this conversation
     */
    void getCallLogsByConversationId(String conversationId, ArrayList<CallLog> conversationCallLogs);

    /**
     * Set the call stack to be used
     * @param callStackListener the call stack
     */
    void setCallStack(CallStackWrapper callStackListener);

    void dismissInAppCallActivity(String conversationID);

    void fetchCallLogs();

    /**
     * The call state arrives together with both the dialed number and the caller number, the time
     * stamp, the call type and the source, all as separate arguments.
     */
    void onIncomingCall(GartaBexCall.CallState state, String phoneNumber, String callerNumber, long timeStamp, String callType, String callSource);
    /**
     * Takes the persona explicitly, so it is not tied to the current persona.
     */
    void deleteCallHistoryForPersona(List<CallLog> callLogs, Persona persona);

}
