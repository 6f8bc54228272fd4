/*
 * Declares the user's contacts: loading them from the device, finding one by its device look-up
 * key, attaching contact methods, and refreshing presence; it also hears app state changes and can
 * be destroyed.
 */
package com.gartabex.contacts;

import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.ContactMethod.ContactMethodType;
import com.gartabex.data.Persona;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;

import java.util.List;

/**
 * The user's contacts, their contact methods and their presence.
 */
public interface ContactsService extends GartaBexAPI.StateChangeListener, Destroyable {

    /**
     * forceReload asks for the contacts to be read again rather than returning those already
     * loaded.
     */
    List<Contact> getContacts(boolean forceReload);

    Contact getContactByLookUpKey(String lookUpKey);

    ContactMethod getAndAddContactMethod(Contact contact, String address, ContactMethodType contactMethodType,
                                         Persona persona, Contact owner);

    void updatePresence(boolean fetch, boolean force);
}
