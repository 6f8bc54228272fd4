package com.belbelix.sdk;

public final class R {
}
