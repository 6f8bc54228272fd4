package com.gartabex.android.contacts;

import android.database.ContentObserver;

/**
 * Watches the device contacts: a change drops the wrapper's cached phone and email data, so the
 * next ContactsService.getContacts reads the contacts again.
 */
public class ContactsObserver extends ContentObserver {

    private final NativeContactsWrapper contactsWrapper;

    public ContactsObserver(NativeContactsWrapper contactsWrapper) {
        super(null);
        this.contactsWrapper = contactsWrapper;
    }

    @Override
    public void onChange(boolean selfChange) {
        contactsWrapper.destroy();
    }
}
