/*
 * Runs MessageServiceImpl end to end with a real DatabaseImpl and StorageImpl for each user. It
 * reuses MessageServiceImplTest's servers and side() wiring through the run field. Each Phone gets
 * a PhoneContext that prefixes its database and preference file names with the phone's name, so
 * the two users never share files. setUp starts the servers before creating the phones, and
 * tearDown stops them. Tests drive sends, read marks, drafts, topics and blocks, then wait on the
 * single-thread executors with settle(), or poll with MainLooperWait, before reading a phone's own
 * database.
 */
package com.gartabex.messaging.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.belbelix.sdk.MainLooperWait;
import com.gartabex.android.database.DatabaseImpl;
import com.gartabex.android.storage.StorageImpl;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.XmppContactMethod;
import com.gartabex.data.ContactMethod;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Two users, each with its own DatabaseImpl and StorageImpl (files of its own), messaging through
 * Vysper with MessageServiceImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceImplDatabaseTest {

    /** The application as one phone sees it: its databases and preferences are its own. */
    public static class PhoneContext extends ContextWrapper {
        /**
         * Prefix put before every database and preference name. For a file named x, phones alice
         * and bob get separate files alice-x and bob-x.
         */
        private final String name;

        public PhoneContext(Context base, String name) {
            super(base);
            this.name = name;
        }

        @Override
        public Context getApplicationContext() {
            // Returns this wrapper rather than the shared application, so code that asks for the
            // application context still gets the per-phone file names.
            return this;
        }

        @Override
        public File getDatabasePath(String database) {
            // For a database named d on phone bob, the path returned is the one the base context
            // gives for bob-d.
            return super.getDatabasePath(name + "-" + database);
        }

        @Override
        public SharedPreferences getSharedPreferences(String preferences, int mode) {
            return super.getSharedPreferences(name + "-" + preferences, mode);
        }
    }

    private final MessageServiceImplTest run = new MessageServiceImplTest();
    private Phone alice;
    private Phone bob;

    private final class Phone {
        final DatabaseImpl database;
        /**
         * Filled by side() with the executor, network and message services, notification queue and
         * JID.
         */
        final MessageServiceImplTest.Side side = new MessageServiceImplTest.Side();
        final Persona persona;

        /**
         * The order matters. side() registers the user, connects over XMPP and sets side.jid, and
         * only then can the persona be built from that JID.
         */
        Phone(String name) throws Exception {
            Context context = new PhoneContext(RuntimeEnvironment.getApplication(), name);
            database = new DatabaseImpl(context);
            run.side(name, side, new StorageImpl(context), database);
            // A persona with only the JID set. It is the owner key when reading conversations from
            // this phone's database.
            persona = new com.gartabex.data.impl.PersonaImpl(null, side.jid, null, null);
        }

        Conversation conversation() {
            // Expects exactly one conversation; a test that leaves zero or two fails here.
            List<Conversation> conversations = database.getConversations(persona, null);
            assertEquals(1, conversations.size());
            return conversations.get(0);
        }

        /** The status of the message with this text in the phone's one conversation. */
        int status(String text) {
            for (Message message : database.getMessages(conversation().getId(), null, null, false)) {
                if (message.getContent().getText().equals(text)) {
                    return message.getMessageStatus();
                }
            }
            // Integer.MIN_VALUE is returned while no stored message has this text yet.
            return Integer.MIN_VALUE;
        }

        /** Waits until the service's executor has run what was queued so far. */
        void settle() throws Exception {
            // The executor runs tasks one at a time in submission order. An empty task finishing
            // therefore means every task queued before it has run; the wait is capped at 20
            // seconds.
            side.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Servers start first because side() needs the backend and the XMPP port that start() sets
        // up.
        run.start();
        alice = new Phone("alice");
        bob = new Phone("bob");
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void sentTextIsStoredOnBothSidesUnreadForTheReceiverUntilMarkedRead() throws Exception {
        // Two sends. The first notification at Bob is discarded and the second one's message is
        // kept.
        alice.side.messageService.sendMessage(MessageServiceImplTest.with(alice.side, bob.side), "hello bob");
        alice.side.messageService.sendMessage(MessageServiceImplTest.with(alice.side, bob.side), "still there?");
        MessageServiceImplTest.next(bob.side);
        Message notified = (Message) MessageServiceImplTest.next(bob.side)[1];
        // Settling both executors lets the work queued on each side finish before the database is
        // read.
        bob.settle();
        alice.settle();

        assertEquals("still there?", notified.getContent().getText());
        Conversation atBob = bob.conversation();
        assertEquals(alice.side.jid, atBob.getId());
        // Both texts count as unread at Bob, while Alice's copy of the conversation counts none.
        assertEquals(2, atBob.getNrOfUnreadConversationMessages());
        List<Message> stored = bob.database.getMessages(atBob.getId(), null, null, false);
        assertEquals(2, stored.size());
        assertEquals("hello bob", stored.get(0).getContent().getText());
        // The first stored message is "hello bob", so the second, "still there?", is the one
        // checked for received-unread status.
        assertEquals(MessageServiceImpl.STATUS_RECEIVED_UNREAD, stored.get(1).getMessageStatus());
        Conversation atAlice = alice.conversation();
        assertEquals(bob.side.jid, atAlice.getId());
        assertEquals(0, atAlice.getNrOfUnreadConversationMessages());
        assertEquals(2, alice.database.getMessages(atAlice.getId(), null, null, false).size());

        // With true the read mark is dispatched. The next test shows that only a dispatched mark
        // changes the sender's copy.
        bob.side.messageService.markConversationsRead(Collections.singletonList(atBob), bob.persona, true);
        bob.settle();
        assertEquals(0, bob.conversation().getNrOfUnreadConversationMessages());
        // After marking, the first stored message of the conversation has the received-read
        // status.
        assertEquals(MessageServiceImpl.STATUS_RECEIVED_READ,
                bob.database.getMessages(atBob.getId(), null, null, true).get(0).getMessageStatus());
    }

    @Test
    public void aReadMarkReachesTheSenderOnlyWhenTheReaderDispatchesIt() throws Exception {
        alice.side.messageService.sendMessage(MessageServiceImplTest.with(alice.side, bob.side), "read quietly");
        MessageServiceImplTest.next(bob.side);
        // Waits for the first text to be delivered before marking it, so the later status check
        // cannot race the delivery receipt.
        MainLooperWait.waitFor(() -> alice.status("read quietly") == MessageServiceImpl.STATUS_DELIVERED);
        // false: the conversation is marked read at Bob only, without telling Alice.
        bob.side.messageService.markConversationsRead(Collections.singletonList(bob.conversation()), bob.persona, false);
        alice.side.messageService.sendMessage(MessageServiceImplTest.with(alice.side, bob.side), "read and told");
        MessageServiceImplTest.next(bob.side);
        bob.side.messageService.markConversationsRead(Collections.singletonList(bob.conversation()), bob.persona, true);

        // Only the dispatched mark turns Alice's copy to read-by-peer; the quietly read text stays
        // delivered.
        MainLooperWait.waitFor(() -> alice.status("read and told") == MessageServiceImpl.STATUS_READ_BY_PEER);
        assertEquals(MessageServiceImpl.STATUS_DELIVERED, alice.status("read quietly"));
    }

    @Test
    public void draftIsKeptAndTheLaterOneReplacesIt() {
        // A conversation from getConversation, before any message is sent, is enough to save
        // drafts against.
        Conversation conversation = alice.side.messageService.getConversation(
                new XmppContactMethod(bob.side.jid, ContactMethod.ContactMethodType.JID, null, null));
        alice.side.messageService.saveDraftMessage(conversation, "half a tho");
        // The second draft for the same conversation replaces the first, so only "half a thought"
        // comes back.
        alice.side.messageService.saveDraftMessage(conversation, "half a thought");
        assertEquals("half a thought", alice.side.messageService.getDraftMessage(conversation));
    }

    @Test
    public void topicSetOnTheStoredConversationIsSaved() throws Exception {
        alice.side.messageService.sendMessage(MessageServiceImplTest.with(alice.side, bob.side), "about the trip");
        // Settling after the send lets the stored conversation exist before alice.conversation()
        // reads it. The topic is then set on that stored instance and read back after a second
        // settle.
        alice.settle();

        alice.side.messageService.setTopic(alice.conversation(), "trip");
        alice.settle();
        assertEquals("trip", alice.conversation().getTopic());
    }

    @Test
    public void textFromABlockedContactIsDropped() throws Exception {
        // Bob blocks Alice with a POST to the backend's blocking URL on his own executor. get()
        // waits for the POST to complete before Alice sends.
        String blocks = run.urlHelper.getBlockingUrl();
        bob.side.executor.submit(() -> bob.side.networkService.send(new GartabexRequest(blocks, UrlHelper.HTTP_POST,
                Collections.singletonMap("jid", alice.side.jid)), new MessageServiceImplTest.StatusResponse())).get();
        alice.side.messageService.sendMessage(MessageServiceImplTest.with(alice.side, bob.side), "blocked");
        alice.settle();
        // Bob unblocks Alice only once the blocked text has reached him (his executor runs in order).
        Thread.sleep(2000);
        // Unblocking is a DELETE on the same URL, with the JID as a query parameter and an empty
        // body.
        bob.side.executor.submit(() -> bob.side.networkService.send(new GartabexRequest(blocks + "?jid=" + alice.side.jid,
                UrlHelper.HTTP_DELETE, new HashMap<String, String>()), new MessageServiceImplTest.StatusResponse())).get();
        alice.side.messageService.sendMessage(MessageServiceImplTest.with(alice.side, bob.side), "welcome back");

        // Bob's first notification is the second text, and his database holds one message from
        // Alice. So the blocked text was neither notified nor stored.
        assertEquals("welcome back", ((Message) MessageServiceImplTest.next(bob.side)[1]).getContent().getText());
        bob.settle();
        assertEquals(1, bob.database.getMessages(alice.side.jid, null, null, false).size());
    }
}
