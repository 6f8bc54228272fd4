/*
 * Bundles the inputs for one ad request: a user profile, an optional location, a required banner
 * size and server parameters. The builder fills in an empty parameter map when none is given and
 * rejects a missing banner size with InvalidConfigurationException. The user profile is reduced
 * from UserData to birthday and gender.
 */
package com.belbelix.sdk.mediation;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.user.UserData;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class AdRequestData {

    @NonNull
    public final UserProfile userProfile;

    @Nullable
    public final Location location;

    @NonNull
    public final BannerSize bannerSize;

    @NonNull
    public final Map<String, String> serverParameters;

    private AdRequestData(@NonNull final UserProfile userProfile,
                          @Nullable final Location location,
                          @NonNull final BannerSize bannerSize,
                          @NonNull final Map<String, String> serverParameters) {
        this.userProfile = userProfile;
        this.location = location;
        this.bannerSize = bannerSize;
        this.serverParameters = serverParameters;
    }

    public static final class UserProfile {

        @Nullable
        public final Date birthday;

        @Nullable
        public final Gender gender;

        private UserProfile(@Nullable final Date birthday,
                            @Nullable final Gender gender) {
            // Copies the birthday into a new Date, so later changes to the caller's Date object do
            // not reach the profile.
            this.birthday = (birthday == null) ? null : new Date(birthday.getTime());
            this.gender = gender;
        }

        @NonNull
        public static UserProfile from(@Nullable final UserData userData) {
            // A null UserData gives a profile with both fields null rather than a null profile, so
            // userProfile is never null.
            if (userData == null) {
                return new UserProfile(null, null);
            }
            return new UserProfile(userData.getBirthday(), userData.getGender());
        }
    }

    public static class Builder {

        @Nullable
        private UserData userData;
        @Nullable
        private Location location;
        @Nullable
        private BannerSize bannerSize;
        @Nullable
        private Map<String, String> serverParameters;

        @NonNull
        public AdRequestData build() throws InvalidConfigurationException {
            // Collections.emptyMap is unmodifiable, so consumers must not write into
            // serverParameters when none were supplied. This default is set before the banner size
            // check, so it stays on the builder even when build throws.
            if (serverParameters == null) {
                serverParameters = Collections.emptyMap();
            }
            if (bannerSize == null) {
                throw new InvalidConfigurationException("BannerSize");
            }

            return new AdRequestData(
                    UserProfile.from(userData),
                    location,
                    bannerSize,
                    serverParameters);
        }

        @NonNull
        public Builder setBannerSize(@Nullable final BannerSize bannerSize) {
            this.bannerSize = bannerSize;
            return this;
        }

        @NonNull
        public Builder setLocation(@Nullable final Location location) {
            this.location = location;
            return this;
        }

        @NonNull
        public Builder setServerParameters(@Nullable final Map<String, String> serverParameters) {
            this.serverParameters = serverParameters;
            return this;
        }

        @NonNull
        public Builder setUserProfile(@Nullable final UserData userData) {
            this.userData = userData;
            return this;
        }
    }
}
