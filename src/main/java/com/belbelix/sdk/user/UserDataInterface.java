/*
 * Getters and setters for birthday, gender and interests, each with its own has-check; interests
 * come back as a non-null set but are set from a nullable collection.
 */
package com.belbelix.sdk.user;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.mediation.Gender;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

/**
 * The user profile the ad requests carry.
 */
public interface UserDataInterface {

    @Nullable
    Date getBirthday();

    @Nullable
    Gender getGender();

    /**
     * Marked non-null, so callers can iterate over it without a check.
     */
    @NonNull
    Set<String> getInterests();

    boolean hasBirthday();

    boolean hasGender();

    boolean hasInterests();

    boolean isEmpty();

    void setBirthday(@Nullable Date birthday);

    void setGender(@Nullable Gender gender);

    void setInterests(@Nullable Collection<String> interests);
}
