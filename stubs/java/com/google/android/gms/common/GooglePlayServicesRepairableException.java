/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException
 * (com.google.android.gms:play-services-basement), which no registry here serves: thrown when
 * Play services are present but need an update or repair by the user.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
