package com.gartabex.util;

import com.gartabex.data.ContactMethod;
import com.gartabex.network.UrlHelper;

public class JidUtil {

    /**
     * The XMPP address a contact method is reached at: a JID as it is; a phone number (any PSTN
     * type) as its digits at the SMS gateway domain, so "+1 (555) 201-0123" gives
     * "15552010123@sms.messaging.example"; an email or handle as its address. Null for null or a
     * method without an address.
     */
    public static String getJid(ContactMethod contactMethod) {
        if (contactMethod == null || contactMethod.getAddress() == null) {
            return null;
        }
        String address = contactMethod.getAddress();
        ContactMethod.ContactMethodType type = contactMethod.getContactMethodType();
        if (type != null && type.name().startsWith("PSTN_")) {
            return address.replaceAll("[^0-9]", "") + "@" + UrlHelper.SMS_DOMAIN;
        }
        return address;
    }
}
