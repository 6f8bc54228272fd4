package com.gartabex.network;

import android.widget.ImageView;

import com.gartabex.data.impl.ImageUpload;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.multimedia.MultiMediaDiskCacheService;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.Response;
import com.gartabex.npi.Destroyable;

import java.util.concurrent.ExecutionException;

/**
 * A wrapper to provide a common interface for network requesting.
 */
public interface NetworkWrapper extends Destroyable {

    /**
     * Downloads the image from the specified URL and sets it as the background for the view with the given id.
     *
     * The specified placeholder is shown while the image is downloading.
     *
     * @param idOfViews A reference to the view to load the image into.  This is platform specific.
     * @param imageUrl The remote URL of the image to retrieve.
     * @param placeholder The ID of the placeholder to show within the view while the image downloads.  This is platform specific.
     * @param userID The ID of conference participant
     * @param callback Listener to notify when the image is loaded
     * @param diskCacheService Service that will be used to access the disk cache.
     */
    void retrieveImageMediaMessage(Object idOfViews, String imageUrl, Object placeholder, String userID, Object callback, MultiMediaDiskCacheService diskCacheService);

    /**
     * Downloads the image from the specified URL and sets it as the background for the view with the given id.
     *
     * The specified placeholder is shown while the image is downloading.
     *
     * @param idOfViews A reference to the view to load the image into.  This is platform specific.
     * @param imageUrl The remote URL of the image to retrieve.
     * @param placeholder The ID of the placeholder to show within the view while the image downloads.  This is platform specific.
     * @param userID The ID of conference participant
     * @param handleSquareConversion If true, will crop the image to form a square instead of scaling it.
     * @param imageURLToSaveInDiskCache Custom unique key to use when saving the image to disk.
     * @param callback Listener to notify when the image is loaded
     * @param diskCacheService Service that will be used to access the disk cache.
     */
    void retrieveImageMediaMessage(Object idOfViews, String imageUrl, Object placeholder, String userID, boolean handleSquareConversion, String imageURLToSaveInDiskCache, Object callback, MultiMediaDiskCacheService diskCacheService);

    /**
     * Downloads the image from the specified URL and sets it as the background for the view with the given id.
     *
     * The specified placeholder is shown while the image is downloading.
     *
     * @param idOfViews A reference to the view to load the image into.  This is platform specific.
     * @param imageUrl The remote URL of the image to retrieve.
     * @param placeholder The ID of the placeholder to show within the view while the image downloads.  This is platform specific.
     * @param handleSquareConversion If true, will crop the image to form a square instead of scaling it.
     * @param imageURLToSaveInDiskCache Custom unique key to use when saving the image to disk.
     * @param callback Listener to notify when the image is loaded
     * @param diskCacheService Service that will be used to access the disk cache.
     */
    void retrieveImageMediaMessage(Object idOfViews, String imageUrl, Object placeholder, boolean handleSquareConversion, String imageURLToSaveInDiskCache, Object callback, MultiMediaDiskCacheService diskCacheService);

    /**
     * Retrieves a square avatar at either a remote URL or from disk cache.
     * @param url Full path to remote avatar image.
     * @param view View that the image wrapper will place the avatar into.
     * @param handleimage Resize and square crop the avatar image.
     * @param imageURLToSaveInDiskCache Custom unique key to use when saving the image to disk.
     * @param callback Listener to notify when the image is loaded
     */
    void retrieveSquareAvatar(String url, Object view, boolean handleimage, String imageURLToSaveInDiskCache, Object callback);

    /**
     * Make GartabexRequest (either GET, POST, PATCH or DELETE) to endpoint.
     *
     * The response type must be one of the .Responses classes
     *
     * @param request An extension of the GartabexRequest class that determines HTTP method and request body.
     * @param response The response the request maps as.
     * @return A response object that maps to the response class passed in.
     */
    <T extends GartabexRequest, U extends Response> U doRequest(final T request, U response);

    /**
     * Upload an image of a type to the given user ID, and return the image object on success.
     *
     * @param filename Full path of the file to be uploaded.
     * @param type Type of the file to be uploaded (JPG, PNG or GIF)
     * @param version Multimedia service version
     * @param locale Users preferred locale
     * @param userId User ID to upload the file to.
     * @param publish Whether or not to publish the file to the public feed
     * @param message A message associated with the image to disseminate
     * @param hashTag Hashtahg associated with the image to disseminate
     * @param token Current user authorization token.
     * @param user Media user ID.
     * @return Image object that represents the upload image.
     */
    ImageUpload uploadFile(String filename, String type, ImageLoaderService.MultiMediaAssetType version,
                           String locale, String userId, boolean publish,
                           String message, String hashTag, String token, String user) throws Exception;


    /**
     * Upload an image of a type to the given user ID, and return the image object on success.

     * @param path Full path of the file to be uploaded.
     * @param type Type of the file to be uploaded (JPG, PNG or GIF)
     * @param version Multimedia service version
     * @param locale Users preferred locale
     * @param userId User ID to upload the file to.
     * @param publish Whether or not to publish the file to the public feed
     * @param message A message associated with the image to disseminate
     * @param hashTag Hashtahg associated with the image to disseminate
     * @param token Current user authorization token.
     * @param user Media user ID.
     * @return Image object that represents the upload image.
     */
    ImageUpload uploadImage(final String path, String type, ImageLoaderService.MultiMediaAssetType version,
                            String locale, String userId, boolean publish,
                            String message, String hashTag, String token, String user) throws ExecutionException, InterruptedException, Exception;

    /**
     * Upload an image of a type to the given user ID, and return the image object on success.
     *
     * @param path Full path of the file to be uploaded.
     * @param type Type of the file to be uploaded (JPG, PNG or GIF)
     * @param version Multimedia service version
     * @param locale Users preferred locale
     * @param userId User ID to upload the file to.
     * @param token Current user authorization token.
     * @return Image object that represents the upload image.
     */
    ImageUpload uploadImage(final String path, String type, ImageLoaderService.MultiMediaAssetType version,
                            String locale, String userId, String token) throws ExecutionException, InterruptedException, Exception;

    /**
     * Set the maximum timeout for requests that can be overridden
     *
     * @param timeoutInMilliseconds timeout in milliseconds
     */
    void setRequestTimeout(int timeoutInMilliseconds);

    /**
     * Set the number of times to retry a request before failing.
     * @param retryCount Amount of times to retry request.
     */
    void setRetryCount(int retryCount);

    /**
     * Downloads one sticker of a pack into the sticker folder and shows it in the view.
     */
    void downloadStickers(String stickerId, String packId, ImageView imageView, String serviceTicket, Object placeHolder);
}
