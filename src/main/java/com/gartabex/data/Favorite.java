/*
 * Holds one favourite contact method: the device contact's look-up key, the address, the owner and
 * the method type, all set by the constructor and only read afterwards, since there are no
 * setters.
 */
package com.gartabex.data;

/**
 * A favourite contact method of the owner's, keyed by the device contact's look-up key.
 */
public class Favorite {

    /**
     * Ties the favourite to a device contact, so favourites of one contact share this key.
     */
    private String lookUpKey;

    private String contactAddress;

    private String owner;

    private ContactMethod.ContactMethodType contactMethodType;

    public Favorite(String lookUpKey, String contactAddress, String owner,
                    ContactMethod.ContactMethodType contactMethodType) {
        this.lookUpKey = lookUpKey;
        this.contactAddress = contactAddress;
        this.owner = owner;
        this.contactMethodType = contactMethodType;
    }

    public String getLookUpKey() {
        return lookUpKey;
    }

    public String getContactAddress() {
        return contactAddress;
    }

    public String getOwner() {
        return owner;
    }

    public ContactMethod.ContactMethodType getContactMethodType() {
        return contactMethodType;
    }
}
