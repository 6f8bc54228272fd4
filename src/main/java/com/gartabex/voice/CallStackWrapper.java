package com.gartabex.voice;

import com.gartabex.data.GartaBexCall;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;

import java.io.File;

/**
 * Wraps the call stack. It is also a GartaBexAPI state change listener and must be destroyable.
 */
public interface CallStackWrapper extends Destroyable, GartaBexAPI.StateChangeListener {

    void addCallStackListener(CallStackListener callStackListener);

    void removeCallStackListener(CallStackListener callStackListener);

    void makeTheDamnCall(String recipientPhoneNumber, String callID, String turnTraversal);

    void disconnect(String didReason);

    void terminateCall(GartaBexCall call);

    void answerCall(GartaBexCall call, String recipientPhoneNumber, String turnTraversal);

    void forceTerminateCall();

    boolean isActiveCall();

    boolean isPhoneBusy();

    void startRingingOnIncomingCall();

    void declineCall(GartaBexCall call);

    void stopRingerSoundOnPressingVolumeButton();

    boolean isDefaultAudioEnabled();

    void setDefaultAudio(boolean defaultAudio);

    void vibrateForSecondCall();

    boolean isSpeakerPhoneEnabled();

    void setSpeakerPhoneEnabled(boolean speakerPhoneEnabled);

    boolean isBluetoothEnabled();

    void setBluetoothEnabled(boolean bluetoothEnabled);

    void setEarpieceAudio(boolean earpieceAudio);

    boolean isBluetoothConnected();

    void setMuted(boolean muted);

    boolean isMicMuted();

    void startEchoCalibration();

    void sendDTMF(char c);

    void playEmojitone(File emoji);

    void refreshRingtone(String ringtone);

    void stopRinging();

    void connect(String uri, String turnTraversal);

    void initializeCallStack(String uri, String turnTraversal);

    String getCallID();

    /**
     * Returns one of the AudioSource routes, not a device object.
     */
    CallStackWrapper.AudioSource getPreviousAudioSource();

    void tearDown(String reason);

    /**
     * Reports whether call stack setup finished, or which remote URI failed to register, and
     * each change of a call's state.
     */
    interface CallStackListener {

        public void setupFinished();

        public void failedRegistering(String remoteURI);

        /**
         * The call's state changed (INITIATING ... TERMINATED); the call holds the new state.
         */
        public void callStateChanged(GartaBexCall call);
    }

    /**
     * Audio routes. ECHO_CALIBRATION is a route of its own, separate from the speaker and earpiece
     * routes.
     */
    public enum AudioSource {
        EARPIECE,
        SPEAKER,
        BLUETOOTH,

        HEADPHONES,

        ECHO_CALIBRATION
    }
}
