/*
 * Unit tests for the address helpers: building a JID from a contact method, generating a
 * conversation id, formatting and checking phone numbers, and checking email addresses. Contact
 * methods are built from JSON by method() rather than through constructors, so each test depends
 * only on the address and contactMethodType fields that Gson fills in.
 */
package com.gartabex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.impl.ConversationImpl;
import com.gartabex.data.impl.SmsContactMethod;
import com.gartabex.data.impl.XmppContactMethod;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.Arrays;

public class AddressUtilsTest {

    /**
     * Gson fills the address and contactMethodType fields of the given class from a JSON string.
     * Both values are spliced in unescaped, so neither may contain a quote or a backslash.
     */
    private static ContactMethod method(Class<? extends ContactMethod> kind, String address, String type) {
        return new Gson().fromJson("{\"address\":\"" + address + "\",\"contactMethodType\":\"" + type + "\"}", kind);
    }

    @Test
    public void jidForEachKindOfContactMethod() {
        assertEquals("bob@chat.example", JidUtil.getJid(method(XmppContactMethod.class, "bob@chat.example", "JID")));
        // A PSTN address is reduced to its digits under the SMS messaging domain ("+1 (555)
        // 201-0123" gives 15552010123), while an EMAIL address is returned unchanged.
        assertEquals("15552010123@sms.messaging.example",
                JidUtil.getJid(method(SmsContactMethod.class, "+1 (555) 201-0123", "PSTN_MOBILE")));
        assertEquals("bob@mail.example", JidUtil.getJid(method(SmsContactMethod.class, "bob@mail.example", "EMAIL")));
        assertNull(JidUtil.getJid(null));
    }

    @Test
    public void conversationIdDoesNotDependOnMemberOrder() {
        ContactMethod a = method(XmppContactMethod.class, "a@chat.example", "JID");
        ContactMethod b = method(SmsContactMethod.class, "5552010123", "PSTN_HOME");
        // The members are passed in reverse order. The expected id lists the SMS JID before the
        // XMPP one, and the call with the opposite order must return the same string.
        String id = ConversationImpl.sortAndGenerateConversationId(Arrays.asList(b, a));

        assertEquals("5552010123@sms.messaging.example,a@chat.example", id);
        assertEquals(id, ConversationImpl.sortAndGenerateConversationId(Arrays.asList(a, b)));
    }

    @Test
    public void phoneNumbersAreFormattedAndChecked() {
        // A ten-digit number with no country code gets +1, and a 0044 prefix becomes +44.
        assertEquals("+15552010123", PhoneUtils.formatPhoneNumber("(555) 201-0123"));
        assertEquals("+442079460958", PhoneUtils.formatPhoneNumber("0044 20 7946 0958"));
        assertTrue(PhoneUtils.isValidPhoneNumber(PhoneUtils.formatPhoneNumber("1-555-201-0123")));
        assertTrue(PhoneUtils.isValidPhoneNumber("+442079460958"));
        assertFalse(PhoneUtils.isValidPhoneNumber(PhoneUtils.formatPhoneNumber("12345")));
        // +11552010123 is rejected although it is as long as the accepted +15552010123, so
        // validity is more than a length check.
        assertFalse(PhoneUtils.isValidPhoneNumber("+11552010123"));
        assertNull(PhoneUtils.formatPhoneNumber(null));
    }

    @Test
    public void emailValidity() {
        // isEmailValid returns an int: 1 for valid, and 0 for a host without a dot, for a missing
        // at sign and for null.
        assertEquals(1, Validator.isEmailValid("first.last+tag@mail.example.com"));
        assertEquals(0, Validator.isEmailValid("first.last@localhost"));
        assertEquals(0, Validator.isEmailValid("no-at-sign.example.com"));
        assertEquals(0, Validator.isEmailValid(null));
    }
}
