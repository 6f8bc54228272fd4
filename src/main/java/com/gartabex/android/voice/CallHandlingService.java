/*
 * Tracks the calls in progress on the calling service and ends them when the app's task is
 * removed. A client binds, takes the instance from CallServiceBinder and calls setupService, which
 * registers a CallHandler on the given Looper. That handler fills activeCallsAddress, which
 * onTaskRemoved reads. The enable and disable methods gate only the audio mode and the application
 * notices, not the tracking.
 */
package com.gartabex.android.voice;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.data.GartaBexCall;
import com.gartabex.handler.BaseCallingServiceHandler;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.HashMap;

/**
 * Bound service that ends any tracked calls when the app task is removed. setupService must run
 * first; until then gartaBexAPI is null and cleanup or onTaskRemoved would throw.
 */
public class CallHandlingService extends Service {

	private static final String TAG = CallHandlingService.class.getName();

	private boolean handleCallingCallbacks = true;

	/**
	 * Keyed by the other party's address, with the call's incoming flag as the value, so two calls
	 * from one address share a single entry.
	 */
	private HashMap<String, Boolean> activeCallsAddress = new HashMap<>();

	/**
	 * Null if getSystemService fails in setupService; setAudioMode then does nothing.
	 */
	private AudioManager audioManager;

	public class CallServiceBinder extends Binder {
		public CallHandlingService getService() {
			return CallHandlingService.this;
		}
	}

	private GartaBexAPI gartaBexAPI;

	private BaseCallingServiceHandler callingServiceHandler;

	private final IBinder binder;

	public CallHandlingService() {
		super();
		binder = new CallServiceBinder();
	}

	/**
	 * Unregisters the handler, but activeCallsAddress keeps its entries.
	 */
	public void cleanup() {
		gartaBexAPI.getCallingService().removeCallingListener(callingServiceHandler);
		gartaBexAPI = null;
		callingServiceHandler = null;
	}

	public void disableCallbackHandling() {
		handleCallingCallbacks = false;
	}

	public void enableCallbackHandling() {
		handleCallingCallbacks = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Logger.debug(TAG, "onTaskRemoved " + GeneralUtil.showIntentData(rootIntent));
		Logger.debug(TAG, "size of active calls " + activeCallsAddress.size());
		if (!activeCallsAddress.isEmpty()) {
			for (String activeCallAddress : activeCallsAddress.keySet()) {
				GartaBexCall call = gartaBexAPI.getCallingService().getCall(activeCallAddress);
				gartaBexAPI.getCallingService().endCall(call);
			}
		}
		// Stops even when no calls were tracked.
		stopSelf();
	}

	/**
	 * The calling listener setupService registers. activeCallsAddress always follows the calls that
	 * have not ended, so onTaskRemoved can end them; while handleCallingCallbacks is on, the handler
	 * also sets the audio mode and tells the application when the first call starts and the last ends.
	 */
	class CallHandler extends BaseCallingServiceHandler {

		CallHandler(Looper looper) {
			super(looper);
		}

		@Override
		protected void onCallStateChanged(GartaBexCall call, GartaBexCall.CallState state) {
			String address = call.getOtherPartyAddress();
			if (state == GartaBexCall.CallState.TERMINATED) {
				// remove runs first and returns null for an untracked address, so a stray
				// TERMINATED neither resets audio nor notifies. The ended notice goes out only
				// when the last tracked call ends while handling is on.
				if (activeCallsAddress.remove(address) != null && activeCallsAddress.isEmpty() && handleCallingCallbacks) {
					setAudioMode(AudioManager.MODE_NORMAL);
					if (getApplication() instanceof GartaBexApplication) {
						((GartaBexApplication) getApplication()).notifyVoipCallEnded();
					}
				}
				return;
			}
			// Read before the put, so it is true only for a call that arrives while no call is
			// tracked.
			boolean firstCall = activeCallsAddress.isEmpty();
			activeCallsAddress.put(address, call.isIncomingCall());
			if (handleCallingCallbacks) {
				// For example, an incoming call while another call is tracked makes the size 2, so
				// the mode is MODE_IN_COMMUNICATION rather than ringtone.
				boolean ringing = state == GartaBexCall.CallState.INCOMING && activeCallsAddress.size() == 1;
				setAudioMode(ringing ? AudioManager.MODE_RINGTONE : AudioManager.MODE_IN_COMMUNICATION);
				if (firstCall && getApplication() instanceof GartaBexApplication) {
					((GartaBexApplication) getApplication()).notifyVoipCallStarted();
				}
			}
		}

		private void setAudioMode(int mode) {
			if (audioManager != null) {
				audioManager.setMode(mode);
			}
		}
	}

	public void setupService(GartaBexAPI gartaBexAPI, Looper threadLooper) {
		this.gartaBexAPI = gartaBexAPI;
		callingServiceHandler = new CallHandler(threadLooper);
		gartaBexAPI.getCallingService().addCallingListener(callingServiceHandler);

		try {
			audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		}
		catch (Exception error) {
			Logger.error(TAG, error);
		}
	}
}
