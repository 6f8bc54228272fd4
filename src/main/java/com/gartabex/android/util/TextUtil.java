package com.gartabex.android.util;

import android.text.TextUtils;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;

/**
 * Text shown for SIMs and conversations.
 */
public class TextUtil {

    /**
     * @return the SIM serial number (ICCID) with only its digits (padding such as a trailing 'F'
     * dropped), or null for null
     */
    public static String cleanSimSeriaNumber(String serialNumber) {
        return serialNumber == null ? null : serialNumber.replaceAll("[^0-9]", "");
    }

    /**
     * @return the conversation's topic, else the display string of its first contact method, else
     * the fallback
     */
    public static String getConversationTitle(Conversation conversation, String fallback) {
        if (conversation != null) {
            if (!TextUtils.isEmpty(conversation.getTopic())) {
                return conversation.getTopic();
            }
            if (conversation.getContactMethods() != null && !conversation.getContactMethods().isEmpty()) {
                ContactMethod contactMethod = conversation.getContactMethods().get(0);
                if (contactMethod != null && !TextUtils.isEmpty(contactMethod.getDisplayString())) {
                    return contactMethod.getDisplayString();
                }
            }
        }
        return fallback;
    }
}
