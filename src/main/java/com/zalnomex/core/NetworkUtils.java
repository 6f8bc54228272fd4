/*
 * Builds the public web URL for a gfy name and decides whether a throwable counts as an ordinary
 * network failure, checking the throwable itself and then each nested cause.
 */
package com.zalnomex.core;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class NetworkUtils {

    public static String getPublicUrlForGfyName(String gfyName) {
        return "http://zalnomex.com/" + gfyName;
    }

    public static boolean isAcceptableNetworkException(final Throwable e) {
        // A null throwable ends the recursion with false; otherwise any listed I/O type found
        // anywhere along the getCause chain makes the whole chain acceptable.
        if (e != null && (e instanceof ConnectException || e instanceof UnknownHostException ||
                e instanceof SocketTimeoutException || e instanceof InterruptedIOException ||
                e instanceof SocketException || isAcceptableNetworkException(e.getCause()))) {
            return true;
        }

        return false;
    }
}
