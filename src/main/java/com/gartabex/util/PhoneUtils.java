package com.gartabex.util;

public class PhoneUtils {

    /**
     * The number in international form: separators dropped, "00" read as "+", and a national
     * North American number (10 digits, or 11 starting with 1) given "+1". Anything else keeps its
     * digits as they are. Null stays null.
     */
    public static String formatPhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        String digits = trimmed.replaceAll("[^0-9]", "");
        if (trimmed.startsWith("+")) {
            return "+" + digits;
        }
        if (digits.startsWith("00")) {
            return "+" + digits.substring(2);
        }
        if (digits.length() == 10) {
            return "+1" + digits;
        }
        if (digits.length() == 11 && digits.startsWith("1")) {
            return "+" + digits;
        }
        return digits;
    }

    /**
     * True for a number in international form: "+", a country code not starting with 0, and 8 to
     * 15 digits in all; a North American one ("+1") must have 10 digits after the 1 and an area
     * code and exchange not starting with 0 or 1.
     */
    public static boolean isValidPhoneNumber(String number) {
        if (number == null || !number.matches("\\+[1-9][0-9]{7,14}")) {
            return false;
        }
        if (number.startsWith("+1")) {
            return number.matches("\\+1[2-9][0-9]{2}[2-9][0-9]{6}");
        }
        return true;
    }
}
