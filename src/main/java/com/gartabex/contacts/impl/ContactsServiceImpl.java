package com.gartabex.contacts.impl;

import android.text.TextUtils;

import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.contacts.ContactsService;
import com.gartabex.contacts.ContactsWrapper;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.ContactMethod.ContactMethodType;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.impl.ContactImpl;
import com.gartabex.data.impl.PersonaImpl;
import com.gartabex.data.impl.SmsContactMethod;
import com.gartabex.data.impl.XmppContactMethod;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.messaging.MessageWrapper;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.GetLastSeenForAllContactsResponse;
import com.gartabex.network.responses.LastSeenPersonaData;
import com.gartabex.network.responses.MatchByJidContactsResponse;
import com.gartabex.network.responses.MatchByJidPersonaData;
import com.gartabex.network.responses.Matchable;
import com.gartabex.network.responses.UserMatchableBody;
import com.gartabex.network.responses.UserMatchableResponse;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The user's contacts: the device contacts read through the ContactsWrapper, one ContactImpl per
 * look-up key, each with its phone, e-mail, handle and matched JID contact methods, and the
 * GartaBex contacts ("buddies") behind the JIDs. Once logged in, the contacts' addresses are matched
 * against the server's users and the buddies get their personas and last seen time from it.
 */
public class ContactsServiceImpl implements ContactsService {

    private final ContactsWrapper contactsWrapper;
    private final MessageWrapper messageWrapper;
    private final NetworkService networkService;
    private final DatabaseWrapper databaseWrapper;
    private final StorageWrapper storage;
    private final ExecutorService executor;
    private final UserService userService;
    private final UIHandler uiHandler;
    private final FirebaseConfigService firebaseConfigService;
    private final UrlHelper urlHelper;

    private final Map<String, ContactImpl> contactsByLookUpKey = new HashMap<String, ContactImpl>();
    private final Map<String, ContactImpl> buddiesByJid = new HashMap<String, ContactImpl>();
    private List<Contact> contacts;
    private volatile long lastPresenceQuery;

    public ContactsServiceImpl(ContactsWrapper contactsWrapper, MessageWrapper messageWrapper,
                               NetworkService networkService, DatabaseWrapper databaseWrapper, StorageWrapper storage,
                               ExecutorService executor, UserService userService, UIHandler uiHandler,
                               FirebaseConfigService firebaseConfigService, UrlHelper urlHelper) {
        this.contactsWrapper = contactsWrapper;
        this.messageWrapper = messageWrapper;
        this.networkService = networkService;
        this.databaseWrapper = databaseWrapper;
        this.storage = storage;
        this.executor = executor;
        this.userService = userService;
        this.uiHandler = uiHandler;
        this.firebaseConfigService = firebaseConfigService;
        this.urlHelper = urlHelper;
    }

