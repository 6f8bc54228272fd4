package com.flurry.sdk;

import android.content.DialogInterface;

/**
 * Logs the cancellation and then completes the callback.
 */
final class PostEditor$1 implements DialogInterface.OnCancelListener {
	final Callback callback;
	final PostEditor editor;
	
	PostEditor$1(PostEditor postEditor, final Callback callback) {
		editor=postEditor;
		this.callback=callback;
	}
	
	/**
	 * Runs when the dialog is cancelled rather than dismissed through a button.
	 */
	public final void onCancel(DialogInterface dialog) {
		EventLogger.logEvent(EventType.kPostCancelled, editor.post.postId, "Post cancelled");
		callback.complete();
	}
}
