package com.gartabex.data.impl;

import com.gartabex.data.Contact;
import com.gartabex.data.Persona;

/**
 * A contact method reached over SMS: a phone number.
 */
public class SmsContactMethod extends BaseContactMethod {

    public SmsContactMethod() {
    }

    public SmsContactMethod(String address, ContactMethodType contactMethodType, Contact contact, Persona persona) {
        super(address, contactMethodType, contact, persona);
    }
}
