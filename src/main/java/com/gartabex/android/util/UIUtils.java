package com.gartabex.android.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;

import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;

import java.util.ArrayList;
import java.util.List;

/**
 * Placeholder avatars, sizes and colours for views and notifications.
 */
public class UIUtils {

    private static final int[] AVATAR_COLORS = {
            0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF03A9F4, 0xFF009688, 0xFF8BC34A, 0xFFFF9800, 0xFF795548
    };

    /** An avatar of the first character of the persona's name, in the persona's colour. */
    public static CharacterDrawable createCharacterDrawable(Persona persona, Context context, boolean circle) {
        String name = null;
        if (persona != null && persona.getJidContactMethod() != null) {
            name = persona.getJidContactMethod().getDisplayString();
        }
        if (TextUtils.isEmpty(name) && persona instanceof Contact && ((Contact) persona).getContactMethods() != null) {
            for (ContactMethod contactMethod : ((Contact) persona).getContactMethods()) {
                if (contactMethod != null && !TextUtils.isEmpty(contactMethod.getDisplayString())) {
                    name = contactMethod.getDisplayString();
                    break;
                }
            }
        }
        return createCharacterDrawable(name, context, circle);
    }

    /** An avatar of the first character of the text ("?" when empty), in the text's colour. */
    public static CharacterDrawable createCharacterDrawable(String text, Context context, boolean circle) {
        String character = TextUtils.isEmpty(text) ? "?" : text.substring(0, 1).toUpperCase();
        return new CharacterDrawable(context, character, getRandomColor(context, text), circle);
    }

    /** The size in pixels of the given density-independent size (what a 64dp icon takes). */
    public static int convertPxToDp(Context context, int size) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
                context.getResources().getDisplayMetrics()));
    }

    /** The remote avatar URL of the contact, then its photos on the device. */
    public static List<String> getAvatarUrls(Contact contact) {
        List<String> urls = new ArrayList<>();
        if (contact != null) {
            if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                urls.add(contact.getAvatarUrl());
            }
            if (contact.getLocalAvatars() != null) {
                for (String localAvatar : contact.getLocalAvatars()) {
                    if (!TextUtils.isEmpty(localAvatar)) {
                        urls.add(localAvatar);
                    }
                }
            }
        }
        return urls;
    }

    /** A colour picked by the key, so one conversation or name keeps its colour; grey for none. */
    public static int getRandomColor(Context context, String key) {
        if (key == null) {
            return Color.GRAY;
        }
        return AVATAR_COLORS[Math.abs(key.hashCode() % AVATAR_COLORS.length)];
    }
}
