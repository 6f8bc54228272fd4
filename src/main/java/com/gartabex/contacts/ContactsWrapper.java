/*
 * Declares the reader of device contacts; ContactsServiceImpl calls populateContactsData first,
 * then loads contact info and passes that list to loadContactsMethods to fill in their methods.
 */
package com.gartabex.contacts;

import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Favorite;
import com.gartabex.npi.Destroyable;

import java.util.List;

/**
 * Reads the contacts kept on the device.
 */
public interface ContactsWrapper extends Destroyable {

    boolean isContactsDataEmpty();

    List<Contact> loadContactsInfo();

    List<Contact> loadContactsMethods(List<Contact> contacts);

    List<ContactMethod> loadContactMethodsForFavorites(List<Favorite> favoriteList);

    String getLookUpKey(String contactPhoneNumber);

    void populateContactsData();
}
