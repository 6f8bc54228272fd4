package com.flurry.sdk;

import android.app.ProgressDialog;

import java.util.Timer;
import java.util.TimerTask;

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

	/**
	 * Submits a post in the background, then ends the submit on the main thread.
	 */
	static final class SubmitTask implements Runnable {
		final PostData post;

		SubmitTask(PostData post) {
			this.post = post;
		}

		@Override
		public final void run() {
			EventLogger.logEvent(EventType.kPostSubmitted, post.postId, "Post submitted at " + post.locationName);
			TaskRunner.getInstance().handler.post(new Runnable() {
				@Override
				public void run() {
					post.finishSubmit();
				}
			});
		}
	}

	/**
	 * The location timeout: a submit still running when it fires is given up.
	 */
	static final class LocationTimeoutTask extends TimerTask {
		final PostData post;

		LocationTimeoutTask(PostData post) {
			this.post = post;
		}

		@Override
		public final void run() {
			Logger.log(4, PostData.TAG, "Location timer fired");
			EventLogger.logEvent(EventType.kPostTimedOut, post.postId, "Post timed out.");
			TaskRunner.getInstance().handler.post(new Runnable() {
				@Override
				public void run() {
					post.finishSubmit();
				}
			});
		}
	}
}
