package com.gartabex.multimedia;

import com.gartabex.data.Emojitone;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.VoiceMailCallLog;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.network.StickerBulkDownloadListener;
import com.gartabex.network.responses.StickerEntitlement;
import com.gartabex.npi.Destroyable;

import java.util.List;

/**
 * The Interface ImageLoaderService.
 */
public interface ImageLoaderService extends Destroyable {

    /**
     * The Enum MultiMediaAssetType.
     */
    enum MultiMediaAssetType {

        /** The small image. */
        SMALL_IMAGE,
        /** The large image. */
        LARGE_IMAGE,

        /** The attached image. */
        ATTACHED_IMAGE,

        /** The attached audio. */
        ATTACHED_AUDIO,

        /** A sticker. */
        Stickers,

        /** A sticker of the Lol pack. */
        StickersLol,

        /** A voicemail. */
        VoiceMail,

    }

    /**
     * Downloads the stickers of the given entitlement and calls the listener when done.
     *
     * @param entitlement the entitlement
     * @param downloadFilePathPrefix the download file path prefix
     * @param stickerBulkDownloadListener the sticker bulk download listener
     */
    void downloadBulkStickers(StickerEntitlement entitlement, Object downloadFilePathPrefix, StickerBulkDownloadListener stickerBulkDownloadListener);

    /**
     * Load avatar image on the imageview from the provided url.
     *
     * @param url the url
     * @param imageView the image view
     * @param forceRefreshUrls strings matching the end of the url, the urls marked to refresh
     * @throws IllegalArgumentException the illegal argument exception
     */
    void getAvatar(List<String> url, Object imageView, Object forceRefreshUrls) throws IllegalArgumentException;

    /**
     * Gets the avatar of specific width and height on the imageview from the provided url.
     *
     * @param url the url
     * @param imageView the image view
     * @param width the width
     * @param height the height
     * @param forceRefreshUrls strings matching the end of the url, the urls marked to refresh
     * @throws IllegalArgumentException the illegal argument exception
     */
    void getAvatar(List<String> url, Object imageView,
                   Object forceRefreshUrls, int width, int height) throws IllegalArgumentException;

    /**
     * Gets the avatar image of specific dimensions with fade-in animation if the param is passed.
     *
     * @param url the url
     * @param imageView the image view
     * @param width the width
     * @param height the height
     * @param fadeIn the fade in
     * @param forceRefreshUrls strings matching the end of the url, the urls marked to refresh
     * @throws IllegalArgumentException the illegal argument exception
     */
    void getAvatar(List<String> url, Object imageView, Object forceRefreshUrls,
                   boolean fadeIn, int width, int height) throws IllegalArgumentException;

    /**
     * Gets the avatar image of specific dimensions which will be circle cropped if circleTransform param is passed.
     *
     * @param url the url
     * @param imageView the image view
     * @param width the width
     * @param height the height
     * @param circularTransform the circular transform
     * @param fadeIn the fade in
     * @param forceRefreshUrls strings matching the end of the url, the urls marked to refresh
     * @throws IllegalArgumentException the illegal argument exception
     */
    void getAvatar(List<String> url, Object imageView,
                   Object forceRefreshUrls, boolean circularTransform, boolean fadeIn, int width, int height) throws IllegalArgumentException;

    /**
     * Gets the avatar bitmap.
     *
     * @param iconPathUrl the url
     * @param bitmapCallback the bitmap callback
     */
    void getAvatarBitmap(String iconPathUrl, Object bitmapCallback);

    /**
     * Load image on the imageview from the provided url.
     *
     * @param url the url
     * @param imageView the image view
     * @throws IllegalArgumentException the illegal argument exception
     */
    void getImage(String url, Object imageView) throws IllegalArgumentException;

    /**
     * Gets the image with the specific size that was passed for the imageview on the provided url.
     *
     * @param placeHolderImageView the place holder image view
     * @param ImageUrl the image url
     * @param height the height
     * @param width the width
     * @throws IllegalArgumentException the illegal argument exception
     */
    void getImage(String placeHolderImageView, Object ImageUrl, int height, int width) throws IllegalArgumentException;

    /**
     * Gets the image with the specific size that was passed round cornered image
     * for the imageview on the provided url.
     *
     * @param placeHolderImageView the place holder image view
     * @param ImageUrl the image url
     * @param height the height
     * @param width the width
     * @param roundCorner the round corner
     * @throws IllegalArgumentException the illegal argument exception
     */
    void getImage(String placeHolderImageView, Object ImageUrl, int height, int width, boolean roundCorner)

            throws IllegalArgumentException;

    /**
     * This method will get an image from the provided message to display on a given ImageView.
     *
     * @param imageView the imageview to display the avatar on.
     * @param imageData the image data.
     * @param placeHolderImageView the place holder image view
     * @throws IllegalArgumentException the illegal argument exception
     */
    void getImage(String placeHolderImageView, Object imageData, Object imageView) throws IllegalArgumentException;

    /**
     * Adds the listener.
     *
     * @param listener the listener
     */
    void addListener(ImageLoaderListener listener);

    /**
     * Removes the listener.
     *
     * @param listener the listener
     */
    void removeListener(ImageLoaderListener listener);

    /**
     * Gets the avatar bitmap for notification from the provided url.
     *
     * @param iconPathUrl the url
     * @param extra the extra
     * @param bitmapCallback the bitmap callback
     */
    void getImageBitmapForNotification(String iconPathUrl, String extra, Object bitmapCallback);

