package com.gartabex.data;

import java.util.List;

/**
 * An address-book contact: a Persona with the contact methods found on the device.
 */
public interface Contact extends Persona {

    List<ContactMethod> getContactMethods();

    /**
     * Content URIs of the device's photos for this contact, or null.
     */
    String[] getLocalAvatars();
}
