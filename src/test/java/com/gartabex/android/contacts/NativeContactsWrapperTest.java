/*
 * Tests how NativeContactsWrapper turns the platform contacts tables into Contact objects for
 * ContactsServiceImpl, using ContactsProvider, an in-memory provider registered under the contacts
 * authority. setUp fills the contacts, phone, email and data tables and stores one matched JID for
 * Ann in the app database. It then links the wrapper and the service both ways before any test
 * reads. The tests cover how rows become contact methods, when a change to the device tables is
 * read again, and how favourites map back to contacts and their matched persona.
 */
package com.gartabex.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import org.robolectric.RuntimeEnvironment;

import com.gartabex.android.database.DatabaseImpl;
import com.gartabex.contacts.impl.ContactsServiceImpl;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.ContactMethod.ContactMethodType;
import com.gartabex.data.Favorite;
import com.gartabex.data.impl.ContactImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class NativeContactsWrapperTest {

    /**
     * The device's contacts: rows per table, filtered by a "column = ?" selection.
     */
    public static class ContactsProvider extends ContentProvider {
        /**
         * The tables are static, so ContactsFromStartTest can fill and use them too, and they stay
         * in place across tests in the same process until table replaces them.
         */
        static final Map<Uri, List<Object[]>> ROWS = new HashMap<Uri, List<Object[]>>();
        static final Map<Uri, String[]> COLUMNS = new HashMap<Uri, String[]>();

        /**
         * Replaces the whole table. The rows are copied into an ArrayList, because the
         * Arrays.asList view cannot grow and a test adds rows later.
         */
        static void table(Uri uri, String[] columns, Object[]... rows) {
            COLUMNS.put(uri, columns);
            ROWS.put(uri, new ArrayList<Object[]>(Arrays.asList(rows)));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] columns = COLUMNS.get(uri);
            MatrixCursor cursor = new MatrixCursor(columns);
            // Only a selection of exactly one "column = ?" is understood. Any other selection, or
            // none, returns all rows.
            Matcher equality = Pattern.compile("(\\w+) = \\?").matcher(selection == null ? "" : selection);
            // A column that is not in the table gives index -1, which also returns all rows.
            int filter = equality.matches() ? Arrays.asList(columns).indexOf(equality.group(1)) : -1;
            for (Object[] row : ROWS.get(uri)) {
                // Compares as strings against the first argument, so a stored 2 matches the
                // argument "2".
                if (filter < 0 || String.valueOf(row[filter]).equals(args[0])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing. Tests change rows through ROWS directly.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Context context;
    private NativeContactsWrapper wrapper;
    private ContactsServiceImpl service;

    @Before
    public void setUp() {
        // Ann has both a phone and an email. Bob has two phones, one of which is 12345.
        ContactsProvider.table(Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.LOOKUP_KEY,
                        Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts.STARRED, Contacts.IN_VISIBLE_GROUP },
                new Object[] { 1L, "lk-ann", "Ann", 1, 0, 1 }, new Object[] { 2L, "lk-bob", "Bob", 1, 0, 1 });
        // Phone rows also carry the lookup key, which getLookUpKey finds by number.
        ContactsProvider.table(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL,
                        Contacts.LOOKUP_KEY },
                new Object[] { 1, "(555) 201-0123", Phone.TYPE_MOBILE, null, "lk-ann" },
                new Object[] { 2, "555-201-0456", Phone.TYPE_WORK, null, "lk-bob" },
                new Object[] { 2, "12345", Phone.TYPE_HOME, null, "lk-bob" });
        ContactsProvider.table(Email.CONTENT_URI, new String[] { Email.CONTACT_ID, Email.DATA, Email.TYPE, Email.LABEL },
                new Object[] { 1, "Ann@Mail.example.com", Email.TYPE_HOME, null });
        // This contact id is the string "1" while the other tables use numbers. query compares as
        // strings, so it matches either way.
        ContactsProvider.table(Data.CONTENT_URI, new String[] { Data.CONTACT_ID, Data.DATA1 },
                new Object[] { "1", "np://user/ann42" });
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

        context = RuntimeEnvironment.getApplication();
        DatabaseImpl database = new DatabaseImpl(context);
        // The JID saved for Ann's lookup key becomes her JID contact method.
        database.saveMatchedPersonaJid("lk-ann", "ann@chat.example");
        wrapper = new NativeContactsWrapper(context);
        service = new ContactsServiceImpl(wrapper, null, null, database, null, null, null, null, null, null);
        // The wrapper gets its service before any test reads contacts.
        wrapper.setContactsService(service);
    }

    /**
     * Maps each method type to its address and checks that each method points back to this
     * contact. If two methods shared a type, only the later address would be kept.
     */
    private static Map<ContactMethodType, String> methods(Contact contact) {
        Map<ContactMethodType, String> methods = new HashMap<ContactMethodType, String>();
        for (ContactMethod method : contact.getContactMethods()) {
            assertTrue(method.getContact() == contact);
            methods.put(method.getContactMethodType(), method.getAddress());
        }
        return methods;
    }

    @Test
    public void contactsAreBuiltFromPhoneEmailAndHandleRows() {
        List<Contact> contacts = service.getContacts(false);

        assertEquals(2, contacts.size());
        ContactImpl ann = (ContactImpl) contacts.get(0);
        assertEquals("Ann", ann.getDisplayString());
        Map<ContactMethodType, String> annMethods = methods(ann);
        // The device number (555) 201-0123 comes back as +15552010123.
        assertEquals("+15552010123", annMethods.get(ContactMethodType.PSTN_MOBILE));
        assertEquals("Ann@Mail.example.com", annMethods.get(ContactMethodType.EMAIL));
        assertEquals("ann42", annMethods.get(ContactMethodType.HANDLER));
        assertEquals("ann@chat.example", annMethods.get(ContactMethodType.JID));
        // Four methods: phone, email, handle and JID.
        assertEquals(4, ann.getContactMethods().size());
        // The persona behind Ann's JID method is itself a contact with a JID method.
        assertTrue(((ContactImpl) ann.getJidContactMethod().getPersona()).getJidContactMethod() != null);
        // The invalid number 12345 is dropped.
        assertEquals(1, contacts.get(1).getContactMethods().size());
        assertEquals("+15552010456", methods(contacts.get(1)).get(ContactMethodType.PSTN_WORK));
        // The lookup uses the number as stored on the device, and an unknown number gives null.
        assertEquals("lk-bob", wrapper.getLookUpKey("555-201-0456"));
        assertNull(wrapper.getLookUpKey("000"));
    }

    @Test
    public void aChangeOfTheDeviceContactsIsReadOnTheNextLoad() {
        assertEquals(1, service.getContacts(false).get(1).getContactMethods().size());
        ContactsProvider.ROWS.get(Email.CONTENT_URI).add(new Object[] { 2, "bob@mail.example.com", Email.TYPE_WORK, null });
        // The added row is not seen yet, because the previous load is reused until the contacts
        // URI is notified.
        assertEquals(1, service.getContacts(false).get(1).getContactMethods().size());

        context.getContentResolver().notifyChange(Contacts.CONTENT_URI, null);

        assertEquals("bob@mail.example.com", methods(service.getContacts(false).get(1)).get(ContactMethodType.EMAIL));
    }

    @Test
    public void favoritesBecomeContactMethodsWithTheirGartaBexContact() {
        // Favourites are resolved by lookup key, address and method type.
        List<ContactMethod> favorites = wrapper.loadContactMethodsForFavorites(Arrays.asList(
                new Favorite("lk-ann", "ann@chat.example", "me@chat.example", ContactMethodType.JID),
                new Favorite("lk-bob", "+15552010456", "me@chat.example", ContactMethodType.PSTN_WORK)));

        assertEquals("ann@chat.example", favorites.get(0).getAddress());
        assertEquals("Ann", ((ContactImpl) favorites.get(0).getContact()).getDisplayString());
        ContactImpl buddy = (ContactImpl) favorites.get(0).getPersona();
        assertEquals("ann@chat.example", buddy.getJidContactMethod().getAddress());
        assertEquals("+15552010456", favorites.get(1).getAddress());
        // Ann's JID favourite gets her matched persona, while Bob's phone favourite has none.
        assertNull(favorites.get(1).getPersona());
    }
}