    /**
     * The loaded contacts; they are read from the device again when forced or when the device
     * data was dropped (the contacts changed). Each contact also gets the JIDs matched to its
     * look-up key in the database.
     */
    @Override
    public synchronized List<Contact> getContacts(boolean forceReload) {
        if (contacts != null && !forceReload && !contactsWrapper.isContactsDataEmpty()) {
            return contacts;
        }
        contactsWrapper.populateContactsData();
        List<Contact> loaded = contactsWrapper.loadContactsMethods(contactsWrapper.loadContactsInfo());
        for (Map.Entry<String, ContactImpl> entry : contactsByLookUpKey.entrySet()) {
            for (String jid : databaseWrapper.getMatchedPersonasJids(entry.getKey())) {
                ContactImpl contact = entry.getValue();
                getAndAddContactMethod(contact, jid, ContactMethodType.JID, getContact(jid, null, 0, contact), contact);
            }
        }
        contacts = loaded;
        if (userService != null && userService.isLoggedIn()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    matchContacts();
                }
            });
        }
        return contacts;
    }

    /**
     * Asks the server which GartaBex users the device contacts' phone numbers and e-mail addresses
     * belong to; each match is kept in the database under the contact's look-up key and added to the
     * contact as a JID, then the matched personas are looked up by JID.
     */
    void matchContacts() {
        Map<String, List<String>> lookUpKeysByAddress = new HashMap<String, List<String>>();
        synchronized (this) {
            for (Map.Entry<String, ContactImpl> entry : contactsByLookUpKey.entrySet()) {
                for (ContactMethod contactMethod : entry.getValue().getContactMethods()) {
                    if (contactMethod.getContactMethodType() != ContactMethodType.JID
                            && contactMethod.getContactMethodType() != ContactMethodType.HANDLER) {
                        List<String> keys = lookUpKeysByAddress.get(contactMethod.getAddress());
                        if (keys == null) {
                            keys = new ArrayList<String>();
                            lookUpKeysByAddress.put(contactMethod.getAddress(), keys);
                        }
                        keys.add(entry.getKey());
                    }
                }
            }
        }
        if (lookUpKeysByAddress.isEmpty()) {
            return;
        }
        Map<String, List<String>> body = new HashMap<String, List<String>>();
        body.put("matchables", new ArrayList<String>(lookUpKeysByAddress.keySet()));
        UserMatchableResponse response = networkService.send(
                new GartabexRequest(urlHelper.getMatchingUrl(), UrlHelper.HTTP_POST, body), new UserMatchableResponse());
        UserMatchableBody matched = (UserMatchableBody) response.getResponseBody();
        if (!urlHelper.isSuccessful(response) || matched == null || matched.getMatchables() == null) {
            return;
        }
        List<String> jids = new ArrayList<String>();
        for (Matchable matchable : matched.getMatchables().getMatchables()) {
            String jid = matchable.getValue();
            for (String lookUpKey : lookUpKeysByAddress.get(matchable.getMatchable())) {
                databaseWrapper.saveMatchedPersonaJid(lookUpKey, jid);
                Contact contact = getContactByLookUpKey(lookUpKey);
                getAndAddContactMethod(contact, jid, ContactMethodType.JID, getContact(jid, null, 0, contact), contact);
            }
            if (!jids.contains(jid)) {
                jids.add(jid);
            }
        }
        storage.setMatchingDone(true);
        storage.saveLastMatchTimeStamp(System.currentTimeMillis());
        findByJids(jids);
    }

    /** The personas of these JIDs from the server, set on their GartaBex contacts. */
    private void findByJids(List<String> jids) {
        User user = userService.getLoggedInUser();
        if (jids.isEmpty() || user == null) {
            return;
        }
        MatchByJidContactsResponse response = networkService.send(new GartabexRequest(
                urlHelper.getBulkFindByJidUrl(TextUtils.join(",", jids), user.getUserId(), 0), UrlHelper.HTTP_GET,
                null), new MatchByJidContactsResponse());
        MatchByJidPersonaData found = (MatchByJidPersonaData) response.getResponseBody();
        if (urlHelper.isSuccessful(response) && found != null && found.getPersonas() != null) {
            setPersonas(found.getPersonas().getPersonas());
        }
    }

    private synchronized void setPersonas(List<com.gartabex.network.responses.Persona> personas) {
        for (com.gartabex.network.responses.Persona persona : personas) {
            String self = persona.getFormattedSelfRefString();
            PersonaImpl known = new PersonaImpl(self == null ? null : self.substring(self.lastIndexOf('/') + 1),
                    persona.getJid(), persona.getAvatarUrl(), persona.getLastSeen());
            ContactImpl buddy = (ContactImpl) getContact(persona.getJid(), null, 0, null);
            List<ContactMethod> contactMethods = new ArrayList<ContactMethod>();
            for (ContactMethod contactMethod : buddy.getContactMethods()) {
                contactMethods.add(contactMethod.getContactMethodType() == ContactMethodType.JID
                        ? new XmppContactMethod(contactMethod.getAddress(), ContactMethodType.JID, buddy, known)
                        : contactMethod);
            }
            buddy.setContactMethods(contactMethods);
        }
    }

    /**
     * The contact of this look-up key, made on first use and the same object afterwards.
     */
    @Override
    public synchronized Contact getContactByLookUpKey(String lookUpKey) {
        ContactImpl contact = contactsByLookUpKey.get(lookUpKey);
        if (contact == null) {
            contact = new ContactImpl();
            contactsByLookUpKey.put(lookUpKey, contact);
        }
        return contact;
    }

    /**
     * The contact's method with this address and type, added to the contact when it has none yet;
     * null for a null address. A JID without a persona gets its GartaBex contact as persona, when
     * known. With a null contact: the method a loaded contact holds for the
     * address, else a new one that belongs to no contact.
     */
    @Override
    public synchronized ContactMethod getAndAddContactMethod(Contact contact, String address,
                                                             ContactMethodType contactMethodType, Persona persona,
                                                             Contact owner) {
        if (address == null) {
            return null;
        }
        if (persona == null && contactMethodType == ContactMethodType.JID) {
            persona = buddiesByJid.get(address);
        }
        if (contact == null) {
            for (ContactImpl known : contactsByLookUpKey.values()) {
                ContactMethod found = findContactMethod(known, address, contactMethodType);
                if (found != null) {
                    return found;
                }
            }
            return newContactMethod(address, contactMethodType, null, persona);
        }
        ContactMethod contactMethod = findContactMethod(contact, address, contactMethodType);
        if (contactMethod == null) {
            contactMethod = newContactMethod(address, contactMethodType, owner, persona);
            // The wrapper may have left an unmodifiable list on the contact.
            List<ContactMethod> contactMethods = new ArrayList<ContactMethod>(contact.getContactMethods());
            contactMethods.add(contactMethod);
            ((ContactImpl) contact).setContactMethods(contactMethods);
        }
        return contactMethod;
    }

    /**
     * The GartaBex contact behind a JID, made on first use: a contact whose JID method carries the
     * given persona, named after the device contact when one is given. The caller's look-up mode
     * (the int) is not used by this look-up.
     */
    public synchronized Contact getContact(String jid, Persona persona, int lookUpMode, Contact localContact) {
        ContactImpl buddy = buddiesByJid.get(jid);
        if (buddy == null) {
            buddy = new ContactImpl();
            buddy.setId(jid);
            buddy.setGartaBexContact(true);
            List<ContactMethod> contactMethods = new ArrayList<ContactMethod>();
            contactMethods.add(new XmppContactMethod(jid, ContactMethodType.JID, buddy, persona));
            buddy.setContactMethods(contactMethods);
            buddiesByJid.put(jid, buddy);
        }
        if (localContact instanceof ContactImpl) {
            buddy.setDisplayName(((ContactImpl) localContact).getDisplayString());
        }
        return buddy;
    }

    @Override
    public void updatePresence(final boolean fetch, boolean force) {
        final User user = userService.getLoggedInUser();
        if (user == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                GetLastSeenForAllContactsResponse response = networkService.send(new GartabexRequest(
                        urlHelper.getTrackedMatchables(user.getUserId(), String.valueOf(fetch ? 0 : lastPresenceQuery)),
                        UrlHelper.HTTP_GET, null), new GetLastSeenForAllContactsResponse());
                LastSeenPersonaData seen = (LastSeenPersonaData) response.getResponseBody();
                if (urlHelper.isSuccessful(response) && seen != null && seen.getPersonas() != null) {
                    lastPresenceQuery = now;
                    setPersonas(seen.getPersonas().getPersonas());
                }
            }
        });
    }

    private static ContactMethod findContactMethod(Contact contact, String address, ContactMethodType type) {
        for (ContactMethod contactMethod : contact.getContactMethods()) {
            if (address.equals(contactMethod.getAddress()) && type == contactMethod.getContactMethodType()) {
                return contactMethod;
            }
        }
        return null;
    }

    private static ContactMethod newContactMethod(String address, ContactMethodType type, Contact owner,
                                                  Persona persona) {
        if (type.name().startsWith("PSTN_")) {
            return new SmsContactMethod(address, type, owner, persona);
        }
        return new XmppContactMethod(address, type, owner, persona);
    }

    @Override
    public void changedToForeground() {
    }

    @Override
    public void changedToBackground() {
    }

    @Override
    public void changedToForegroundFromDelayed() {
    }

    @Override
    public void changedToBackgroundWithDelay() {
    }

    @Override
    public synchronized void destroy() {
        contactsWrapper.destroy();
        contacts = null;
        contactsByLookUpKey.clear();
        buddiesByJid.clear();
    }
}
