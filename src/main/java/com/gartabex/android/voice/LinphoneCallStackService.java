/*
 * Owns the call stack used by the calling service. setupService builds a LinphoneCallStack and,
 * when a user is logged in, records the user's JID address, installs the stack on the API's
 * calling service and runs that service's setup. getLinphoneCallStack builds the stack on demand
 * from the application. cleanup, also run from onDestroy, tears the stack down with the recorded
 * JID.
 */
package com.gartabex.android.voice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.network.UrlHelper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;
import com.gartabex.voice.CallStackWrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LinphoneCallStackService extends Service {

	private static final String TAG = LinphoneCallStackService.class.getName();

	private final IBinder binder;

	private String jidToConnect;
	private ExecutorService executorService;

	public LinphoneCallStackService() {
		binder = new LinphoneServiceBinder();
		executorService = Executors.newSingleThreadExecutor();
	}

	public class LinphoneServiceBinder extends Binder {
		public LinphoneCallStackService getService() {
			return LinphoneCallStackService.this;
		}
	}

	public void cleanup() {
		Logger.debug(TAG, "cleanup");
		if (linphoneCallStack != null) {
			// jidToConnect is null here if setupService ran with no user logged in since the last
			// cleanup.
			linphoneCallStack.tearDown(jidToConnect);
		}
		linphoneCallStack = null;
		jidToConnect = null;
	}

	private CallStackWrapper linphoneCallStack;
	private GartaBexAPI gartaBexAPI;

	/**
	 * Sets up lazily from the application's API and URL helper, so the application must be a
	 * GartaBexApplication or the cast throws.
	 */
	public CallStackWrapper getLinphoneCallStack() {
		if (linphoneCallStack != null) {
			return linphoneCallStack;
		} else {
			GartaBexApplication application = (GartaBexApplication)getApplication();
			setupService(application.getGartaBexAPI(), application.getUrlHelper());
			return linphoneCallStack;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanup();
	}

	public void setupService(GartaBexAPI gartaBexAPI, UrlHelper urlHelper) {
		Logger.debug(TAG, "setupService");
		this.gartaBexAPI = gartaBexAPI;
		linphoneCallStack = new LinphoneCallStack(this, urlHelper);

		// When no user is logged in, the stack is built but not given to the calling service, and
		// jidToConnect keeps its previous value.
		if (gartaBexAPI.getUserService().isLoggedIn()) {
			Logger.debug(TAG, "setupService gartaBexAPI.getUserService().isLoggedIn()");
			jidToConnect = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
			gartaBexAPI.getCallingService().setCallStack(linphoneCallStack);
			gartaBexAPI.getCallingService().setup();
		}
	}
}
