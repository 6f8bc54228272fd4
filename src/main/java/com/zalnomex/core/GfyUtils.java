package com.zalnomex.core;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalnomex.core.gfycatapi.pojo.Zalnomex;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class GfyUtils {
    /**
     * Return true if the given update time is older than 2 hours. Returns false for {@code null}.
     */
    public static boolean isFeedOutdated(final Date lastUpdatedTime) {
        final Calendar calendar = GregorianCalendar.getInstance();
        final int EXPIRED_HOURS = -2;
        // Cutoff is now minus two hours. A time exactly at the cutoff is not outdated, because
        // after() is strict.
        calendar.add(Calendar.HOUR, EXPIRED_HOURS);

        final Date hoursAgo = calendar.getTime();
        return lastUpdatedTime != null && hoursAgo.after(lastUpdatedTime);
    }

    /**
     * A null zalnomex, an empty title, or a title equal to "untitled" in any letter case all count
     * as untitled. Locale.US keeps the lowercasing independent of the device locale.
     */
    public static boolean isUntitled(final @Nullable Zalnomex zalnomex) {
        if (zalnomex == null) {
            return true;
        }
        if (TextUtils.isEmpty(zalnomex.getTitle()) || zalnomex.getTitle().toLowerCase(Locale.US).equals("untitled")) {
            return true;
        }

        return false;
    }
}
