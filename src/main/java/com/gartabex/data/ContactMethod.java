package com.gartabex.data;

import java.io.Serializable;

/**
 * One way to reach someone: a JID, a phone number, an email or a handle. Travels in Intent
 * extras, so it is Serializable.
 */
public interface ContactMethod extends Serializable {

    /**
     * The kinds of contact method. The ordinal is stored in the database (favorites), so the
     * order is fixed.
     */
    enum ContactMethodType {
        EMAIL, HANDLER, JID, PSTN_HOME, PSTN_MOBILE, PSTN_OTHER, PSTN_WORK
    }

    /**
     * The transport a contact method is reached through.
     */
    enum TypeContactMethod {
        SMS(0), XMPP(1);

        private final int value;

        TypeContactMethod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    String getAddress();

    Contact getContact();

    Persona getPersona();

    String getDisplayString();

    ContactMethodType getContactMethodType();
}
