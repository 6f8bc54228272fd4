/*
 * Holds a country and a language, keeping each only if it is exactly two ASCII letters. Anything
 * else, including null, is stored as null.
 */
package com.belbelix.sdk.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.regex.Pattern;

/**
 * Wrapper class containing language and country data.
 */
public class LocaleInfo {

  private static final @NonNull Pattern twoLetterPattern = Pattern.compile("[A-Za-z]{2}");

  public final @Nullable String country;
  public final @Nullable String language;

  LocaleInfo(@Nullable String country, @Nullable String language) {
    if (!isValidCode(country)) {
      country = null;
    }

    this.country = country;

    if (!isValidCode(language)) {
      language = null;
    }

    this.language = language;
  }

  /**
   * The whole input must match the pattern, so "en" passes while "eng" or "e1" fail.
   */
  static boolean isValidCode(@Nullable CharSequence input) {
    return input != null && twoLetterPattern.matcher(input).matches();
  }

}
