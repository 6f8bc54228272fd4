package com.gartabex.data.impl;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.data.Tptn;

import java.util.ArrayList;
import java.util.List;

/**
 * A persona as the server gives it (Gson: id, jid, avatarUrl, firstName, lastName, lastSeen, tptns).
 */
public class PersonaImpl implements Persona {

    private String id;
    private String jid;
    private String avatarUrl;
    private String firstName;
    private String lastName;
    private String lastSeen;
    private List<Tptn> tptns = new ArrayList<>();

    public PersonaImpl() {
    }

    /** A persona another user's look-up gave (by JID or last seen). */
    public PersonaImpl(String id, String jid, String avatarUrl, String lastSeen) {
        this.id = id;
        this.jid = jid;
        this.avatarUrl = avatarUrl;
        this.lastSeen = lastSeen;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    /** When the server last saw this persona (its time in milliseconds, as text); null if unknown. */
    public String getLastSeen() {
        return lastSeen;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** The persona's JID as a contact method of no device contact; null when it has no JID. */
    @Override
    public ContactMethod getJidContactMethod() {
        return jid == null ? null : new XmppContactMethod(jid, ContactMethod.ContactMethodType.JID, null, this);
    }

    @Override
    public List<Tptn> getTptns() {
        return tptns == null ? new ArrayList<Tptn>() : tptns;
    }
}
