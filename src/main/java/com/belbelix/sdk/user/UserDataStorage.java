/*
 * Process-wide holder of a single UserData, created when the class loads. Each setter forwards to
 * UserData and then logs the whole updated record at debug level. getUserData returns the live
 * object, so changes made through it directly skip that log.
 */
package com.belbelix.sdk.user;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.Gender;

import java.util.Collection;
import java.util.Date;

public class UserDataStorage {

    @NonNull
    private static final UserDataStorage instance = new UserDataStorage();

    @NonNull
    private final UserData userData = new UserData();

    private UserDataStorage() {
        // no-op
    }

    private void logUpdate() {
        Logger.debug("User data updated. " + userData);
    }

    @NonNull
    public static UserDataStorage getInstance() {
        return instance;
    }

    @NonNull
    public UserData getUserData() {
        // Returns the stored instance itself rather than a copy.
        return userData;
    }

    public void setUserBirthday(@Nullable Date birthday) {
        userData.setBirthday(birthday);
        logUpdate();
    }

    public void setUserGender(@Nullable Gender gender) {
        userData.setGender(gender);
        logUpdate();
    }

    public void setUserInterests(@Nullable Collection<String> interests) {
        userData.setInterests(interests);
        logUpdate();
    }
}
