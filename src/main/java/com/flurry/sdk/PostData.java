package com.flurry.sdk;

import android.app.ProgressDialog;

import java.util.Timer;

/**
 * A post being edited: its id, the location picked for it and, while it is submitted, the progress
 * dialog and the location timeout.
 */
public abstract class PostData {
	static final String TAG = PostData.class.getSimpleName();
	public int postId;
	public String locationName;
	ProgressDialog progressDialog;
	Timer locationTimer;

	protected PostData(int postId) {
		this.postId = postId;
	}

	public abstract PostType getType();

	/**
	 * Ends a submit: the timeout is cancelled and the progress dialog closed. Runs on the main
	 * thread.
	 */
	final void finishSubmit() {
		if (locationTimer != null) {
			locationTimer.cancel();
			locationTimer = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public enum PostType {
		TEXT_POST,
		IMAGE_POST
	}
}
