package com.belbelix.sdk.device;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presents input method subtype locales as an array of JSONObjects.
 */
public class InputMethodLocales {

  @NonNull
  private static SubtypeProvider provider;

  static {
    // N+ prefers language tags, HONEYCOMB..M uses getLocale(), and older versions return no
    // subtypes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      provider = new Api24SubtypeProvider();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      provider = new LegacySubtypeProvider();
    } else {
      provider = new NoSubtypeProvider();
    }
  }


  /**
   * Gets locale info from current input method's subtypes.
   *
   * @param current     current InputMethodInfo.
   * @param inputMethod instance of InputMethodManager to handle the request.
   * @return list of JSONObjects with input method subtype data.
   */
  @NonNull
  public static List<JSONObject> getSubtypes(@NonNull final InputMethodInfo current, @NonNull final InputMethodManager inputMethod) {
    // Never null; an empty list means no enabled subtypes or no subtype support.
    return provider.getSubtypes(current, inputMethod);
  }

  /**
   * Produces an object such as {"method":"keyboard","language":"en_US"}.
   */
  @NonNull
  private static JSONObject createSubtypeJson(@NonNull String method, @NonNull String language) throws JSONException {
    final JSONObject jsonObject = new JSONObject();
    jsonObject.put("method", method);
    jsonObject.put("language", language);
    return jsonObject;
  }

  private interface SubtypeProvider {
    /**
     * Gets locale info from current input method's subtypes.
     *
     * @param current     current InputMethodInfo.
     * @param inputMethod instance of InputMethodManager to handle the request.
     * @return list of JSONObjects with input method subtype data.
     */
    @NonNull
    List<JSONObject> getSubtypes(final InputMethodInfo current, final InputMethodManager inputMethod);
  }

  private static final class NoSubtypeProvider implements SubtypeProvider {
    @Override
    @NonNull
    public List<JSONObject> getSubtypes(@NonNull InputMethodInfo current, @NonNull InputMethodManager inputMethod) {
      // Below HONEYCOMB, input method subtypes cannot be queried.
      return Collections.emptyList();
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
  private static class LegacySubtypeProvider implements SubtypeProvider {

    @NonNull
    public String getLocaleOf(@NonNull InputMethodSubtype subtype) {
      return subtype.getLocale();
    }

    @Override
    @NonNull
    public List<JSONObject> getSubtypes(@NonNull InputMethodInfo currentIme, @NonNull InputMethodManager inputMethod) {
      // Passing true also includes subtypes the system selects implicitly, not just those the user
      // enabled explicitly.
      final List<InputMethodSubtype> list = inputMethod.getEnabledInputMethodSubtypeList(currentIme, true);

      if (list == null) {
        return Collections.emptyList();
      }

      final List<JSONObject> arrayList = new ArrayList<>();

      for (InputMethodSubtype subtype : list) {
        final String method = subtype.getMode();
        final String language = this.getLocaleOf(subtype);
        try {
          // A subtype whose JSON cannot be built is skipped, and the rest are still returned.
          arrayList.add(createSubtypeJson(method, language));
        } catch (JSONException ignored) {
          // just ignore
        }
      }

      return arrayList;
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.N)
  private static final class Api24SubtypeProvider extends LegacySubtypeProvider {

    @Override
    @NonNull
    public String getLocaleOf(@NonNull InputMethodSubtype subtype) {
      // Falls back to getLocale() when the language tag is empty. For example, a tag of "en-US" is
      // used as is, otherwise "en_US" is used.
      return TextUtils.isEmpty(subtype.getLanguageTag()) ?
          super.getLocaleOf(subtype) : subtype.getLanguageTag();
    }

  }

}
