package com.flurry.sdk;

/**
 * Submits a post in the background, then ends the submit on the main thread.
 */
final class PostData$1 implements Runnable {
	final PostData post;

	PostData$1(PostData post) {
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
