package com.gartabex.data.impl;

import com.gartabex.data.Contact;
import com.gartabex.data.Persona;

/**
 * A contact method reached over XMPP: a JID.
 */
public class XmppContactMethod extends BaseContactMethod {

    public XmppContactMethod() {
    }

    public XmppContactMethod(String address, ContactMethodType contactMethodType, Contact contact, Persona persona) {
        super(address, contactMethodType, contact, persona);
    }
}
