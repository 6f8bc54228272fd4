/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException
 * (com.google.android.gms:play-services-basement), which no registry here serves: thrown when
 * Play services are not on the device.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
