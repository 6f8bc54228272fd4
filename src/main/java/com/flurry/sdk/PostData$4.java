package com.flurry.sdk;

import java.util.TimerTask;

/**
 * The location timeout: a submit still running when it fires is given up.
 */
final class PostData$4 extends TimerTask {
	final PostData post;

	PostData$4(PostData post) {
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
