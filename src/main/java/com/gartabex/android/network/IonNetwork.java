/*
 * Implements the application's network layer on top of OkHttp and Gson, covering JSON API calls,
 * image and sticker downloads, and encrypted media uploads. doRequest builds each call from a
 * GartabexRequest with fixed device headers. It follows a single 302 by hand, adding a projection
 * parameter, and copies status, server time and the parsed body into the caller's Response. Image
 * loads check the memory cache, then a stored local file, then download through imageClient, whose
 * interceptor and Picasso instance share the same settings. Uploads encrypt the file, post it as
 * multipart, and on 401 or 403 retry with a refreshed ticket, using one counter shared by every
 * upload on the instance.
 */
package com.gartabex.android.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.interfaces.Callback;
import com.gartabex.android.multimedia.MultiMediaDiskCacheServiceImpl;
import com.gartabex.android.util.AndroidTimeTrackingHelper;
import com.gartabex.android.util.CryptoUtils;
import com.gartabex.android.util.MediaUtil;
import com.gartabex.android.util.PackageUtils;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.data.impl.SmsContactMethod;
import com.gartabex.data.impl.XmppContactMethod;
import com.gartabex.exceptions.MultiMediaException;
import com.gartabex.exceptions.GartabexAuthorizationException;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.multimedia.MultiMediaDiskCacheService;
import com.gartabex.network.NetworkWrapper;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.Response;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;
import com.gartabex.util.TimeTrackingUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * This is the implementation of the NetworkWrapper that uses OkHttpClient and Gson.
 */
public class IonNetwork implements NetworkWrapper {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = IonNetwork.class.getSimpleName();

    /**
     * Compared with equalsIgnoreCase against whole bodies, so only this exact text with its inner
     * space counts as empty; a body of "{}" is still handed to Gson and yields an object with
     * default fields.
     */
    private static final String EMPTY_SERVER_JSON = "{ }";

    /**
     * it's 60 seconds.
     */
    private static final int REQUEST_TIMEOUT = 60 * 1000;

    /**
     * Serves two purposes: it is the default number of doRequest attempts, and the threshold for
     * ticket-refresh retries in the upload methods, where three 401 or 403 answers in a row end in
     * GartabexAuthorizationException.
     */
    private static final int RETRY_COUNT = 3;

    /**
     * Bound to the main looper so work posted from OkHttp's background callback threads reaches
     * ImageViews on the UI thread; posts run in the order they were made.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * the timeout of the network request.
     */
    private int requestTimeout;

    /**
     * number of retries.
     */
    private int retries = RETRY_COUNT;

    /**
     * Used by the upload methods to reach the application object for ticket refresh and by
     * uploadImage for downscaling; a null value turns the first 401 or 403 on an upload straight
     * into an authorization exception.
     */
    private Context context;

    /**
     * Registered with ContactMethodDeserializer, so any response class with a ContactMethod field
     * gets the concrete subclass chosen by its "type" value.
     */
    private Gson gson;

    /**
     * Client for API calls; it does not follow redirects, which is why doRequest sees a 302 and
     * handles it itself. Each doRequest derives a per-call copy from it with the current timeout.
     */
    private final OkHttpClient client;

    /**
     * Client for media downloads and uploads and the backing downloader for Picasso; it follows
     * redirects and adds the SSO ticket header for slide image URLs.
     */
    private final OkHttpClient imageClient;

    private final UrlHelper urlHelper;

    private final StorageWrapper storage;

    /**
     * This value and the fields below are read once in the constructor and added as headers to
     * every doRequest call.
     */
    private final String platform;

    private final String market;

    private final int version;

    private final String device;

    private final String udid;

    private final String sku;

    private final String network;

    /**
     * Counts consecutive 401 or 403 answers across uploadFile and uploadImage; it is reset to zero
     * on any other status and when the retry budget runs out.
     */
    private final AtomicInteger multiMediaRetry = new AtomicInteger(0);

    /**
     * Can stay null if Picasso construction throws; the image methods call initPicasso again when
     * they find it null.
     */
    private Picasso picasso;

    /**
     * Gson adapter that picks the concrete ContactMethod class from the integer "type" property of
     * a JSON object.
     */
    private static class ContactMethodDeserializer implements JsonDeserializer<ContactMethod> {

        @Override
        public ContactMethod deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException{
            ContactMethod method = null;
            // A non-object element, or an object without "type", produces a type of -1, which
            // matches neither branch.
            JsonElement typeElement = json.isJsonObject() ? json.getAsJsonObject().get("type") : null;
            int type = typeElement != null && typeElement.isJsonPrimitive() ? typeElement.getAsInt() : -1;
            // Delegating back to the context with the concrete class avoids recursion into this
            // adapter, since only ContactMethod.class is registered.
            if(type == ContactMethod.TypeContactMethod.SMS.getValue()) {
                method = context.deserialize(json, SmsContactMethod.class);
            } else if(type == ContactMethod.TypeContactMethod.XMPP.getValue()) {
                method = context.deserialize(json, XmppContactMethod.class);
            }
            // For any type value other than SMS or XMPP the field is deserialized as null rather
            // than failing the whole parse.
            return method;
        }
    }

    /***********************************************************************************
     *
     * NETWORK SETUP
     *
     ***********************************************************************************/

