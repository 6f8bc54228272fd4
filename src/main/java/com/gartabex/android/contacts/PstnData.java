/*
 * Value object for one cached phone number with its type and labels. equals compares all four of
 * address, type, label and custom label, and hashCode only address and type, which keeps equal
 * objects hashing alike.
 */
package com.gartabex.android.contacts;

/**
 * One phone number of a device contact, as NativeContactsWrapper caches it. Equal values are one
 * entry of a contact's set.
 */
public class PstnData {

    private final NativeContactsWrapper contactsWrapper;

    private final String address;

    private final int type;

    private final String label;

    private final String customLabel;

    public PstnData(NativeContactsWrapper contactsWrapper, String address, int type, String label, String customLabel) {
        this.contactsWrapper = contactsWrapper;
        this.address = address;
        this.type = type;
        this.label = label;
        this.customLabel = customLabel;
    }

    public static String getAddress(PstnData data) {
        return data.address;
    }

    public static int getType(PstnData data) {
        return data.type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PstnData)) {
            return false;
        }
        PstnData other = (PstnData) o;
        return type == other.type && equal(address, other.address) && equal(label, other.label)
                && equal(customLabel, other.customLabel);
    }

    private static boolean equal(String a, String b) {
        // Two nulls count as equal; a null against a value does not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Example: a null address with type 2 hashes to 0*31+2 = 2. Numbers that differ only in
        // label share a hash but stay distinct entries.
        return (address == null ? 0 : address.hashCode()) * 31 + type;
    }
}
