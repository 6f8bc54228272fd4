/*
 * Value object for one cached e-mail address. Two instances are equal only when address, type,
 * label and custom label all match. The hash uses address and type alone, a subset of those, so
 * equal objects always hash alike.
 */
package com.gartabex.android.contacts;

/**
 * One e-mail address of a device contact, as NativeContactsWrapper caches it. Equal values are one
 * entry of a contact's set.
 */
public class EmailData {

    private final NativeContactsWrapper contactsWrapper;

    private final String address;

    private final int type;

    private final String label;

    private final String customLabel;

    public EmailData(NativeContactsWrapper contactsWrapper, String address, int type, String label, String customLabel) {
        this.contactsWrapper = contactsWrapper;
        this.address = address;
        this.type = type;
        this.label = label;
        this.customLabel = customLabel;
    }

    public static String getAddress(EmailData data) {
        return data.address;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EmailData)) {
            return false;
        }
        EmailData other = (EmailData) o;
        return type == other.type && equal(address, other.address) && equal(label, other.label)
                && equal(customLabel, other.customLabel);
    }

    private static boolean equal(String a, String b) {
        // Null-safe comparison: two nulls match, while a null and a value do not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // E.g. two entries with the same address and type but different labels get the same hash,
        // and equals tells them apart.
        return (address == null ? 0 : address.hashCode()) * 31 + type;
    }
}
