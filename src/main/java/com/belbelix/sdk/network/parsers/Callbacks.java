/*
 * Holds the click and impression callback URLs of an ad as two read-only lists. CallbacksBuilder
 * fills them either from a JSON object with "click" and "impression" arrays or by copying an
 * existing Callbacks. Its build() puts an empty list in place of any list it never received. The
 * private UrlList does the copying and, for JSON input, drops null and empty entries.
 */
package com.belbelix.sdk.network.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callbacks model
 */
public class Callbacks {

  @NonNull public final List<String> clickUrls;

  @NonNull public final List<String> impressionUrls;

  /**
   * Wraps each list in an unmodifiable view, so holders of a Callbacks cannot alter its contents.
   */
  private Callbacks(@NonNull List<String> clickUrls, @NonNull List<String> impressionUrls) {
    this.clickUrls = Collections.unmodifiableList(clickUrls);
    this.impressionUrls = Collections.unmodifiableList(impressionUrls);
  }

  /**
   * Gives you a new Builder for Callbacks
   *
   * @return A Builder for Callbacks
   */
  @NonNull
  public CallbacksBuilder newBuilder() {
    return new CallbacksBuilder(this);
  }

  public static class CallbacksBuilder {

    @Nullable private UrlList clickUrlList;

    @Nullable private UrlList impressionUrlList;

    public CallbacksBuilder(@NonNull final Callbacks callbacks) {
      clickUrlList = new UrlList(callbacks.clickUrls);
      impressionUrlList = new UrlList(callbacks.impressionUrls);
    }

    public CallbacksBuilder(@Nullable final JSONObject callbacksJson) {
      parseUrls(callbacksJson);
    }

    /**
     * A missing callbacks object, or a key whose value is not an array, leaves that list null, and
     * build() later turns it into an empty list.
     */
    private void parseUrls(@Nullable final JSONObject callbacksJSON) {
      if (callbacksJSON == null) {
        return;
      }

      if (callbacksJSON.optJSONArray("click") != null) {
        clickUrlList = new UrlList(callbacksJSON.optJSONArray("click"));
      }
      if (callbacksJSON.optJSONArray("impression") != null) {
        impressionUrlList = new UrlList(callbacksJSON.optJSONArray("impression"));
      }
    }

    @NonNull
    public Callbacks build() {
      if (clickUrlList == null) {
        clickUrlList = new UrlList();
      }
      if (impressionUrlList == null) {
        impressionUrlList = new UrlList();
      }

      return new Callbacks(clickUrlList.getUrls(), impressionUrlList.getUrls());
    }
  }


  /**
   * Wraps a list of urls
   */
  private static class UrlList {

    @Nullable private List<String> urls;

    UrlList() {
      // for lazy instantiation
    }

    UrlList(@NonNull final List<String> urls) {
      this.urls = new ArrayList<>(urls);
    }

    /**
     * Keeps only non-empty entries, in array order: for ["a", null, "", "b"] the list becomes
     * ["a", "b"].
     */
    UrlList(@NonNull final JSONArray urlsArray) {
      final int length = urlsArray.length();
      urls = new ArrayList<>(length);

      for (int i = 0; i < length; i++) {
        String url = urlsArray.isNull(i) ? null : urlsArray.optString(i, null);
        if (!TextUtils.isEmpty(url)) {
          urls.add(url);
        }
      }
    }

    @NonNull
    public List<String> getUrls() {
      // A UrlList made with the no-argument constructor reports an empty, immutable list.
      return urls == null ? Collections.<String>emptyList() : urls;
    }
  }
}
