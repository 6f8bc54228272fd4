/*
 * The two request methods, passed to the connection by constant name.
 */
package com.belbelix.sdk.network.http;

public enum HttpMethod {
    GET,
    POST
}
