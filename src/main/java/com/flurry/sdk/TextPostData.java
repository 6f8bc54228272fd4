package com.flurry.sdk;

/**
 * A text post: the text the user writes and the content shared with it.
 */
public final class TextPostData extends PostData {
	public String text;
	public String content;

	public TextPostData(int postId, String text, String content) {
		super(postId);
		this.text = text;
		this.content = content;
	}

	@Override
	public PostType getType() {
		return PostType.TEXT_POST;
	}
}
