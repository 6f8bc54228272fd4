/*
 * Runs the whole application as a HostApp against a backend server started for each test. Users
 * are registered through the user service, and every successful login increments logins, which the
 * tests wait on to know that an asynchronous step has finished. The device contacts come from
 * NativeContactsWrapperTest's ContactsProvider tables, registered under the platform contacts
 * authority. jid and buddy read the matched result back from the contacts service. waitFor keeps
 * the main looper running while it polls, because the app posts its work there.
 */
package com.gartabex.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.gartabex.android.HostApp;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.ContactMethod.ContactMethodType;
import com.gartabex.data.Favorite;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.impl.ContactImpl;
import com.gartabex.data.impl.PersonaImpl;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.AuthenticationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

/** The device contacts from the app's start: read, matched with the backend, their presence kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ContactsFromStartTest {

    private final HostApp app = (HostApp) RuntimeEnvironment.getApplication();
    /**
     * Counts onLoginSuccess across every listener this test registers. register and the restart
     * compare the count before and after.
     */
    private final AtomicInteger logins = new AtomicInteger();
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // The matched JIDs end in this messaging domain.
        backend = new BackendServer("messaging.example");
        backend.start("https://gartabex-api.example");
        // Registered before any user is created, so every login is counted.
        app.getGartaBexAPI().getUserService().registerAuthenticationListener(listener());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void deviceContactsAreMatchedByPhoneAndEmailAndTheirPresenceIsPolledInTheForeground() throws Exception {
        // Ann's and Bob's accounts exist on the backend before the device contacts are set, and
        // Bob's phone number is added as an address of his account.
        register("ann@mail.example.com");
        register("bob@mail.example");
        backend.addAddress("bob@mail.example", "+15552010456");
        // Ann has no phone, so she can only be matched by her email. Bob has no email, so he can
        // only be matched by his phone number.
        NativeContactsWrapperTest.ContactsProvider.table(Contacts.CONTENT_URI, new String[]{Contacts._ID,
                        Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts.STARRED,
                        Contacts.IN_VISIBLE_GROUP},
                new Object[]{1L, "lk-ann", "Ann", 0, 0, 1}, new Object[]{2L, "lk-bob", "Bob", 1, 0, 1});
        NativeContactsWrapperTest.ContactsProvider.table(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID,
                        Phone.NUMBER, Phone.TYPE, Phone.LABEL, Contacts.LOOKUP_KEY},
                new Object[]{2, "(555) 201-0456", Phone.TYPE_MOBILE, null, "lk-bob"});
        NativeContactsWrapperTest.ContactsProvider.table(Email.CONTENT_URI, new String[]{Email.CONTACT_ID, Email.DATA,
                Email.TYPE, Email.LABEL}, new Object[]{1, "ann@mail.example.com", Email.TYPE_HOME, null});
        // An empty data table, so there are no handle rows.
        NativeContactsWrapperTest.ContactsProvider.table(Data.CONTENT_URI, new String[]{Data.CONTACT_ID, Data.DATA1});
        Robolectric.setupContentProvider(NativeContactsWrapperTest.ContactsProvider.class, ContactsContract.AUTHORITY);

        // The matches are waited for after this user logs in.
        register("me@mail.example");
        assertTrue(waitFor(() -> jid(app.getGartaBexAPI(), 0) != null && jid(app.getGartaBexAPI(), 1) != null));
        assertEquals("ann_mail.example.com@messaging.example", jid(app.getGartaBexAPI(), 0).getAddress());
        assertEquals("bob_mail.example@messaging.example", jid(app.getGartaBexAPI(), 1).getAddress());

        // the next start reads them again and, once the user is restored, matches them again
        int before = logins.get();
        // Calling onCreate again starts the app a second time on the same application object. The
        // API is read after it, and the listener is registered on it again.
        app.onCreate();
        GartaBexAPI api = app.getGartaBexAPI();
        app.getGartaBexAPI().getUserService().registerAuthenticationListener(listener());
        assertTrue(waitFor(() -> logins.get() > before));
        // Waits until Bob's JID method points at a PersonaImpl again, meaning the match was redone
        // after the restart.
        assertTrue(waitFor(() -> buddy(api) != null && buddy(api).getJidContactMethod().getPersona() instanceof PersonaImpl));

        // in the foreground their presence is fetched
        Persona matched = buddy(api).getJidContactMethod().getPersona();
        // Creating, starting and resuming an activity brings the app to the foreground.
        Robolectric.buildActivity(Activity.class).setup();
        // Presence arrives as a new persona object rather than as a change to the old one, and the
        // new persona carries a last-seen value.
        assertTrue(waitFor(() -> buddy(api).getJidContactMethod().getPersona() != matched));
        assertNotSame(matched, buddy(api).getJidContactMethod().getPersona());
        assertNotNull(((PersonaImpl) buddy(api).getJidContactMethod().getPersona()).getLastSeen());
    }

    @Test
    public void aFavouriteIsSavedAndRemoved() {
        GartaBexAPI api = app.getGartaBexAPI();
        Favorite favorite = new Favorite("lk-bob", "+15552010456", "me@messaging.example", ContactMethodType.PSTN_MOBILE);

        api.getDatabaseWrapper().saveFavoriteContact(favorite);
        assertEquals(1, api.getDatabaseWrapper().getFavorites().size());
        assertEquals("+15552010456", api.getDatabaseWrapper().getFavorites().get(0).getContactAddress());

        // The removal returns the number of favourites removed, which is 1 here.
        assertEquals(1, api.getDatabaseWrapper().removeFavoriteContact(favorite));
        assertEquals(0, api.getDatabaseWrapper().getFavorites().size());
    }

    /** The JID method of the device contact at this index, once matched. */
    private static ContactMethod jid(GartaBexAPI api, int index) {
        // Returns null while fewer contacts are loaded than the index needs, so callers can poll
        // it.
        if (api.getContactsService().getContacts(false).size() <= index) {
            return null;
        }
        // Indexes follow the service's list, where 0 is Ann and 1 is Bob, as the assertions above
        // show.
        Contact contact = api.getContactsService().getContacts(false).get(index);
        for (ContactMethod method : contact.getContactMethods()) {
            if (method.getContactMethodType() == ContactMethodType.JID) {
                return method;
            }
        }
        return null;
    }

    /** Bob's GartaBex contact, once his device contact is matched. */
    private static ContactImpl buddy(GartaBexAPI api) {
        ContactMethod jid = jid(api, 1);
        return jid == null ? null : (ContactImpl) jid.getPersona();
    }

    private void register(String name) throws InterruptedException {
        int before = logins.get();
        // Every user gets the same password and settings; only the name changes.
        app.getGartaBexAPI().getUserService().registerUser(name, "secret1", null, "en_US", "USD",
                System.currentTimeMillis(), "android", null, false);
        assertTrue(waitFor(() -> logins.get() > before));
    }

    private AuthenticationListener listener() {
        // Only onLoginSuccess does anything.
        return new AuthenticationListener() {
            public void onRegistrationSuccess() {
            }

            public void onLoginSuccess(User user, boolean isRegistrationEvent, boolean isRetry) {
                logins.incrementAndGet();
            }

            public void onRegistrationFailed(int errorCode, int errorSubCode) {
            }

            public void onLoginFailed(int errorCode, int errorSubCode) {
            }

            public void onLoggedOut(User user, int gartaBexErrorSubCodes) {
            }
        };
    }

    /** Waits for the condition while the main looper runs what the app posts to it. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 20 seconds. Each pass advances the main looper by 20 ms, running whatever is
        // due, and then sleeps 20 ms of real time.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
