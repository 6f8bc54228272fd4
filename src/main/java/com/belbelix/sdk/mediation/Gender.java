/*
 * Gender values carried in an ad request's user profile.
 */
package com.belbelix.sdk.mediation;

public enum Gender {
    MALE,
    FEMALE,
    OTHER
}
