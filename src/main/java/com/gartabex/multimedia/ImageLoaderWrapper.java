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
import com.gartabex.storage.StorageWrapper;

import java.util.List;

/**
 * Views, placeholders and callbacks are typed Object, so callers must pass whatever concrete type
 * the implementation expects. It also receives StorageWrapper storage callbacks.
 */
public interface ImageLoaderWrapper extends Destroyable, StorageWrapper.StorageListener {

    /**
     * Get the sticker for the stickerId
     *
     * @param stickerPackId id of the sticker pack
     * @param stickerId id of the sticker
     * @param imageViewTarget imageview target
     * @param listener listener callback
     */
    public void getSticker(final String stickerPackId, String stickerId, Object imageViewTarget, Object listener);

    /**
     * URL overload of the gif loader, for callers that have no MultiMediaMessage.
     */
    public void getImageGifFromMessageImpl(String imageUrl, Object imageViewTarget);

    /**
     * Get the image gif message.
     *
     * @param message message object
     * @param imageViewTarget imageview target
     */
    public void getImageGifFromMessageImpl(MultiMediaMessage message, Object imageViewTarget);

    /**
     * Get the audio message.
     *
     * @param message message object
     * @param mediaPlayer mediaplayer callback
     */
    void getAudioFromMessage(final MultiMediaMessage message, Object mediaPlayer);

    /**
     * Download all the stickers of the given entitlement.
     *
     * @param entitlement sticker entitlement object
     * @param downloadFilePathPrefix file path prefix
     * @param stickerBulkDownloadListener sticker bulk download callback
     */
    public void downloadBulkStickers(StickerEntitlement entitlement, Object downloadFilePathPrefix, StickerBulkDownloadListener stickerBulkDownloadListener);


    /**
     * Get the Avatar for the given path. Also can be told to refresh the cache
     *
     * @param iconPathUrl local icon path list
     * @param imageViewTarget imageview target
     * @param placeHolderImageViewTarget placeholder imageview target when loading
     * @param shouldRefresh flag to refresh the cache
     */
    public void getAvatarImpl(List<String> iconPathUrl, Object imageViewTarget,
            Object placeHolderImageViewTarget, boolean shouldRefresh, int height, int width, ImageLoaderListener imageLoaderListener);

    /**
     * Get the Avatar for the given path. Also can be told to refresh the cache
     *
     * @param iconPathUrl local icon path list
     * @param imageLoaderListener
     * @param imageViewTarget imageview target
     * @param placeHolderImageViewTarget placeholder imageview target when loading
     * @param shouldRefresh flag to refresh the cache
     */
    public void getAvatarImpl(List<String> iconPathUrl, Object imageViewTarget,
            Object placeHolderImageViewTarget, boolean fadeIn, boolean shouldRefresh, int height, int width, ImageLoaderListener imageLoaderListener);

    /**
     * Hands the bitmap to bitmapCallback rather than loading it into a view.
     */
    public void getAvatarBitmapImpl(String iconPathUrl, Object bitmapCallback, ImageLoaderListener imageLoaderListener);

    /**
     * The only getImageImpl overload that takes a placeholder target and no listener.
     */
    public void getImageImpl(String url, Object imageView, Object placeHolderImageView);

    public void getImageImpl(String url, Object imageView, int height, int width, ImageLoaderListener imageLoaderListener);

    /**
     * Same as the overload above plus shouldRefresh, the cache-refresh flag also used by
     * getAvatarImpl.
     */
    public void getImageImpl(String url, Object imageView, int height, int width, boolean shouldRefresh, ImageLoaderListener imageLoaderListener);

    public void getImageImpl(String url, Object imageView, ImageLoaderListener imageLoaderListener);


    /**
     * Upload image
     *
     * @param localFileImage local file path
     * @param assetType asset type
     * @param conversationId conversation id
     * @param messageId message id
     * @param refreshImageViews listener callback
     */
    public ImageUpload uploadImageImpl(final String localFileImage, final String conversationId, final ImageLoaderService.MultiMediaAssetType assetType, final String messageId, final String from, final Object refreshImageViews, ImageLoaderListener imageLoaderListener);

    /**
     * Here conversationId comes before assetType, the reverse of ImageLoaderService.uploadImage.
     * Several String parameters sit side by side, so swapping any two still compiles.
     */
    public ImageUpload uploadImageImpl(final String localFileImage, final String conversationId, final ImageLoaderService.MultiMediaAssetType assetType, final String messageId, final String from, final String to, final String mimeType, String extra, final boolean deleteFile, final Object refreshImageViews, ImageLoaderListener imageLoaderListener);

    /**
     * Upload audio
     *
     * @param localFileAudio local file path
     * @param conversationId conversation id
     * @param assetType asset type
     * @param messageId message id
     * @param deleteFile flag to delete file after upload is complete
     * @param imageUploadListener listener callback
     */
    public ImageUpload uploadAudio(final String localFileAudio, final String conversationId, final ImageLoaderService.MultiMediaAssetType assetType, final String messageId, final String from, final String to, final String mimeType, final String extra, final boolean deleteFile, final Object imageUploadListener, ImageLoaderListener imageLoaderListener);

    public void getImageBitmapForNotificationImpl(String iconPathUrl, final String extra, final Object bitmapCallback);

    /**
     * Get the voice mail.
     *
     * @param voiceMail the voice mail
     */
    void getVoiceMail(VoiceMailCallLog voiceMail, Object imageLoaderListener);

    /**
     * Get the image async for a conversation message.
     *
     * @param imageViewTarget imageview target
     * @param message message object
     * @param emojitoneLookup callback used to find cached emojitone from VmojiService
     * @param buildEmojitones flag denoting if the emojitones should be created on the background thread
     * @param imageLoaderListener listener where the emojitones either found OR should be created.
     */
    void getImageBitmapFromNpConvoMessageImpl(Object imageViewTarget, NpConvoMessage message, Object emojitoneLookup, boolean buildEmojitones, Object imageLoaderListener);

    /**
     * Get the image async for a message.
     *
     * @param imageViewTarget imageview target
     * @param message message object
     * @param emojitoneLookup callback used to find cached emojitone from VmojiService
     * @param buildEmojitones flag denoting if the emojitones should be created on the background thread
     * @param imageLoaderListener listener where the emojitones either found OR should be created.
     */
    void getImageBitmapFromMessageImpl(Object imageViewTarget, Message message, Object emojitoneLookup, boolean buildEmojitones, Object imageLoaderListener);

    /**
     * Notification variant without a view target. Results come only through imageLoaderListener.
     */
    void getImageBitmapFromMessageImplForNotification(Message message, final Object imageLoaderListener);

    /**
     * Get the image bitmap for a game message
     *
     * @param imageViewTarget image view were the image is injected
     * @param gameMessage game message that needs an image injected
     * @param buildEmojitones flag denoting if the emojitones should be created on the background thread
     * @param emojitoneLookup something that will used to find an emoji in which this sticker is a part of
     * @param imageLoaderListener the callback for image loading
     */
    void getImageBitmapFromGameMessage(Object imageViewTarget, GameMessage gameMessage, boolean buildEmojitones, Object emojitoneLookup, Object imageLoaderListener);

    /**
     * Get emojitone. this is used when building a emojitone that currently can not be displayed because
     * we are waiting for the data to come back from the server.
     *
     * @param emojitone emojitone object
     * @param imageViewTarget imageview target
     */
    void getEmojitone(final Emojitone emojitone, Object imageViewTarget);


}
