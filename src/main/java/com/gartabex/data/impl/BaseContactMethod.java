package com.gartabex.data.impl;

import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;

/**
 * What the SMS and XMPP contact methods share: an address of a kind, and whom it belongs to.
 */
abstract class BaseContactMethod implements ContactMethod {

    private String address;

    private ContactMethodType contactMethodType;

    private Contact contact;

    private Persona persona;

    BaseContactMethod() {
    }

    BaseContactMethod(String address, ContactMethodType contactMethodType, Contact contact, Persona persona) {
        this.address = address;
        this.contactMethodType = contactMethodType;
        this.contact = contact;
        this.persona = persona;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public ContactMethodType getContactMethodType() {
        return contactMethodType;
    }

    @Override
    public Contact getContact() {
        return contact;
    }

    @Override
    public Persona getPersona() {
        return persona;
    }

    /**
     * The address, which is what is shown when no contact name is known.
     */
    @Override
    public String getDisplayString() {
        return address;
    }
}
