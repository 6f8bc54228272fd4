/*
 * Mutable contact assembled through setters. Its display text and avatar are derived on each call
 * and never stored. getDisplayString falls back from the name fields to the first contact method,
 * and getAvatarUrl goes through getJidContactMethod to the persona attached to that JID, so the
 * order of contactMethods decides both fallbacks.
 */
package com.gartabex.data.impl;

import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Tptn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactImpl implements Contact {

    private String id;

    private String firstName;

    private String lastName;

    private String displayName;

    private String[] localAvatars;

    /**
     * Starts empty rather than null, so the lookups below also work on a contact whose methods
     * were never set.
     */
    private List<ContactMethod> contactMethods = new ArrayList<>();

    private boolean gartaBexContact;

    private boolean isComplete;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The display name, else first and last name joined, else the first contact method's address.
     */
    public String getDisplayString() {
        if (displayName != null && displayName.length() > 0) {
            return displayName;
        }
        // Missing parts count as empty and the result is trimmed. First "Ana" with last null gives
        // "Ana"; both null gives " ", which trims to "" and falls through to the address.
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        if (name.length() > 0) {
            return name;
        }
        // Null when the contact has no usable name and no contact methods.
        return contactMethods.isEmpty() ? null : contactMethods.get(0).getAddress();
    }

    @Override
    public String[] getLocalAvatars() {
        return localAvatars;
    }

    public void setLocalAvatars(String[] localAvatars) {
        this.localAvatars = localAvatars;
    }

    @Override
    public List<ContactMethod> getContactMethods() {
        return contactMethods;
    }

    public void setContactMethods(List<ContactMethod> contactMethods) {
        this.contactMethods = contactMethods;
    }

    public void setGartaBexContact(boolean gartaBexContact) {
        this.gartaBexContact = gartaBexContact;
    }

    public void setIsComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }

    /**
     * The first contact method of type JID, or null.
     */
    @Override
    public ContactMethod getJidContactMethod() {
        for (ContactMethod contactMethod : contactMethods) {
            // When several JID methods exist, the first one in list order wins.
            if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                return contactMethod;
            }
        }
        return null;
    }

    /**
     * The avatar of the persona behind this contact's JID, or null.
     */
    @Override
    public String getAvatarUrl() {
        ContactMethod jid = getJidContactMethod();
        return jid != null && jid.getPersona() != null ? jid.getPersona().getAvatarUrl() : null;
    }

    @Override
    public List<Tptn> getTptns() {
        // Always an empty, immutable list.
        return Collections.emptyList();
    }
}