    /**
     * this is a constructor.
     * @param context the context.
     * @param urlHelper the url helper.
     * @param storage the storage.
     */
    public IonNetwork(Context context, StorageWrapper storage, UrlHelper urlHelper) {
        // The starting value for per-call timeouts; setRequestTimeout can change it later, while
        // the two clients below keep this fixed value.
        requestTimeout = REQUEST_TIMEOUT;
        this.context = context;
        this.urlHelper = urlHelper;
        this.storage = storage;
        // The same Gson instance is used both to serialize request bodies and to parse responses
        // in doRequest.
        gson = new GsonBuilder().registerTypeAdapter(ContactMethod.class, new ContactMethodDeserializer()).create();
        // Redirects are turned off here so that a 302 reaches doRequest, which rewrites the
        // Location URL before issuing the follow-up request.
        client = new OkHttpClient().newBuilder()
                .connectTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        // Image traffic follows redirects automatically, because downloads only need the final
        // bytes.
        imageClient = new OkHttpClient().newBuilder()
                .connectTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .addInterceptor(new Interceptor() {

                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request originalRequest = chain.request();
                        String newUrl = originalRequest.url().toString();
                        // Only URLs accepted by isPlumbusSlideImageServerURL receive the ticket,
                        // read from storage at request time so a refreshed ticket is used without
                        // rebuilding the client.
                        if (urlHelper.isPlumbusSlideImageServerURL(newUrl)) {
                            // With no ticket in storage, the request goes out unchanged rather
                            // than with an empty header.
                            String ticket = storage.getSsoTicket();
                            if (ticket != null) {
                                Request newRequest = originalRequest.newBuilder()
                                        .addHeader("Authorization", String.format("CASST %s", ticket))
                                        .build();
                                return chain.proceed(newRequest);
                            }
                        }
                        return chain.proceed(originalRequest);
                    }
                })
                .build();
        // Must run after imageClient is assigned, because the Picasso downloader wraps that
        // client.
        initPicasso(context);
        platform = PackageUtils.getMetaDataAsString(context, "platform");
        market = PackageUtils.getMetaDataAsString(context, "market");
        version = PackageUtils.getVersion(context);
        device = Build.DEVICE;
        // ANDROID_ID is read once and sent as the udid header on every API call.
        udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        sku = PackageUtils.getPackageName(context);
        network = urlHelper.getNetwork();
        // Installs the Android helper globally so TimeTrackingUtil.updateLastServerTime, called
        // from doRequest, has an implementation to work with.
        TimeTrackingUtil.setTimeTrackingHelper(new AndroidTimeTrackingHelper());
    }

    /**
     * A String body is sent verbatim as JSON; any other object is serialized with the shared Gson.
     * Both are labeled application/json.
     */
    private <T extends GartabexRequest> RequestBody getRequestBody(T request) {
        if (request.getRequestBody() instanceof String) {
            String bodyText = (String) request.getRequestBody();
            return RequestBody.create(MediaType.parse("application/json"), bodyText);
        } else {
            String json = gson.toJson(request.getRequestBody());
            return RequestBody.create(MediaType.parse("application/json"), json);
        }
    }

    /***********************************************************************************
     *
     * GETTERS ANS SETTERS
     *
     ***********************************************************************************/

    /**
     * this will return the request timeout.
     * @return the timeout of the request.
     */
    private int getRequestTimeout() {
        // Synchronizing on this pairs with setRequestTimeout, so doRequest sees the latest value
        // set from another thread.
        synchronized (this) {
            return requestTimeout;
        }
    }

    /**
     * this will return the retry count.
     * @return the retry count.
     */
    private int getRetryCount() {
        // Read once at the start of doRequest; a change made while a call is running applies only
        // to later calls.
        synchronized (this) {
            return retries;
        }
    }

    /**
     * Picasso's downloader is imageClient, so Picasso loads get its redirect handling and
     * slide-image Authorization header. A failure is logged and leaves picasso unchanged.
     */
    private void initPicasso(Context context) {
        try {
            // Builds a private Picasso instance instead of a shared singleton, so its settings do
            // not leak into other users of Picasso.
            picasso = new Picasso.Builder(context)
                    .downloader(new OkHttp3Downloader(imageClient))
                    .build();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Parses an HTTP Date header such as the value OkHttp exposes under "Date" into epoch
     * milliseconds, or returns -1 when the header is absent or does not match the pattern.
     */
    private long parseServerTimeStamp(String serverTime) {

        // Covers both a missing header (null) and an empty one.
        if (TextUtils.isEmpty(serverTime)) {
            return -1;
        }

        // Locale.US fixes English day and month names; a new formatter is made for each call
        // because SimpleDateFormat keeps mutable state and is not thread-safe.
        SimpleDateFormat serverDateFormat = new SimpleDateFormat("EEE, dd MMM yyy HH:mm:ss zzz", Locale.US);
        long serverTimeStamp;
        try {
            serverTimeStamp = serverDateFormat.parse(serverTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // The -1 sentinel is still passed on to TimeTrackingUtil and the Response by
            // doRequest; callers must treat it as unknown.
            serverTimeStamp = -1;
        }

        return serverTimeStamp;
    }

    /***********************************************************************************
     *
     * OVERRIDDEN INTERFACE METHODS
     *
     ***********************************************************************************/

    @Override
    public void destroy() {
        if (context != null) {
        }
    }

    /***********************************************************************************
     *
     * NETWORK
     *
     ***********************************************************************************/

    @Override
    public <T extends GartabexRequest, U extends Response> U doRequest(T request, U response) {

        // Both values are read once per call under the instance lock, so the whole call uses one
        // consistent retry count and timeout.
        int retry = getRetryCount();
        int timeout = getRequestTimeout();
        // newBuilder shares the base client's connection pool and dispatcher, so the per-call
        // timeout costs no new connections.
        OkHttpClient requestClient = client.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
        // Declared outside the try so the JsonSyntaxException handler can log the body that failed
        // to parse. After a redirect it holds the second response's body.
        String responseBody = "";

        // Only a thrown exception other than a JSON parse error starts another pass; any HTTP response, error codes included,
        // returns from inside the loop. With a retry count of 3 a call makes at most three
        // attempts. If all of them throw, the response object comes back holding whatever fields
        // were set before the last failure.
        for (int i = 0; i < retry; i++) {
            try {
                // The request builder is created anew on each pass, so headers added on a failed
                // attempt are not carried into the next one.
                Request.Builder httpRequest = new Request.Builder()
                        .url(request.getUrl());

                // add all headers to the request if any
                for (GartabexRequest.Header header : (ArrayList<GartabexRequest.Header>) request.getHeaders()) {
                    httpRequest.addHeader(header.getKey(), header.getValue());
                }

                // The check is case-sensitive: any method string other than exactly "GET" gets a
                // JSON body from getRequestBody.
                if (!request.getMethod().equals("GET")) {
                    httpRequest.method(
                            request.getMethod(),
                            getRequestBody(request)
                    );
                } else {
                    httpRequest.get();
                }

                // These identify the app build and device on every request. The values come from
                // the constructor, so a null meta-data entry would make addHeader throw, and that
                // failure is caught and retried below.
                httpRequest.addHeader("platform", platform);
                httpRequest.addHeader("market", market);
                httpRequest.addHeader("appversion", String.valueOf(version));
                httpRequest.addHeader("udid", udid);
                httpRequest.addHeader("device", device);
                httpRequest.addHeader("sku", sku);
                httpRequest.addHeader("network", network);

                Request networkRequest = httpRequest.build();

                Logger.debug(TAG, " request url: " + request.getUrl());
                Logger.debug(TAG, " method: " + request.getMethod() + ",");
                Logger.debug(TAG, " requestBody: " + request.getRequestBody());
                Logger.debug(TAG,
                        " requestBodyAsJson: " + gson.toJson(request.getRequestBody()));
                Logger.debug(TAG,
                        " request Headers " + Arrays.toString(request.getHeaders().toArray()));

                // Synchronous execute wrapped by Firebase Performance monitoring; doRequest
                // therefore blocks and must not be called from the main thread.
                okhttp3.Response networkResponse = FirebasePerfOkHttpClient.execute(requestClient.newCall(networkRequest));
                // Reads the whole body and decodes it as UTF-8 whatever charset the response
                // declares.
                String rawBody = new String(networkResponse.body().bytes(), "UTF-8");
                responseBody = rawBody;

                // Only status 302 is handled by hand; other 3xx codes fall through to the generic
                // branch and are parsed as bodies.
                if (networkResponse.code() == 302) {
                    responseBody = rawBody;
                    Logger.debug(TAG, "redirect response-body: " + rawBody);
                    responseBody = rawBody;
                    Logger.debug(TAG,
                            "redirect response-code: " + networkResponse.code() + "redirect response-message: " + networkResponse.message());
                    responseBody = rawBody;

                    // Extract location and place projection param if it is not already there
                    String redirectUrl = networkResponse
                            .headers()
                            .get("Location");
                    responseBody = rawBody;

                    if (!redirectUrl.contains("projection=inline"))  {
                        responseBody = rawBody;
                        redirectUrl += redirectUrl.contains("?") ? "&projection=inline" : "?projection=inline";
                    }

                    responseBody = rawBody;
                    Logger.debug(TAG, "redirection url: " + redirectUrl);

                    responseBody = rawBody;
                    // Build the request again with the redirect url.
                    Request redirectRequest = httpRequest.url(redirectUrl).build();

                    responseBody = rawBody;
                    // Reusing httpRequest keeps the original method, body and every header for the
                    // follow-up; only one hop is followed, so a second 302 is treated like any
                    // other non-2xx status.
                    networkResponse = FirebasePerfOkHttpClient.execute(requestClient.newCall(redirectRequest));

                    responseBody = rawBody;
                    rawBody = new String(networkResponse.body().bytes(), "UTF-8");
                }

                responseBody = rawBody;
                Logger.debug(TAG, "response-body: url [" + request.getUrl() + "] " + rawBody);

                responseBody = rawBody;
                Logger.debug(TAG, "response-code: url [" + request.getUrl() + "] " + networkResponse.code() + " response-message: " + networkResponse.message());
                responseBody = rawBody;

                // Status, message and server time are recorded for every status before branching,
                // so the caller sees them even when the body does not parse.
                response.setResponseCode(networkResponse.code());
                responseBody = rawBody;

                response.setResponseMessage(networkResponse.message());
                responseBody = rawBody;

                // The server's clock is taken from the Date header of the final response, after
                // any redirect.
                long serverTime = parseServerTimeStamp(networkResponse.headers().get("Date"));
                responseBody = rawBody;

                // Called even when parsing failed and the value is -1.
                TimeTrackingUtil.updateLastServerTime(serverTime);

                responseBody = rawBody;

                response.setServerTimeStamp(serverTime);

                responseBody = rawBody;
                // For 2xx the body is parsed unless it is exactly the empty marker. For example, a
                // 204 with body "" passes the check, and Gson returns null for empty input, so the
                // response body is set to null.
                if (networkResponse.code() >= 200 && networkResponse.code() < 300) {
                    responseBody = rawBody;
                    // An empty marker body leaves the response body and raw body untouched,
                    // keeping any values from an earlier attempt or from the caller.
                    if (!rawBody.equalsIgnoreCase(EMPTY_SERVER_JSON)) {
                        responseBody = rawBody;
                        if (!request.isResponsePlainText()) {
                            responseBody = rawBody;
                            response.setRawResponseBody(rawBody);
                            responseBody = rawBody;
                            // getResponseBodyClass decides the target type; a syntax error here
                            // jumps to the JsonSyntaxException handler, which returns without
                            // retrying.
                            response.setResponseBody(gson.fromJson(rawBody, response.getResponseBodyClass()));
                        } else {
                            responseBody = rawBody;
                            response.setResponseBody(rawBody);
                        }
                    }

                    responseBody = rawBody;
                    // Location and ETag are copied only for 2xx answers; 409 and error responses
                    // leave these fields unset.
                    if (networkResponse.headers() != null) {
                        responseBody = rawBody;
                        response.setHeaderLocation(networkResponse.headers().get("Location"));
                        responseBody = rawBody;
                        response.setHeaderETag(networkResponse.headers().get("ETag"));
                        responseBody = rawBody;
                        Logger.debug(TAG,
                                "response-header-location: " + networkResponse.headers().get("Location"));
                        responseBody = rawBody;
                        Logger.debug(TAG, "response-header-location: " + networkResponse.headers().get("ETag"));
                        responseBody = rawBody;
                        Logger.debug(TAG, "response-set-cookie: " + networkResponse.headers().get("Set-Cookie"));
                    }
                    // A successful status ends the loop immediately; no further attempts are made.
                    return response;
                }

                responseBody = rawBody;
                // Catch the case in which we have a 409 Conflict
                if (networkResponse.code() == 409) {
                    // 409 gets the same empty-marker check as 2xx, so a conflict body can be read
                    // by the caller, but no headers are recorded.
                    responseBody = rawBody;
                    if (!rawBody.equalsIgnoreCase(EMPTY_SERVER_JSON)) {
                        responseBody = rawBody;
                        if (!request.isResponsePlainText()) {
                            responseBody = rawBody;
                            response.setRawResponseBody(rawBody);
                            responseBody = rawBody;
                            response.setResponseBody(gson.fromJson(rawBody, response.getResponseBodyClass()));
                        } else {
                            responseBody = rawBody;
                            response.setResponseBody(rawBody);
                        }
                    }
                    return response;
                }
                responseBody = rawBody;
                // For every other status the body is parsed without the empty check. An error body
                // must therefore be valid JSON for the target class; otherwise a
                // JsonSyntaxException is logged and the response is returned as it stands.
                if (request.isResponsePlainText()) {
                    // For plain-text requests the error text is stored as-is, with no JSON
                    // parsing.
                    responseBody = rawBody;
                    response.setResponseBody(rawBody);
                } else {
                    responseBody = rawBody;
                    response.setRawResponseBody(rawBody);
                    responseBody = rawBody;
                    response.setResponseBody(gson.fromJson(rawBody, response.getResponseBodyClass()));
                }

                return response;

            } catch (JsonSyntaxException e) {
                // A malformed body is not retried, because a retry would get the same body; the
                // response is returned with status and message already set but no parsed body.
                Logger.error(TAG, "url : " + request.getUrl() + " " + e.toString() + "\n" + responseBody);
                return response;
            } catch (IllegalStateException e) {
                // Execution errors such as timeouts and I/O failures land in these handlers, which
                // log and fall through to the next pass of the loop.
                Logger.error(TAG, e);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        } // for
        // Reached only when every attempt threw; the caller gets the same Response object with
        // whatever fields were set on the last attempt, or none if the failure came before
        // execute.
        return response;
    }

    @Override
    public void retrieveImageMediaMessage(Object context, String messageId, Object view, String ticket,
                                          Object callback, MultiMediaDiskCacheService mediaCache) {
        // Passes a null downloadPath, so this overload always takes the cache, local-file or URL
        // path and never the downloadPath branch.
        retrieveImageMediaMessage(context, messageId, view, null, false, ticket, callback, mediaCache);
    }

    @Override
    public void retrieveImageMediaMessage(Object context, String messageId, Object view,
                                          String downloadPath, boolean isAnimated, String ticket, Object callback,
                                          MultiMediaDiskCacheService mediaCache) {
        // The lock covers only checking and setting up the request; network callbacks run later on
        // other threads, outside the lock. It also shares the monitor with the timeout and retry
        // setters.
        synchronized (this) {
            // Both arguments are typed Object so the interface can be platform-neutral; anything
            // other than an Android Context and ImageView is rejected up front.
            if ((!(context instanceof Context)) || (!(view instanceof ImageView))) {
                throw new IllegalArgumentException("{retrieveImageMediaMessage} The parameters are not correct.");
            }
            Context ctx = (Context) context;
            // Retries Picasso construction if it failed in the constructor.
            if (picasso == null) {
                initPicasso(ctx);
            }
            ImageView imageView = (ImageView) view;

            // The callback is held weakly for the async paths, so the caller must keep its own
            // strong reference or the result may never be reported. A non-null callback of another
            // type throws ClassCastException here.
            WeakReference<Callback> weakCallback = new WeakReference<Callback>((Callback) callback);
            // The cast requires the app's concrete cache implementation, because saveImageData,
            // getCachedImage and loadCachedImage are used below.
            MultiMediaDiskCacheServiceImpl diskCache = (MultiMediaDiskCacheServiceImpl) mediaCache;
            // First lookup is the cache keyed by messageId; the later lookups go to a stored file
            // and then the network.
            Bitmap cachedImage = diskCache.getCachedImage(messageId);

            // Check if the message is already cached in memory
            if (cachedImage != null) {
                // On the main thread the bitmap is set at once; from any other thread it is posted
                // so the view is touched only on the UI thread.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    imageView.setImageBitmap(cachedImage);
                    if (callback != null) {
                        ((Callback) callback).onSuccess();
                    }
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(cachedImage);
                            if (callback != null) {
                                ((Callback) callback).onSuccess();
                            }
                        }
                    });
                }
            } else {
                // Check if it is already stored locally
                String localPath = mediaCache.getLocalPath(messageId);
                // A stored file is decoded and bound by the cache itself, which also takes over
                // the callback.
                if (!TextUtils.isEmpty(localPath)) {
                    diskCache.loadCachedImage(messageId, localPath, imageView, (Callback) callback);
                } else {
                    // A non-blank downloadPath selects this path, which sends the ticket only to
                    // the Gartabex media server and downloads from messageId itself as the URL.
                    if (downloadPath != null && downloadPath.trim().length() > 0) {
                        // Download branches hold the view weakly, so a view that has been garbage
                        // collected simply gets no result.
                        WeakReference<ImageView> ref = new WeakReference<ImageView>(imageView);
                        // The transparent drawable clears any stale image while the download runs
                        // and is shown again if the bytes do not decode.
                        ColorDrawable placeHolderDrawable = new ColorDrawable(Color.TRANSPARENT);
                        imageView.setImageDrawable(placeHolderDrawable);

                        Request.Builder requestBuilder = new Request.Builder()
                                .url(messageId);
                        if (urlHelper.isNexplusMediaServer(messageId)) {
                            requestBuilder.addHeader("Authorization",
                                    String.format("CASST %s", ticket));
                        }
                        Request request = requestBuilder.build();
                        // Asynchronous: the result arrives on an OkHttp worker thread, and every
                        // UI change is then posted to uiHandler.
                        FirebasePerfOkHttpClient.enqueue(imageClient.newCall(request),
                                new okhttp3.Callback() {

                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // Network failures leave the placeholder in place and
                                        // report onFailure on the main thread if the callback is
                                        // still reachable.
                                        Logger.error(TAG, e);
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (weakCallback.get() != null) {
                                                    weakCallback.get().onFailure();
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, okhttp3.Response networkResponse) throws IOException {
                                        // The status code is not checked; an error page simply
                                        // fails to decode, which takes the
                                        // placeholder-and-onFailure path.
                                        byte[] bytes = networkResponse.body().bytes();
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                        if (bitmap != null) {
                                            // Only bytes that decode to an image are cached under
                                            // messageId, so a later call finds them through
                                            // getCachedImage or getLocalPath.
                                            diskCache.saveImageData(messageId, bytes);
                                        }
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Decoding happened on the worker thread; only
                                                // binding the bitmap runs on the UI thread.
                                                ImageView target = ref.get();
                                                if (target != null) {
                                                    if (bitmap != null) {
                                                        target.setImageBitmap(bitmap);
                                                    } else {
                                                        target.setImageDrawable(placeHolderDrawable);
                                                    }
                                                }
                                                // onSuccess and onFailure follow the decode result,
                                                // not the HTTP status.
                                                Callback listener = weakCallback.get();
                                                if (listener != null) {
                                                    if (bitmap != null) {
                                                        listener.onSuccess();
                                                    } else {
                                                        listener.onFailure();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });

                    } else {


                        WeakReference<ImageView> ref = new WeakReference<ImageView>(imageView);
                        ColorDrawable placeHolderDrawable = new ColorDrawable(Color.TRANSPARENT);
                        // Local content and file URIs are handed to Picasso; this path does not
                        // cache the result or invoke the callback.
                        if (messageId.startsWith("content://") || messageId.startsWith("file://")) {
                            picasso.load(messageId)
                                    .noFade()
                                    .fit()
                                    .into(imageView);

                        } else {

                            // Unlike the downloadPath branch, this path sets no placeholder before
                            // the download, so the view keeps its current image until the response
                            // arrives.
                            Request request = null;
                            // The ticket is sent only to the Gartabex media server; other hosts
                            // get no Authorization header.
                            if (urlHelper.isNexplusMediaServer(messageId)) {
                                request = new Request.Builder()
                                        .url(messageId)
                                        .addHeader("Authorization",
                                                String.format("CASST %s", ticket))
                                        .build();
                            }
                            else {
                                request = new Request.Builder()
                                        .url(messageId)
                                        .build();
                            }
                            // Same handling as the downloadPath branch: decode off the main
                            // thread, cache only valid images, bind and report on the main thread.
                            FirebasePerfOkHttpClient.enqueue(imageClient.newCall(request),
                                    new okhttp3.Callback() {

                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Logger.error(TAG, e);
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (weakCallback.get() != null) {
                                                        weakCallback.get().onFailure();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onResponse(Call call, okhttp3.Response networkResponse) throws IOException {
                                            byte[] bytes = networkResponse.body().bytes();
                                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                            if (bitmap != null) {
                                                diskCache.saveImageData(messageId, bytes);
                                            }
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ImageView target = ref.get();
                                                    if (target != null) {
                                                        if (bitmap != null) {
                                                            target.setImageBitmap(bitmap);
                                                        } else {
                                                            target.setImageDrawable(placeHolderDrawable);
                                                        }
                                                    }
                                                    Callback listener = weakCallback.get();
                                                    if (listener != null) {
                                                        if (bitmap != null) {
                                                            listener.onSuccess();
                                                        } else {
                                                            listener.onFailure();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                        }
                    }
                }
            }
        }
    }

    @Override
    public void retrieveImageMediaMessage(Object context, String messageId, Object view,
                                          boolean preview, String ticket, Object callback, MultiMediaDiskCacheService mediaCache) {
        // The preview flag is passed in the isAnimated position with a null downloadPath, so this
        // call follows the same lookup order as the four-argument overload.
        retrieveImageMediaMessage(context, messageId, view, null, preview, ticket, callback, mediaCache);
    }

    @Override
    public void retrieveSquareAvatar(String fullSizeImage, Object view,
                                     boolean animated, String ticket, Object callback) {

        // Check if the received view is an imageview and a Callback is received
        if (!(view instanceof ImageView) || !(callback instanceof Callback)) {
            // Unlike retrieveImageMediaMessage, the callback is required here, because both
            // branches call it without a null check.
            throw new IllegalArgumentException("We need an imageview as receiver and a drawable as placeholder.");
        }
        new WeakReference<Callback>((Callback) callback);
        ImageView imageView = (ImageView) view;
        // Uses the view's context to rebuild Picasso if construction failed earlier.
        if (picasso == null) {
            initPicasso(imageView.getContext());
        }
        // Animated avatars are downloaded directly into the gif view
        if (animated && imageView instanceof GifImageView) {
            // GIFs bypass Picasso, which would only show a single frame; they need both the
            // animated flag and a GifImageView, otherwise the static Picasso path is used.
            Request request = null;
            if (urlHelper.isNexplusMediaServer(fullSizeImage)) {
                request = new Request.Builder()
                        .addHeader("Authorization",
                                String.format("CASST %s", ticket))
                        .url(fullSizeImage)
                        .build();
            } else {
                request = new Request.Builder()
                        .url(fullSizeImage)
                        .build();
            }

            // The callback and view are captured strongly here, so they stay reachable until the
            // download completes.
            FirebasePerfOkHttpClient.enqueue(imageClient.newCall(request),
                    new okhttp3.Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.error(TAG, e);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((Callback) callback).onFailure();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, okhttp3.Response networkResponse) throws IOException {
                            GifDrawable gifDrawable;
                            try {
                                // A body that is not a valid GIF makes GifDrawable throw
                                // IOException, which is routed through onFailure so the caller
                                // still gets a failure on the main thread.
                                gifDrawable = new GifDrawable(networkResponse.body().bytes());
                            } catch (IOException e) {
                                onFailure(call, e);
                                return;
                            }
                            // The drawable is built off the main thread; only setting it on the
                            // view runs on the UI thread.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageDrawable(gifDrawable);
                                    ((Callback) callback).onSuccess();
                                }
                            });
                        }
                    });

        } else {
            // fit() defers until the view has been measured, and centerInside() scales the image
            // down to fit without cropping; Picasso reports through its callback on the main
            // thread.
            picasso.load(fullSizeImage)
                    .fit()
                    .centerInside()
                    .into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            ((Callback) callback).onSuccess();
                        }

                        @Override
                        public void onError() {
                            ((Callback) callback).onFailure();
                        }
                    });
        }
    }

    /**
     * The sticker id is the sticker's URL (bulk downloads name sticker files by its hash). The
     * placeholder shows while the sticker downloads, and stays when the download fails.
     */
    @Override
    public void downloadStickers(String stickerId, String packId, final ImageView imageView, String ticket,
                                 final Object placeholder) {
        // Posted before the download is queued; since the main queue runs posts in order, a
        // successful bitmap posted later always lands after the placeholder.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (placeholder instanceof Drawable) {
                    imageView.setImageDrawable((Drawable) placeholder);
                }
            }
        });
        Request.Builder request = new Request.Builder().url(stickerId);
        // Only the media server URL check adds the ticket; other hosts get a plain request, apart
        // from the slide-image header the imageClient interceptor may add.
        if (urlHelper.isNexplusMediaServer(stickerId)) {
            request.addHeader("Authorization", String.format("CASST %s", ticket));
        }
        FirebasePerfOkHttpClient.enqueue(imageClient.newCall(request.build()), new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are only logged, so the caller is not notified; the placeholder stays
                // visible.
                Logger.error(TAG, e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response networkResponse) throws IOException {
                byte[] bytes = networkResponse.body().bytes();
                // Non-2xx responses are not decoded at all; a 2xx body that is not an image also
                // yields null and leaves the placeholder.
                final Bitmap bitmap = networkResponse.isSuccessful()
                        ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
                if (bitmap != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void setRequestTimeout(int timeout) {
        synchronized (this) {
            // Negative values fall back to 60000 ms. Zero is accepted as-is, which OkHttp treats
            // as no timeout. The new value applies from the next doRequest call.
            if (timeout < 0) {
                timeout = REQUEST_TIMEOUT;
            }
            requestTimeout = timeout;
        }
    }

    @Override
    public void setRetryCount(int count) {
        synchronized (this) {
            // Values below one fall back to 3, so doRequest always makes at least one attempt. For
            // example, setRetryCount(0) stores 3.
            if (count < 1) {
                count = RETRY_COUNT;
            }
            retries = count;
        }
    }

    @Override
    public ImageUpload uploadFile(String path, String messageId,
                                  ImageLoaderService.MultiMediaAssetType type, String contentType, String cipherKey,
                                  boolean setAsProfilePic, String thread, String toJid, String fromJid, String ticket)
            throws Exception {

        Uri imageUri = Uri.parse(messageId);
        String p = imageUri.getPath();
        File imageFile = new File(p);

        // A missing source file fails before anything is encrypted or sent.
        if (!imageFile.exists()) {
            throw new IOException("File doesn't exist");
        }

        // The encrypted copy gets a timestamped name. Its extension is the MIME subtype: image/png
        // gives ".png". A contentType with no slash throws ArrayIndexOutOfBoundsException.
        Uri uri = MediaUtil.createOutputUri("gartaBex_audio_" + String.valueOf(System.currentTimeMillis()),
                "Audio");
        // Use the subtype of the content type as the file extension
        File encryptedImage = new File(uri.getPath() + "." + contentType.split("/")[1]);

        // Any Throwable from encryption is wrapped in MultiMediaException, so callers see one
        // exception type for encryption errors.
        try {
            CryptoUtils.encryptFile(imageFile, encryptedImage, cipherKey);

        } catch (Throwable ex) {
            throw new MultiMediaException(ex);
        }

        okhttp3.Response response = null;

        // The size limit is checked on the original file, not the encrypted copy. Oversized files
        // are rejected only after encryption, and the else branch then deletes the copy.
        if (imageFile.length() < MediaUtil.maxImageSize) {

            if (setAsProfilePic) {
                Logger.debug(TAG, "uploadFile " + encryptedImage.getName());
                // The profile-picture variant marks isSms as "true" and adds the network field;
                // the other variant below sends isSms "false" without network.
                RequestBody body = new MultipartBody.Builder()
                        .addFormDataPart("mediaFile", encryptedImage.getName(),
                                RequestBody.create(MediaType.parse(contentType), encryptedImage))
                        .addFormDataPart("mimeType", contentType)
                        .addFormDataPart("assetType", type.toString())
                        .addFormDataPart("raw", String.valueOf(cipherKey != null && cipherKey.length() > 0 ? true:false))
                        .addFormDataPart("cipherKey", cipherKey)
                        .addFormDataPart("isSms", "true")
                        .addFormDataPart("thread", thread)
                        .addFormDataPart("toJid", toJid)
                        .addFormDataPart("fromJid", fromJid)
                        .addFormDataPart("network", network)
                        .build();

                // The ticket travels as an explicit Authorization header, so a refreshed ticket
                // passed to the recursive call takes effect at once.
                Request request = new Request.Builder()
                        .addHeader("Authorization", String.format("CASST %s", ticket))
                        .url(path)
                        .post(body)
                        .build();

                // Synchronous upload; this method blocks the calling thread until the server
                // answers.
                response = FirebasePerfOkHttpClient.execute(imageClient.newCall(request));
                if (response.code() == 403 || response.code() == 401) {
                    Logger.debug(TAG, "retrying and refreshing the ticket.");
                    response.close();
                    // Without a context no fresh ticket can be fetched, so the first 401 or 403
                    // ends in GartabexAuthorizationException. The cast below requires the
                    // application context to be a GartaBexApplication.
                    if (context != null) {
                        // Counter trace for repeated 401s: the first answer raises it to 1 and the
                        // second to 2, and each retries with a fresh ticket; the third raises it
                        // to 3, which fails the check, so the counter resets and the exception is
                        // thrown. That caps the work at three requests per upload. Concurrent
                        // uploads on this instance draw from the same counter.
                        if (multiMediaRetry.addAndGet(1) < RETRY_COUNT) {
                            return uploadFile(path, messageId, type, contentType, cipherKey,
                                    setAsProfilePic, thread, toJid, fromJid, ((GartaBexApplication) context.getApplicationContext())
                                            .getGartaBexAPI().getNetworkService().refreshTicketSync());
                        }
                    }
                    multiMediaRetry.set(0);
                    throw new GartabexAuthorizationException("");
                } else {
                    // Every code other than 401 and 403 takes this path: the counter is cleared
                    // for the next upload, the encrypted temp file is removed, and a 2xx body is
                    // parsed as an ImageUpload; any other status throws.
                    multiMediaRetry.set(0);
                    encryptedImage.delete();
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new MultiMediaException();
                    }
                    String json = response.body().string();
                    Logger.debug(TAG, "uploadImage " + json);
                    return new Gson().fromJson(json, ImageUpload.class);
                }


            } else {
                // Same upload as the branch above with isSms "false" and no network field; the
                // retry and cleanup logic matches it step for step.
                Logger.debug(TAG, "uploadFile " + encryptedImage.getName());
                RequestBody body = new MultipartBody.Builder()
                        .addFormDataPart("mediaFile", encryptedImage.getName(),
                                RequestBody.create(MediaType.parse(contentType), encryptedImage))
                        .addFormDataPart("mimeType", contentType)
                        .addFormDataPart("assetType", type.toString())
                        .addFormDataPart("raw", String.valueOf(cipherKey != null && cipherKey.length() > 0 ? true:false))
                        .addFormDataPart("cipherKey", cipherKey)
                        .addFormDataPart("isSms", "false")
                        .addFormDataPart("thread", thread)
                        .addFormDataPart("toJid", toJid)
                        .addFormDataPart("fromJid", fromJid)
                        .build();

                Request request = new Request.Builder()
                        .addHeader("Authorization", String.format("CASST %s", ticket))
                        .url(path)
                        .post(body)
                        .build();
                // Executed through imageClient, so the upload shares the image client's timeouts
                // and redirect settings.
                response = FirebasePerfOkHttpClient.execute(imageClient.newCall(request));
                if (response.code() == 403 || response.code() == 401) {
                    Logger.debug(TAG, "retrying and refreshing the ticket.");
                    response.close();
                    if (context != null) {
                        // The retry re-enters uploadFile with every original argument except the
                        // ticket, so the file is encrypted again under a new timestamped name.
                        if (multiMediaRetry.addAndGet(1) < RETRY_COUNT) {
                            return uploadFile(path, messageId, type, contentType, cipherKey,
                                    setAsProfilePic, thread, toJid, fromJid, ((GartaBexApplication) context.getApplicationContext())
                                            .getGartaBexAPI().getNetworkService().refreshTicketSync());
                        }
                    }
                    multiMediaRetry.set(0);
                    throw new GartabexAuthorizationException("");
                } else {
                    multiMediaRetry.set(0);
                    encryptedImage.delete();
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new MultiMediaException();
                    }
                    String json = response.body().string();
                    Logger.debug(TAG, "uploadImage " + json);
                    return new Gson().fromJson(json, ImageUpload.class);
                }
            }
        } else {
            // Oversized input: the encrypted copy is removed and the upload fails before any
            // request is sent.
            encryptedImage.delete();
            throw new MultiMediaException();
        }
    }

    @Override
    public ImageUpload uploadImage(String path, String messageId,
                                   ImageLoaderService.MultiMediaAssetType type, String contentType, String cipherKey, String ticket)
            throws ExecutionException, InterruptedException, Exception {
        // Convenience overload that sends a non-profile upload with empty thread and JID fields,
        // so the server gets isSms "false" and no network field.
        return uploadImage(path, messageId, type, contentType, cipherKey, false,
                "", "", "", ticket);
    }

    @Override
    public ImageUpload uploadImage(String path, String messageId,
                                   ImageLoaderService.MultiMediaAssetType type, String contentType, String cipherKey,
                                   boolean setAsProfilePic, String thread, String toJid, String fromJid, String ticket)
            throws Exception {

        // The helper downscales and encrypts the image into a temporary file. Unlike uploadFile
        // there is no size check here, so every image is sent.
        File encryptedImage = MediaUtil.downscaleAndEncryptBitmap(context, messageId, type, contentType, cipherKey);
        okhttp3.Response response = null;

        // Both branches post the same multipart fields, apart from isSms and the network field,
        // which only the profile-picture branch sends.
        if (setAsProfilePic) {
            Logger.debug(TAG, "uploadImage " + encryptedImage.getName());
            RequestBody body = new MultipartBody.Builder()
                    .addFormDataPart("mediaFile", encryptedImage.getName(),
                            RequestBody.create(MediaType.parse(contentType), encryptedImage))
                    .addFormDataPart("mimeType", contentType)
                    .addFormDataPart("assetType", type.toString())
                    .addFormDataPart("raw", String.valueOf(cipherKey != null && cipherKey.length() > 0 ? true:false))
                    .addFormDataPart("cipherKey", cipherKey)
                    .addFormDataPart("isSms", "true")
                    .addFormDataPart("thread", thread)
                    .addFormDataPart("toJid", toJid)
                    .addFormDataPart("fromJid", fromJid)
                    .addFormDataPart("network", network)
                    .build();

            Request request = new Request.Builder()
                    .addHeader("Authorization", String.format("CASST %s", ticket))
                    .url(path)
                    .post(body)
                    .build();

            // A 401 or 403 closes the response before the retry so its connection can be reused.
            response = FirebasePerfOkHttpClient.execute(imageClient.newCall(request));
            if (response.code() == 403 || response.code() == 401) {
                Logger.debug(TAG, "retrying and refreshing the ticket.");
                response.close();
                if (context != null) {
                    // Shares multiMediaRetry with uploadFile, so a failed-auth count left by one
                    // upload method counts against the other. Each retry re-runs downscaling and
                    // encryption from messageId.
                    if (multiMediaRetry.addAndGet(1) < RETRY_COUNT) {
                        return uploadImage(path, messageId, type, contentType, cipherKey,
                                setAsProfilePic, thread, toJid, fromJid, ((GartaBexApplication) context.getApplicationContext())
                                        .getGartaBexAPI().getNetworkService().refreshTicketSync());
                    }
                }
                multiMediaRetry.set(0);
                throw new GartabexAuthorizationException("");
            } else {
                multiMediaRetry.set(0);
                encryptedImage.delete();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new MultiMediaException();
                }
                String json = response.body().string();
                Logger.debug(TAG, "uploadImage " + json);
                return new Gson().fromJson(json, ImageUpload.class);
            }
        } else {
            Logger.debug(TAG, "uploadImage " + encryptedImage.getName());
            // Non-profile image upload: isSms "false" and no network field. The response is
            // handled exactly as in the branch above.
            RequestBody body = new MultipartBody.Builder()
                    .addFormDataPart("mediaFile", encryptedImage.getName(),
                            RequestBody.create(MediaType.parse(contentType), encryptedImage))
                    .addFormDataPart("mimeType", contentType)
                    .addFormDataPart("assetType", type.toString())
                    .addFormDataPart("raw", String.valueOf(cipherKey != null && cipherKey.length() > 0 ? true:false))
                    .addFormDataPart("cipherKey", cipherKey)
                    .addFormDataPart("isSms", "false")
                    .addFormDataPart("thread", thread)
                    .addFormDataPart("toJid", toJid)
                    .addFormDataPart("fromJid", fromJid)
                    .build();

            Request request = new Request.Builder()
                    .addHeader("Authorization", String.format("CASST %s", ticket))
                    .url(path)
                    .post(body)
                    .build();
            // On success or a non-auth error the encrypted file is deleted before the status is
            // checked, so both outcomes clean up the temp file.
            response = FirebasePerfOkHttpClient.execute(imageClient.newCall(request));
            if (response.code() == 403 || response.code() == 401) {
                Logger.debug(TAG, "retrying and refreshing the ticket.");
                response.close();
                if (context != null) {
                    // Three consecutive 401 or 403 answers make at most three requests in total;
                    // after that the counter resets and GartabexAuthorizationException is thrown.
                    if (multiMediaRetry.addAndGet(1) < RETRY_COUNT) {
                        return uploadImage(path, messageId, type, contentType, cipherKey,
                                setAsProfilePic, thread, toJid, fromJid, ((GartaBexApplication) context.getApplicationContext())
                                        .getGartaBexAPI().getNetworkService().refreshTicketSync());
                    }
                }
                multiMediaRetry.set(0);
                throw new GartabexAuthorizationException("");
            } else {
                multiMediaRetry.set(0);
                encryptedImage.delete();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new MultiMediaException();
                }
                String json = response.body().string();
                Logger.debug(TAG, "uploadImage " + json);
                return new Gson().fromJson(json, ImageUpload.class);
            }
        }
    }

}
