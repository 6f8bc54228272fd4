package com.flurry.sdk;

/**
 * An image post: the caption the user writes and the URL of the image.
 */
public final class ImagePostData extends PostData {
	public String text;
	public String content;

	public ImagePostData(int postId, String text, String imageUrl) {
		super(postId);
		this.text = text;
		this.content = imageUrl;
	}

	@Override
	public PostType getType() {
		return PostType.IMAGE_POST;
	}
}
