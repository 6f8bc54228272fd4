/*
 * Wraps a VoipEngine so the app can place, answer, decline and end SIP calls. Each engine call is
 * paired with a GartaBexCall in the calls map, and state changes go to the CallStackListeners.
 * initializeCallStack or connect must run first: it creates the engine and registers the identity,
 * trying up to two servers in turn. The engine's callStateChanged adds and removes map entries and
 * turns engine states into app states through report, which drops repeated states. Audio routes,
 * the ringer, vibration and emoji sounds use platform services, and route records the current and
 * previous source.
 */
package com.gartabex.android.voice;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.gartabex.data.GartaBexCall;
import com.gartabex.network.UrlHelper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;
import com.gartabex.voice.CallStackWrapper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.voip.VoipEngine;

/**
 * The call stack over the VoIP engine. connect registers the user's SIP identity with the SIP
 * server UrlHelper names (the west hemisphere server, then the east one if that fails), then calls
 * are placed, answered, declined and ended through the engine, and every change of a call's state
 * goes to the CallStackListeners. Audio routes and the ringer go through the platform's services.
 */
public class LinphoneCallStack implements CallStackWrapper, GartaBexAPI.NetworkConnectionListener, VoipEngine.Listener {

	private static final String TAG = LinphoneCallStack.class.getName();

	/**
	 * Passed to Vibrator.vibrate by vibrateForSecondCall, in milliseconds.
	 */
	private static final long SECOND_CALL_VIBRATION_MILLIS = 500;

	private final Context context;
	private final UrlHelper urlHelper;
	private final AudioManager audioManager;
	/**
	 * Copy-on-write, so a listener can be added or removed while report or register is iterating.
	 */
	private final List<CallStackListener> callStackListeners = new CopyOnWriteArrayList<>();
	/**
	 * Maps each engine call to its app call, from the first engine callback until RELEASED. Every
	 * access synchronizes on the map itself.
	 */
	private final Map<VoipEngine.Call, GartaBexCall> calls = new HashMap<>();

	private VoipEngine engine;
	private String identity;
	/**
	 * Outgoing calls set this from the caller's id and incoming calls from the engine's call id,
	 * so getCallID returns whichever came last.
	 */
	private String callID;
	/**
	 * Non-null only while engine.invite runs. callStateChanged uses it to pair an outgoing engine
	 * call that is not yet in calls with the app call being dialled.
	 */
	private GartaBexCall dialingCall;
	/**
	 * Kept so that a newly built engine starts with the same mic state, and so isMicMuted has an
	 * answer when there is no engine.
	 */
	private boolean muted;
	/**
	 * True until any route call, because route clears it.
	 */
	private boolean defaultAudio = true;
	private AudioSource audioSource = AudioSource.EARPIECE;
	/**
	 * Changes only when route really switches source, so repeated routes to the same source keep
	 * the older value.
	 */
	private AudioSource previousAudioSource = AudioSource.EARPIECE;
	/**
	 * Null means the system's default ringtone.
	 */
	private Uri ringtoneUri;
	private Ringtone ringtone;