    /**
     * Gets the image from the message passed for a given ImageView.
     *
     * @param message the image url
     * @param bitmapTarget the image view
     * @throws IllegalArgumentException the illegal argument exception
     */
    void getImageGifFromMessage(MultiMediaMessage message, Object bitmapTarget) throws IllegalArgumentException;


    /**
     * Gets the image from the Image Url String for a given ImageView.
     *
     * @param imageUrl the image url
     * @param bitmapTarget the image view
     * @throws IllegalArgumentException the illegal argument exception
     */
    void getImageGifFromMessage(String imageUrl, Object bitmapTarget) throws IllegalArgumentException;

    /**
     * Gets the audio a message for a given audio target.
     *
     * @param message the message holding the audio.
     * @param mediaPlayer the media player
     */
    void getAudioFromMessage(MultiMediaMessage message, Object mediaPlayer);

    /**
     * Gets the image from a npconvo message async request.
     *
     * @param bitmapTarget the bitmap target
     * @param message the message
     * @param emojitoneLookup the emojitone lookup
     * @param buildEmojitones the build emojitones
     * @param imageLoaderListener the image loader listener
     */
    void getImageBitmapFromNpConvoMessage(Object bitmapTarget, NpConvoMessage message, Object emojitoneLookup, boolean buildEmojitones, Object imageLoaderListener);

    /**
     * Gets the image from a message async request.
     *
     * @param bitmapTarget the bitmap target
     * @param message the message
     * @param emojitoneLookup the emojitone lookup
     * @param buildEmojitones the build emojitones
     * @param imageLoaderListener the image loader listener
     */
    void getImageBitmapFromMessage(Object bitmapTarget, Message message, Object emojitoneLookup, boolean buildEmojitones, Object imageLoaderListener);

    /**
     * Gets the image bitmap for a game message.
     *
     * @param bitmapTarget the bitmap target
     * @param gameMessage the game message
     * @param buildEmojitones the build emojitones
     * @param emojitoneLookup the emojitone lookup
     * @param imageLoaderListener the image loader listener
     */
    void getImageBitmapFromGameMessage(Object bitmapTarget, GameMessage gameMessage, boolean buildEmojitones, Object emojitoneLookup, Object imageLoaderListener);

    /**
     * Notification variant with no bitmap target, so any result reaches the caller only through
     * imageLoaderListener.
     */
    void getImageBitmapFromMessageForNotification(Message message, Object imageLoaderListener);

    /**
     * Uploads the image and returns the Asset and the public url.
     *
     * @param newImage the new image
     * @param assetType the asset type
     * @param conversationId the conversation id
     * @param deleteFile the delete file
     * @param imageUploadListener the image upload listener
     * @return the image upload
     */
    ImageUpload uploadImage(String newImage, MultiMediaAssetType assetType, String conversationId, boolean deleteFile, Object imageUploadListener);

    /**
     * Uploads the image and returns the Asset and the public url but will be used only for outgoing messages.
     *
     * @param newImage the new image
     * @param assetType the asset type
     * @param conversationId the conversation id
     * @param messageId the message id
     * @param imageUploadListener the image upload listener
     */
    ImageUpload uploadImage(String newImage, MultiMediaAssetType assetType, String conversationId, String messageId, Object imageUploadListener);

    /**
     * Uploads the image and returns the Asset and the public url but will be used only for outgoing messages.
     *
     * @param localPath the local path of the image
     * @param assetType the asset type
     * @param convoId the conversation id
     * @param messageId the message id
     * @param deleteSourceFile the delete file
     * @param from the sender jid
     * @param to the recipient jid
     * @param contentType mime type
     * @param imageUploadListener the image upload listener
     */
    ImageUpload uploadImage(String localPath, MultiMediaAssetType assetType, String convoId, String messageId, boolean deleteSourceFile, String from, String to, String contentType, Object imageUploadListener);

    /**
     * Shortest uploadImage overload, with no messageId, delete flag, sender or recipient. It still
     * returns an ImageUpload.
     */
    ImageUpload uploadImage(String imagePath, MultiMediaAssetType assetType, String conversationId, Object imageUploadListener);

    /**
     * Uploads the audio file and returns the Asset and the public url but will be used only for outgoing messages.
     *
     * @param localPath the local path of the image
     * @param assetType the asset type
     * @param convoId the convo id
     * @param messageId the message id
     * @param deleteSourceFile the delete file
     * @param from the sender jid
     * @param to the recipient jid
     * @param mimeType mime type
     * @param imageUploadListener the image upload listener
     */
    ImageUpload uploadAudio(String localPath, MultiMediaAssetType assetType, String convoId, String messageId, boolean deleteSourceFile, String from, String to, String mimeType, Object imageUploadListener);

    /**
     * Get the voice mail given the asset and call back.
     *
     * @param voiceMail the voice mail
     * @param imageLoaderListener the image loader listener
     */
    void getVoiceMail(VoiceMailCallLog voiceMail, Object imageLoaderListener);

    /**
     *
     * @param emojitone the emojitone to load from server and link to already loaded vmojio view
     */
    void loadEmojitone(Emojitone emojitone, Object listener);
    /**
     * Get the sticker given sticker pack id and sticker id.
     *
     * @param stickerPackId the sticker pack id
     * @param stickerId the sticker id
     * @param imageViewTarget the image view that will get the bitmap
     * @param listener the listener for sticker success failed
     */
    void getSticker(String stickerPackId, String stickerId, Object imageViewTarget, Object listener);
}
