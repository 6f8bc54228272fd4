package com.gartabex.android.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;

import com.gartabex.android.R;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.contacts.ContactsService;
import com.gartabex.contacts.ContactsWrapper;
import com.gartabex.contacts.impl.ContactsServiceImpl;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.ContactMethod.ContactMethodType;
import com.gartabex.data.Favorite;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.ContactImpl;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.Util;
import com.gartabex.util.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NativeContactsWrapper implements ContactsWrapper {
    
    private static final String TAG = NativeContactsWrapper.class.getName();

    /**
     * Maps a contact id, as a decimal string, to its phone entries. Every read and write is
     * synchronized on this map itself, the lock shared by populateContactsData, loadFullInfo and
     * clearContactsData.
     */
    private final Map<String, Set<PstnData>> pstnDataMap = new HashMap<String, Set<PstnData>>();
    /**
     * Maps a contact id to its email entries, guarded by the same scheme of locking on the map
     * itself.
     */
    private final Map<String, Set<EmailData>> emailDataMap = new HashMap<String, Set<EmailData>>();
    private final Map<String, String> handleMap = new HashMap<String, String>();
    
    private Context context;
    /**
     * Stays null until setContactsService runs. Every loading method dereferences it.
     */
    private ContactsService contactsService;

    private ContentObserver contactsObserver;
    
    
    // ********** CONSTRUCTOR **** //
    
    public NativeContactsWrapper(Context context) {
        this.context = context;
        contactsObserver = new ContactsObserver(this);
        // Passing true for notifyForDescendants makes the observer also hear changes under
        // sub-URIs of Contacts.CONTENT_URI, not only the root URI.
        context.getContentResolver().registerContentObserver(Contacts.CONTENT_URI, true, contactsObserver); 
    }
    
    // ********** OVERRIDE **** ***** //
    
    @Override
    public boolean isContactsDataEmpty() {
        // Each cache is checked under its own lock, one after the other. The result is true only
        // if both held no ids at the moment each was read. handleMap is not consulted.
        boolean pstnEmpty;
        boolean emailEmpty;

        synchronized (pstnDataMap) {
            pstnEmpty = pstnDataMap.isEmpty();
        }
        
        synchronized (emailDataMap) {
            emailEmpty = emailDataMap.isEmpty();
        }
        
        return pstnEmpty && emailEmpty ? true : false;
    }

    

    @Override
    public void destroy() {
        // Empties only the phone and email caches. The observer registered in the constructor is
        // left in place.
        clearContactsData();        
    }

    @Override
    public List<Contact> loadContactsInfo() {
            
            List<Contact> contactsList = new ArrayList<Contact>();
            ContentResolver contactResolver = context.getContentResolver();
            // Together with the selection below, this keeps only contacts whose IN_VISIBLE_GROUP
            // column equals 1.
            String selectionArgs[] = {Integer.toString(1)};
            String sortOrder = Contacts.DISPLAY_NAME + " ASC";
            
            String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = ?";
            
            Cursor cursor = null;
            try {
                // Run query
                String[] contactProjection = new String[] { Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts.STARRED };

                // Rows come back ordered by display name ascending, so the returned list keeps
                // that order.
                cursor = contactResolver.query(Contacts.CONTENT_URI, contactProjection, selection, selectionArgs, sortOrder);
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    while (cursor.moveToNext()) {
                        String contactId = Long.toString(cursor.getLong(cursor.getColumnIndex(Contacts._ID)));
                        String lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
                        String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                        String avatarUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(contactId)).toString();
                        
                        
                        // The service maps the lookup key to a Contact object, which is cast to
                        // ContactImpl. First and last names are cleared so that only the
                        // provider's display name is kept.
                        ContactImpl contact = (ContactImpl) contactsService.getContactByLookUpKey(lookupKey);
                        contact.setFirstName(null);
                        contact.setLastName(null);
                        contact.setDisplayName(displayName);
                        contact.setLocalAvatars(new String[] { avatarUri });
                        
                        // The provider row id becomes the key that loadFullInfo later uses to find
                        // cached phones, emails and handles.
                        contact.setId(contactId);

                        contactsList.add(contact);
                    }
                }
            } 
            catch (Exception e) {
                Logger.error(TAG, e);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            
            return contactsList;
    }


    @Override
    public List<Contact> loadContactsMethods(List<Contact> contacts) {
        
        for (Contact contact : contacts) {
            // Each contact's methods are rebuilt in place from the caches, with no persona. The
            // list that was passed in is returned.
            loadFullInfo(contact, context.getContentResolver(), null);
        }
        
        return contacts;
    }
 
    
    
    @Override
    public List<ContactMethod> loadContactMethodsForFavorites(List<Favorite> favoriteList) {
        
        List<ContactMethod> contactMethods = new ArrayList<ContactMethod>();

        ContentResolver contactResolver = context.getContentResolver();

        // One provider query runs per favorite, selecting rows whose LOOKUP_KEY equals the
        // favorite's key.
        for (Favorite fav : favoriteList) {
            
            // Run query
            String[] contactProjection = new String[] { Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER };

            // Selection by Uri
            Uri contactUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                contactUri = Contacts.CONTENT_URI;
            }
            else {
                contactUri = Contacts.CONTENT_URI;
            }
            
            String selection = ContactsContract.Contacts.LOOKUP_KEY + " = ?";
            String selectionArgs[] = {fav.getLookUpKey()};
            
            Cursor cursor = null;
            try {
                // If the query throws, the cursor stays null and this favorite adds nothing.
                cursor = contactResolver.query(contactUri, contactProjection, selection, selectionArgs, null);
            }
            catch (Exception e) {
                Logger.error(TAG, e);
            }


            try {
            if ((cursor != null) && (cursor.getCount() > 0)) {
                while (cursor.moveToNext()) {
                    String contactId = Long.toString(cursor.getLong(cursor.getColumnIndex(Contacts._ID)));
                    String lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
                    String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                    String avatarUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(contactId)).toString();

                    ContactImpl contact = (ContactImpl) contactsService.getContactByLookUpKey(lookupKey);
                    
                    contact.setDisplayName(displayName);
                    contact.setLocalAvatars(new String[] { avatarUri });
                    contact.setId(contactId);
                    
                    
                    ContactMethod favoriteContactMethod = null;
                    
                    // For JID favorites, the contact is flagged and a buddy contact is resolved
                    // through the ContactsServiceImpl cast. That buddy is passed to the service as
                    // the method's persona argument.
                    if (fav.getContactMethodType().equals(ContactMethodType.JID)) {
                        contact.setGartaBexContact(true);
                        ContactImpl buddyContact = (ContactImpl)((ContactsServiceImpl)contactsService).getContact(fav.getContactAddress(), null, 3, contact);
                        favoriteContactMethod = contactsService.getAndAddContactMethod(contact, fav.getContactAddress(), fav.getContactMethodType(), buddyContact, contact);
                    }
                    else {
                        // Every other favorite type gets its method with a null persona argument.
                        favoriteContactMethod = contactsService.getAndAddContactMethod(contact, fav.getContactAddress(), fav.getContactMethodType(), null, contact);
                    }

                    Logger.debug(TAG, "Loaded favorite " + contact.getDisplayString());
                    
                    // Each matching provider row adds one entry, so a lookup key matching two rows
                    // yields two entries.
                    contactMethods.add(favoriteContactMethod);
                }
            }
            }
            finally {
            if (cursor != null) {
                GeneralUtil.closeClosable(cursor);
            }
            }
            if (cursor != null) {
                GeneralUtil.closeClosable(cursor);
            }
        }
        
        return contactMethods;
    }
    
    // ********** METHODS **** //
    
    @Override
    public String getLookUpKey(String contactPhoneNumber) {
        String lookupKey = null;
        
        Cursor cursor = null;
        try {
            // Phone.NUMBER must match the given string exactly. A number stored with different
            // separators or spacing finds no row.
            cursor = context.getContentResolver().query(Phone.CONTENT_URI, null, Phone.NUMBER + " = ?", new String[] { contactPhoneNumber }, Phone.NUMBER);
        }
        catch (Exception e) {
            Logger.error(TAG, e);
        }

        if (cursor != null) {
            // When several rows match, the first one in number order supplies the lookup key. The
            // result stays null if nothing matched or the query failed.
            if (cursor.moveToFirst()) {
                lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        
        return lookupKey;
    }
    
    
    
    @Override
    public void populateContactsData() {
        ContentResolver cr = null;
        if (context != null) {
            cr =  context.getContentResolver();
        }
        
        // Without a context or resolver, all three caches keep their current contents.
        if (context == null || cr == null) {
            Logger.debug(TAG, "populateContactsData(): missing Context or ContentResolver, doing nothing");
            return;
        }
             
        Cursor phonesCursor = null;
        try {
            // Reads every phone row of every contact, with no selection.
            phonesCursor = cr.query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL }, null, null, null);
        } 
        catch (Exception e) {
            Logger.error(TAG, e);
        }
        
        if (phonesCursor != null && phonesCursor.getCount() > 0) {
            while (phonesCursor.moveToNext()) {
                String number = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.NUMBER));
                
                // Separators are stripped before formatting. For example, "(555) 123-4567" becomes
                // "5551234567" before PhoneUtils formats and validates it. Rows that end up empty
                // or invalid are dropped.
                number = PhoneNumberUtils.stripSeparators(number);
                number = PhoneUtils.formatPhoneNumber(number);
                if (!Util.isEmpty(number) && PhoneUtils.isValidPhoneNumber(number)) {
                    // The raw provider type is stored and mapped to a method type later, in
                    // getContactMethodType.
                    int type = phonesCursor.getInt(phonesCursor.getColumnIndex(Phone.TYPE));
                    String id = String.valueOf(phonesCursor.getInt(phonesCursor.getColumnIndex(Phone.CONTACT_ID)));
                    PstnData newData = new PstnData(this, number, type, null, null);
                    synchronized (pstnDataMap) {
                        Set<PstnData> pstnData = pstnDataMap.get(id);
                        // The first valid number for a contact id creates that id's set. Later
                        // numbers for the same id join the same set.
                        if (pstnData == null) {
                            pstnData = new HashSet<PstnData>();
                            pstnData.add(newData);
                            pstnDataMap.put(id, pstnData);
                        } else {
                            pstnData.add(newData);
                        }
                    }
                }
            }
        }
        
        if (phonesCursor != null) {
            phonesCursor.close();
        }
        
        
        phonesCursor = null;
        try {
            // The cursor variable is reused for the email query, which again reads every row with
            // no selection.
            phonesCursor = cr.query(Email.CONTENT_URI, new String[] { Email.CONTACT_ID, Email.DATA, Email.TYPE, Email.LABEL }, null, null, null);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        
        if (phonesCursor != null && phonesCursor.getCount() > 0) {
            
            while (phonesCursor.moveToNext()) {
                String email = phonesCursor.getString(phonesCursor.getColumnIndex(Email.DATA));
                // Rows with no address are skipped before validation.
                if (email == null) {
                    continue;
                }

                // Validation runs on a lowercase copy, but the address is cached in its original
                // case.
                if (Validator.isEmailValid(email.toLowerCase()) == 1) {
                    String id = String.valueOf(phonesCursor.getInt(phonesCursor.getColumnIndex(Email.CONTACT_ID)));
                    
                    EmailData emailData = new EmailData(this, email, -1, null, null);
                    synchronized (emailDataMap) {
                        Set<EmailData> emailCMData = emailDataMap.get(id);
                        if (emailCMData == null) {
                            emailCMData = new HashSet<EmailData>();
                            emailCMData.add(emailData);
                            emailDataMap.put(id, emailCMData);
                        }
                        else {
                            emailCMData.add(emailData);
                        }
                    }
                }
            }
        }
        
        if (phonesCursor != null) {
            phonesCursor.close();
        }


        /*
         *  Do query to get all next plus handles
         */
        Cursor contactsData = null;
        try {
            contactsData = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1 }, ContactsContract.Data.DATA1 + " LIKE ?", new String[] { "np://user/%" }, null);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        if ((contactsData != null) && (contactsData.getCount() > 0)) {
            while (contactsData.moveToNext()) {
                // DATA1 holds the id;
                String id = contactsData.getString(contactsData.getColumnIndex(ContactsContract.Data.DATA1));

                if (id.startsWith("np://user/")) {
                    String ids = contactsData.getString(contactsData.getColumnIndex(ContactsContract.Data.CONTACT_ID));

                    String uid = id.substring(id.lastIndexOf("/") + 1);

                    synchronized (handleMap) {
                        handleMap.put(ids, uid);
                    }
                }
            }
        }

        if (contactsData != null) {
            contactsData.close();
        }
    }
    
    
    /**
     * Marks the contact complete, then rebuilds its method list from scratch in a fixed order.
     * Existing JID methods are re-added first, then cached phones, then cached emails, then the
     * cached handle. Every lookup uses contact.getId(), so the id must match the provider row id
     * that populateContactsData used as the key.
     */
    public void loadFullInfo(Contact contact, ContentResolver cr, Persona persona) {
        ((ContactImpl)contact).setIsComplete(true);
        String id = contact.getId();
        
        /*
         * Load the next plus contact info path.  This part preloads the next plus contact.
         */
        List<ContactMethod> methods = contact.getContactMethods();
        // JID methods are copied out first, because the next step replaces the contact's list and
        // would discard them.
        ArrayList<ContactMethod> methodsToPreload =  new ArrayList<ContactMethod>();
        for (ContactMethod method : methods ) {
            if (method.getContactMethodType().equals(ContactMethodType.JID)) {
                methodsToPreload.add(method);
            }
        }
        
        ((ContactImpl)contact).setContactMethods(Collections.<ContactMethod> emptyList());
        
        // Only JID methods survive the reset. Any other existing method is gone unless the caches
        // supply it again.
        for (ContactMethod orig : methodsToPreload) {
            contactsService.getAndAddContactMethod(contact, orig.getAddress(), orig.getContactMethodType(), persona, contact);
        }
        
        /*
         * Load the normal contact information
         */
        synchronized (pstnDataMap) {
            Set<PstnData> pstnDatas = pstnDataMap.get(id);
            if (pstnDatas != null) {
                for (PstnData pstn : pstnDatas) {
                    // The provider phone type stored for each number picks the method type, such
                    // as PSTN_MOBILE.
                    contactsService.getAndAddContactMethod(contact, PstnData.getAddress(pstn), getContactMethodType(PstnData.getType(pstn)), persona, contact);
                }
            }
        }
        // The email set is fetched and iterated while its lock is held, like the phone set above.
        Set<EmailData> emailDatas;
        synchronized (emailDataMap) {
            emailDatas = emailDataMap.get(id);
        if (emailDatas != null) {
            for (EmailData email : emailDatas) {
                if (persona != null) {
                    contactsService.getAndAddContactMethod(contact, EmailData.getAddress(email), ContactMethodType.EMAIL, persona, contact);
                }
                else {
                    contactsService.getAndAddContactMethod(contact, EmailData.getAddress(email), ContactMethodType.EMAIL, null, contact);
                }
            }
        }
        }
        
        // The handle method is requested even when no handle was cached for this id. In that case
        // uid is null when it reaches the service.
        String uid;
        synchronized (handleMap) {
            uid = handleMap.get(id);
        }
        if (persona != null) {
            contactsService.getAndAddContactMethod(contact, uid, ContactMethodType.HANDLER, persona, contact);
        }
        else {
            contactsService.getAndAddContactMethod(contact, uid, ContactMethodType.HANDLER, null, contact);
        }
    }
    
    
    // ********** HELPERS ***** //
    
    private void clearContactsData() {

        // Each map is cleared under its own lock, matching the locking used by the readers.
        // handleMap is not cleared here.
        synchronized (pstnDataMap) {
            pstnDataMap.clear();
        }
        synchronized (emailDataMap) {
            emailDataMap.clear();
        }
    }
    

    /**
     * Converts a provider phone type to a method type. Home, mobile and work map to their PSTN
     * types. TYPE_OTHER and every other value, such as TYPE_MAIN, fall through to PSTN_OTHER.
     */
    private ContactMethodType getContactMethodType(int type) {
        ContactMethodType contactMethodType;
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                contactMethodType = ContactMethodType.PSTN_HOME;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                contactMethodType = ContactMethodType.PSTN_MOBILE;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                contactMethodType = ContactMethodType.PSTN_WORK;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
            default:
                contactMethodType = ContactMethodType.PSTN_OTHER;
        }
        return contactMethodType;
    }
    
    /**
     * Converts a provider email type to a localized label from the app's string resources. Any
     * type not listed, such as a negative value, gets the unknown label.
     */
    private String getEmailLabel(int type) {
        String label;
        switch (type) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                label = context.getString(R.string.label_email_type_home);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                label = context.getString(R.string.label_email_type_work);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                label = context.getString(R.string.label_email_type_other);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                label = context.getString(R.string.label_email_type_mobile);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                label = context.getString(R.string.label_email_type_custom);
                break;
            default:
                label = context.getString(R.string.label_email_type_unknown);
                break;
        }
        return label;
    }

    // ********** SETTERS **** ***** //
    
    public void setContactsService(ContactsService service) {
        // Must be called before loadContactsInfo, loadContactMethodsForFavorites or loadFullInfo,
        // all of which use the service directly.
        this.contactsService = service;
    }


}