	public LinphoneCallStack(Context context, UrlHelper urlHelper) {
		this.context = context;
		this.urlHelper = urlHelper;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void addCallStackListener(CallStackListener callStackListener) {
		if (!callStackListeners.contains(callStackListener)) {
			callStackListeners.add(callStackListener);
		}
	}

	@Override
	public void removeCallStackListener(CallStackListener callStackListener) {
		callStackListeners.remove(callStackListener);
	}

	@Override
	public void initializeCallStack(String uri, String turnTraversal) {
		// The engine is built only once. Later calls reuse it and only register again.
		if (engine == null) {
			engine = new VoipEngine(this);
			engine.setMicMuted(muted);
		}
		connect(uri, turnTraversal);
	}

	/**
	 * Registers uri as this stack's identity; setupFinished or failedRegistering tells the result.
	 */
	@Override
	public void connect(String uri, String turnTraversal) {
		// Falls back to initializeCallStack, which creates the engine and calls connect again. The
		// engine is set by then, so this recursion runs only one extra round.
		if (engine == null) {
			initializeCallStack(uri, turnTraversal);
			return;
		}
		this.identity = uri;
		register();
	}

	private void register() {
		// Tries the west server, then the east one, and skips empty names. The first success sends
		// setupFinished and stops. For example, with west empty and east accepting, listeners get
		// one setupFinished. If both fail or are empty, they get failedRegistering.
		for (String server : new String[] {urlHelper.getWestHemSipServer(), urlHelper.getEastHemSipServer()}) {
			if (!TextUtils.isEmpty(server) && engine.register(identity, server)) {
				for (CallStackListener listener : callStackListeners) {
					listener.setupFinished();
				}
				return;
			}
		}
		for (CallStackListener listener : callStackListeners) {
			listener.failedRegistering(identity);
		}
	}

	@Override
	public void disconnect(String didReason) {
		// Only unregisters. The engine and identity stay, so registerAgain can restore the
		// registration later.
		Logger.debug(TAG, "disconnect " + didReason);
		if (engine != null) {
			engine.unregister();
		}
	}

	/**
	 * Ends every call, unregisters and drops the engine; connect or initializeCallStack builds a new one.
	 */
	@Override
	public void tearDown(String reason) {
		Logger.debug(TAG, "tearDown " + reason);
		// Calls must be ended while the engine still exists. forceTerminateCall does nothing once
		// engine is null.
		forceTerminateCall();
		stopRinging();
		disconnect(reason);
		engine = null;
		identity = null;
	}

	@Override
	public void destroy() {
		tearDown(null);
	}

	@Override
	public void makeTheDamnCall(String recipientPhoneNumber, String callID, String turnTraversal) {
		GartaBexCall call = new GartaBexCall(recipientPhoneNumber, recipientPhoneNumber, false);
		this.callID = callID;
		// INITIATING is reported before the check, so a send without registration shows listeners
		// INITIATING followed by TERMINATED.
		report(call, GartaBexCall.CallState.INITIATING);
		if (engine == null || !engine.isRegistered()) {
			Logger.error(TAG, "makeTheDamnCall: not registered");
			report(call, GartaBexCall.CallState.TERMINATED);
			return;
		}
		dialingCall = call;
		engine.invite(recipientPhoneNumber, callID);
		dialingCall = null;
	}

	@Override
	public void answerCall(GartaBexCall call, String recipientPhoneNumber, String turnTraversal) {
		VoipEngine.Call engineCall = engineCall(call);
		// Acts only while the engine call is still INCOMING. An unknown call, or one already past
		// that state, is ignored.
		if (engineCall != null && engineCall.getState() == VoipEngine.State.INCOMING) {
			stopRinging();
			report(call, GartaBexCall.CallState.CONNECTING);
			engine.accept(engineCall);
		}
	}

	@Override
	public void declineCall(GartaBexCall call) {
		VoipEngine.Call engineCall = engineCall(call);
		// The ringer stops even when the call is no longer in the map.
		stopRinging();
		if (engineCall != null) {
			engine.decline(engineCall);
		}
	}

	@Override
	public void terminateCall(GartaBexCall call) {
		VoipEngine.Call engineCall = engineCall(call);
		if (engineCall != null) {
			engine.terminate(engineCall);
		}
	}

	@Override
	public void forceTerminateCall() {
		if (engine != null) {
			// Ends every call the engine holds, including calls never paired in the map.
			for (VoipEngine.Call engineCall : engine.getCalls()) {
				engine.terminate(engineCall);
			}
		}
	}

	@Override
	public boolean isActiveCall() {
		// Active means at least one engine call is mapped and not yet RELEASED.
		synchronized (calls) {
			return !calls.isEmpty();
		}
	}

	/**
	 * Busy with a call of the phone itself (not one of this stack).
	 */
	@Override
	public boolean isPhoneBusy() {
		return audioManager != null && audioManager.getMode() == AudioManager.MODE_IN_CALL;
	}

	@Override
	public void registrationChanged(VoipEngine engine, boolean registered, String message) {
		Logger.debug(TAG, "registration " + registered + ": " + message);
	}

	@Override
	public void callStateChanged(VoipEngine.Call engineCall) {
		GartaBexCall call;
		// The first callback for an unmapped engine call creates the pairing. A RELEASED state
		// removes it in the same block, but the call is still reported TERMINATED below.
		synchronized (calls) {
			call = calls.get(engineCall);
			if (call == null) {
				if (engineCall.isIncoming()) {
					call = new GartaBexCall(engineCall.getRemoteAddress(), engineCall.getRemoteAddress(), true);
					callID = engineCall.getCallId();
				} else {
					call = dialingCall;
				}
				calls.put(engineCall, call);
			}
			if (engineCall.getState() == VoipEngine.State.RELEASED) {
				calls.remove(engineCall);
			}
		}
		// OUTGOING maps to INITIATED, RINGING to CONNECTING, INCOMING to INCOMING and CONNECTED to
		// CONNECTED. Every other engine state maps to TERMINATED.
		switch (engineCall.getState()) {
			case OUTGOING:
				report(call, GartaBexCall.CallState.INITIATED);
				break;
			case RINGING:
				report(call, GartaBexCall.CallState.CONNECTING);
				break;
			case INCOMING:
				report(call, GartaBexCall.CallState.INCOMING);
				break;
			case CONNECTED:
				report(call, GartaBexCall.CallState.CONNECTED);
				break;
			default:
				// Checked before report changes the state: only an incoming call that ends while
				// still INCOMING stops the ringer.
				if (call.isIncomingCall() && call.getCallState() == GartaBexCall.CallState.INCOMING) {
					stopRinging();
				}
				report(call, GartaBexCall.CallState.TERMINATED);
		}
	}

	private void report(GartaBexCall call, GartaBexCall.CallState state) {
		// Repeated states are dropped, so two CONNECTED callbacks produce one notification.
		if (call.getCallState() == state) {
			return;
		}
		Logger.debug(TAG, call.getOtherPartyAddress() + " " + state);
		call.setCallState(state);
		for (CallStackListener listener : callStackListeners) {
			listener.callStateChanged(call);
		}
	}

	/**
	 * Reverse lookup by identity, scanning every entry.
	 */
	private VoipEngine.Call engineCall(GartaBexCall call) {
		synchronized (calls) {
			for (Map.Entry<VoipEngine.Call, GartaBexCall> entry : calls.entrySet()) {
				if (entry.getValue() == call) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first CONNECTED call in HashMap order, which is unspecified when several calls
	 * are connected.
	 */
	private VoipEngine.Call connectedCall() {
		synchronized (calls) {
			for (VoipEngine.Call engineCall : calls.keySet()) {
				if (engineCall.getState() == VoipEngine.State.CONNECTED) {
					return engineCall;
				}
			}
		}
		return null;
	}

	@Override
	public void startRingingOnIncomingCall() {
		// Stops any ringtone already playing so that only one plays at a time.
		stopRinging();
		Uri uri = ringtoneUri != null ? ringtoneUri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		ringtone = RingtoneManager.getRingtone(context, uri);
		// getRingtone can return null, in which case nothing plays.
		if (ringtone != null) {
			ringtone.play();
		}
	}

	@Override
	public void stopRinging() {
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}

	@Override
	public void stopRingerSoundOnPressingVolumeButton() {
		stopRinging();
	}

	/**
	 * An empty ringtone means the default one.
	 */
	@Override
	public void refreshRingtone(String ringtone) {
		ringtoneUri = TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone);
	}

	@Override
	public void vibrateForSecondCall() {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null && vibrator.hasVibrator()) {
			vibrator.vibrate(SECOND_CALL_VIBRATION_MILLIS);
		}
	}

	@Override
	public void playEmojitone(File emoji) {
		// A new player for each sound, which releases itself when playback completes. On any error
		// it is released at once.
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(emoji.getAbsolutePath());
			player.setOnCompletionListener(MediaPlayer::release);
			player.prepare();
			player.start();
		} catch (Exception error) {
			Logger.error(TAG, error);
			player.release();
		}
	}

	@Override
	public boolean isDefaultAudioEnabled() {
		return defaultAudio;
	}

	/**
	 * The default route is the earpiece; choosing a route by hand leaves the default.
	 */
	@Override
	public void setDefaultAudio(boolean defaultAudio) {
		// route sets defaultAudio to false, so the assignment after it must come second. If the
		// order were swapped, setDefaultAudio(true) would leave the flag false.
		if (defaultAudio) {
			setEarpieceAudio(true);
		}
		this.defaultAudio = defaultAudio;
	}

	@Override
	public boolean isSpeakerPhoneEnabled() {
		return audioSource == AudioSource.SPEAKER;
	}

	@Override
	public void setSpeakerPhoneEnabled(boolean speakerPhoneEnabled) {
		// Turning the speaker off returns to the earpiece only when the speaker is the current
		// route. Otherwise nothing changes.
		if (speakerPhoneEnabled) {
			route(AudioSource.SPEAKER);
		} else if (audioSource == AudioSource.SPEAKER) {
			route(AudioSource.EARPIECE);
		}
	}

	@Override
	public boolean isBluetoothEnabled() {
		return audioSource == AudioSource.BLUETOOTH;
	}

	@Override
	public void setBluetoothEnabled(boolean bluetoothEnabled) {
		if (bluetoothEnabled) {
			route(AudioSource.BLUETOOTH);
		} else if (audioSource == AudioSource.BLUETOOTH) {
			route(AudioSource.EARPIECE);
		}
	}

	@Override
	public void setEarpieceAudio(boolean earpieceAudio) {
		if (earpieceAudio) {
			route(AudioSource.EARPIECE);
		}
	}

	private void route(AudioSource source) {
		if (audioManager != null) {
			// The speaker flag is set on every route. SCO stops only when leaving Bluetooth,
			// judged by audioSource before it is updated below, so this block must run first.
			audioManager.setSpeakerphoneOn(source == AudioSource.SPEAKER);
			if (source == AudioSource.BLUETOOTH) {
				audioManager.startBluetoothSco();
				audioManager.setBluetoothScoOn(true);
			} else if (audioSource == AudioSource.BLUETOOTH) {
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
			}
		}
		// For example, EARPIECE then SPEAKER then SPEAKER leaves previousAudioSource at EARPIECE.
		if (source != audioSource) {
			previousAudioSource = audioSource;
			audioSource = source;
		}
		defaultAudio = false;
	}

	@Override
	public boolean isBluetoothConnected() {
		if (audioManager == null) {
			return false;
		}
		for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			// Counts a Bluetooth SCO or A2DP output device as connected.
			if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setMuted(boolean muted) {
		this.muted = muted;
		if (engine != null) {
			engine.setMicMuted(muted);
		}
	}

	@Override
	public boolean isMicMuted() {
		// The engine's own state wins whenever an engine exists.
		return engine != null ? engine.isMicMuted() : muted;
	}

	/**
	 * The engine has no echo canceller to calibrate; the route switches to ECHO_CALIBRATION and
	 * getPreviousAudioSource gives the route to go back to.
	 */
	@Override
	public void startEchoCalibration() {
		route(AudioSource.ECHO_CALIBRATION);
	}

	@Override
	public void sendDTMF(char c) {
		// Tones go only to a connected call. With no connected call they are dropped without
		// notice.
		VoipEngine.Call engineCall = connectedCall();
		if (engineCall != null) {
			engine.sendDtmf(engineCall, c);
		}
	}

	@Override
	public String getCallID() {
		return callID;
	}

	@Override
	public AudioSource getPreviousAudioSource() {
		return previousAudioSource;
	}

	/**
	 * Registration is kept in the background, so calls still arrive; coming back registers again
	 * if the registration was lost meanwhile.
	 */
	@Override
	public void changedToForeground() {
		registerAgain();
	}

	@Override
	public void changedToBackground() {
	}

	@Override
	public void changedToForegroundFromDelayed() {
		registerAgain();
	}

	@Override
	public void changedToBackgroundWithDelay() {
	}

	@Override
	public void networkConnected() {
		registerAgain();
	}

	/**
	 * A lost network loses the registration.
	 */
	@Override
	public void networkDisconnected() {
		disconnect("network disconnected");
	}

	private void registerAgain() {
		// Only runs after connect has set an identity that tearDown has not cleared, and only when
		// the registration is down.
		if (engine != null && identity != null && !engine.isRegistered()) {
			register();
		}
	}
}
