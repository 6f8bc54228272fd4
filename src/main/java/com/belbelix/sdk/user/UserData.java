/*
 * Holds optional profile values for one user: a birthday, a gender and a set of interest strings.
 * The birthday is copied in and out as new Date objects and is accepted only when it lies more
 * than a day in the past. Interests live in one HashSet that setInterests refills in place and
 * getInterests exposes read-only. The copy constructor goes through the setters, so copied values
 * pass the same checks.
 */
package com.belbelix.sdk.user;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.Gender;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class UserData implements UserDataInterface {

    @Nullable
    private Date birthday;

    @Nullable
    private Gender gender;

    /**
     * Never null, and duplicate interests collapse into one entry.
     */
    @NonNull
    private Set<String> interests = new HashSet<>();


    public UserData() {
        // no-op
    }

    /**
     * The has checks skip unset values, and the interests are added into this instance's own set
     * instead of sharing the source set.
     */
    public UserData(@NonNull UserData userData) {
        if (userData.hasBirthday()) {
            setBirthday(userData.getBirthday());
        }
        if (userData.hasGender()) {
            setGender(userData.getGender());
        }
        if (userData.hasInterests()) {
            setInterests(userData.getInterests());
        }
    }


    private static boolean isValidBirthday(@Nullable Date date) {
        // The date must be strictly earlier than now minus one day. A date 25 hours ago passes,
        // one 23 hours ago fails, and null fails.
        return date != null && date.getTime() < new Date().getTime() - DateUtils.DAY_IN_MILLIS;
    }


    @Override
    @Nullable
    public Date getBirthday() {
        // Returns a copy, so changing the returned Date does not change the stored one.
        return birthday == null ? null : new Date(birthday.getTime());
    }

    @Override
    @Nullable
    public Gender getGender() {
        return gender;
    }

    @Override
    @NonNull
    public Set<String> getInterests() {
        // The view wraps the live set, so it shows later setInterests changes, and any attempt to
        // write through it throws UnsupportedOperationException.
        return Collections.unmodifiableSet(interests);
    }

    @Override
    public boolean hasBirthday() {
        return birthday != null;
    }

    @Override
    public boolean hasGender() {
        return gender != null;
    }

    @Override
    public boolean hasInterests() {
        return !interests.isEmpty();
    }

    @Override
    public boolean isEmpty() {
        return birthday == null &&
                gender == null &&
                interests.isEmpty();
    }

    @Override
    public void setBirthday(@Nullable Date birthday) {
        // Clearing first means an invalid date removes any earlier birthday instead of keeping it.
        this.birthday = null;
        if (isValidBirthday(birthday)) {
            this.birthday = new Date(birthday.getTime());
        } else {
            Logger.debug(String.format("Entered the wrong birthday=[%s]. The birthday " +
                    "should be before now.", birthday));
        }
    }

    @Override
    public void setGender(@Nullable Gender gender) {
        this.gender = gender;
    }

    @Override
    public void setInterests(@Nullable Collection<String> interests) {
        // Refills the existing set rather than replacing it, so views returned earlier show the
        // new contents. Null leaves the set empty.
        this.interests.clear();
        if (interests != null) {
            this.interests.addAll(interests);
        }
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("UserData{");
        builder.append(", birthday=").append(birthday);
        builder.append(", gender=").append(gender);
        builder.append(", interests=").append(interests);
        builder.append('}');
        return builder.toString();
    }
}
