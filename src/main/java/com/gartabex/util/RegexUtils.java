package com.gartabex.util;

import java.util.regex.Pattern;

public class RegexUtils {

    /**
     * What the network shows for a withheld number: a word such as "anonymous", "private",
     * "restricted", "unknown" or "unavailable", or a negative presentation code such as "-2",
     * alone or as the user part of a SIP address.
     */
    private static final Pattern RESTRICTED = Pattern.compile(
            "^(sip:)?(anonymous|private|restricted|unknown|unavailable|-\\d+)(@.*)?$", Pattern.CASE_INSENSITIVE);

    public static boolean isRestrictedPhoneNumber(String number) {
        return number != null && RESTRICTED.matcher(number.trim()).matches();
    }
}
