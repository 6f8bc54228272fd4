/*
 * Exercises DatabaseImpl under a Robolectric application context by saving rows through its save
 * methods and reading them back through the matching getters, checking ordering, field
 * round-trips, counts and deletions. setUp builds a fresh DatabaseImpl for each test and a persona
 * "p1" whose only contact method is `me`. The conversation() and message() helpers build fixtures
 * that share that same `me` object, so a read can be checked for identity as well as equality. The
 * last group of tests also borrows the database through DatabaseLender, or feeds it rows that were
 * never stored, to show that another caller's close or a failed write leaves the handle open and
 * writable.
 */
package com.gartabex.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.gartabex.data.AnalyticsEventDB;
import com.gartabex.data.CallLog;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.ContactMethod.ContactMethodType;
import com.gartabex.data.Conversation;
import com.gartabex.data.Favorite;
import com.gartabex.data.LifeLineDataEntry;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.User;
import com.gartabex.data.impl.CallLogImpl;
import com.gartabex.data.impl.ContactImpl;
import com.gartabex.data.impl.ConversationImpl;
import com.gartabex.data.impl.VoiceMailCallLogImpl;
import com.gartabex.data.impl.XmppContactMethod;
import com.gartabex.network.responses.Status;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseImplTest {

    /**
     * Builds fixtures from JSON literals. Plain Gson maps by Java field name, so each key in those
     * literals must match a field of the target class.
     */
    private static final Gson GSON = new Gson();

    private final XmppContactMethod me = new XmppContactMethod("me@chat.example", ContactMethodType.JID, null, null);
    /**
     * The owner passed to saveConversation, getConversations and savePersona.
     */
    private final ContactImpl persona = new ContactImpl();
    private DatabaseImpl db;

    @Before
    public void setUp() {
        // The persona needs its id and contact methods set before any save that takes it as owner.
        persona.setId("p1");
        persona.setContactMethods(new ArrayList<ContactMethod>(Arrays.asList(me)));
        db = new DatabaseImpl(RuntimeEnvironment.getApplication());
    }

    /**
     * Members are `me` followed by one JID per other address. The type is multi only when there
     * are two or more others. For example, ("c-group", 200, "ann", "bob") gives a multi
     * conversation whose members are me, ann and bob, so index 1 is ann.
     */
    private ConversationImpl conversation(String id, long lastActivity, String... others) {
        ConversationImpl conversation = new ConversationImpl();
        conversation.setId(id);
        conversation.setType(others.length > 1 ? Conversation.TYPE_MULTICONVERSATION : Conversation.TYPE_NON_MULTICONVERSATION);
        conversation.setLastActivityTimestamp(lastActivity);
        List<ContactMethod> members = new ArrayList<ContactMethod>(Arrays.asList(me));
        for (String other : others) {
            members.add(new XmppContactMethod(other, ContactMethodType.JID, null, null));
        }
        conversation.setContactMethods(members);
        return conversation;
    }

    /**
     * The author is not part of the JSON, so it is set after deserialising into the requested
     * Message subtype.
     */
    private <T extends Message> T message(Class<T> kind, String json, ContactMethod author) {
        T message = GSON.fromJson(json, kind);
        message.setAuthor(author);
        return message;
    }

    /**
     * The owning user, which carries only userId "u1".
     */
    private User user() {
        return GSON.fromJson("{\"userId\":\"u1\"}", User.class);
    }

    @Test
    public void conversationsAndMessagesReadBackInOrder() {
        ConversationImpl withBob = conversation("c-bob", 100, "bob@chat.example");
        ConversationImpl group = conversation("c-group", 200, "ann@chat.example", "bob@chat.example");
        group.setTopic("lunch");
        // Both saves must report true before the reads below mean anything.
        assertTrue(db.saveConversation(withBob, persona));
        assertTrue(db.saveConversation(group, persona));

        // The result is ordered by last activity, newest first: c-group (200) comes before c-bob
        // (100).
        List<Conversation> conversations = db.getConversations(persona, null);
        assertEquals(Arrays.asList("c-group", "c-bob"), Arrays.asList(conversations.get(0).getId(), conversations.get(1).getId()));
        assertEquals("lunch", conversations.get(0).getTopic());
        assertEquals(Conversation.TYPE_MULTICONVERSATION, conversations.get(0).getType());
        // Member order survives the round trip: index 0 is me and index 1 is ann.
        assertEquals("ann@chat.example", conversations.get(0).getContactMethods().get(1).getAddress());
        assertSame(me, conversations.get(1).getContactMethods().get(0));

        XmppContactMethod bob = new XmppContactMethod("bob@chat.example", ContactMethodType.JID, null, null);
        // m2 (timestamp 20, authored by me) is saved on its own. m1 and m3 follow in one
        // saveMessages batch.
        assertTrue(db.saveMessage(message(Message.class,
                "{\"id\":\"m2\",\"conversationId\":\"c-bob\",\"content\":{\"text\":\"second\"},\"timestamp\":20}", me),
                withBob, user()));
        MultiMediaMessage photo = message(MultiMediaMessage.class, "{\"id\":\"m1\",\"conversationId\":\"c-bob\","
                + "\"timestamp\":10,\"mediaUrl\":\"https://media.example/1\",\"key\":\"k1\",\"mimeType\":\"image/png\"}", bob);
        Message third = message(Message.class,
                "{\"id\":\"m3\",\"conversationId\":\"c-bob\",\"content\":{\"text\":\"third\"},\"timestamp\":30}", bob);
        assertTrue(db.saveMessages(new ArrayList<Message>(Arrays.asList(photo, third)),
                new ArrayList<Conversation>(Arrays.asList((Conversation) withBob)), user()));

        // Messages come back by ascending timestamp regardless of save order: m1 (10), m2 (20), m3
        // (30). The stored subtype is restored, which is why the cast to MultiMediaMessage holds.
        List<Message> messages = db.getMessages("c-bob", null, null, false);
        assertEquals(Arrays.asList("m1", "m2", "m3"),
                Arrays.asList(messages.get(0).getId(), messages.get(1).getId(), messages.get(2).getId()));
        MultiMediaMessage readPhoto = (MultiMediaMessage) messages.get(0);
        assertEquals("https://media.example/1", readPhoto.getMediaUrl());
        assertEquals("k1", readPhoto.getKey());
        assertEquals("bob@chat.example", readPhoto.getAuthor().getAddress());
        assertEquals("second", messages.get(1).getContent().getText());
        // Passing true reverses the order, so the newest message, m3, comes first.
        assertEquals("m3", db.getMessages("c-bob", null, null, true).get(0).getId());
        assertEquals(30, db.getNewestMessageTimeStamp());

        // The return value is the number of conversation rows removed. The conversation's messages
        // go with it, and getMessages then yields null rather than an empty list.
        assertEquals(1, db.removeConversation(withBob));
        assertNull(db.getMessages("c-bob", null, null, false));
    }

    @Test
    public void unreadCountsAndReadMarks() {
        ConversationImpl chat = conversation("c1", 1, "bob@chat.example");
        ConversationImpl other = conversation("c2", 2, "ann@chat.example");
        db.saveConversation(chat, persona);
        db.saveConversation(other, persona);

        // Each increment adds one and returns the new count: 1 here, then 2 on the next call.
        db.incrementConversationUnreadMessageCount(chat);
        assertEquals(2, db.incrementConversationUnreadMessageCount(chat));
        // updateConversationsUnreadMessageCount writes the count held on the object (5) instead of
        // incrementing it.
        other.setNrOfUnreadConversationMessages(5);
        db.updateConversationsUnreadMessageCount(Arrays.<Conversation>asList(other));
        // c2 (activity 2) sorts before c1 (activity 1), so index 0 holds 5 and index 1 holds 2.
        List<Conversation> read = db.getConversations(persona, null);
        assertEquals(5, read.get(0).getNrOfUnreadConversationMessages());
        assertEquals(2, read.get(1).getNrOfUnreadConversationMessages());

        db.markConversationsRead(Arrays.<Conversation>asList(chat, other));
        for (Conversation conversation : db.getConversations(persona, null)) {
            assertEquals(0, conversation.getNrOfUnreadConversationMessages());
        }
    }

    @Test
    public void draftIsReadOnceAndLeavesTheDatabaseUsable() {
        ConversationImpl chat = conversation("c1", 1, "bob@chat.example");
        // A draft can be stored for a conversation that saveConversation has not yet written.
        db.saveDraftMessage(chat, "half a thought");

        assertEquals("half a thought", db.getDraftMessage(chat));
        // The first read consumes the draft. A second read gives an empty string, not null.
        assertEquals("", db.getDraftMessage(chat));
        // A write after the draft reads still succeeds, so those reads released the database.
        assertTrue(db.saveConversation(chat, persona));
    }

    @Test
    public void callLogsNewestFirstMarkedReadAndRemoved() {
        CallLogImpl missed = new CallLogImpl("call-1", "c1", CallLog.CallType.MISSED, 100, false);
        // The voicemail is built without an explicit call id. The assertion below expects its call
        // id to read back as its media URL.
        VoiceMailCallLogImpl voiceMail = new VoiceMailCallLogImpl("c2", CallLog.CallType.MISSED, 200, null, null,
                "https://media.example/vm", null);
        assertTrue(db.saveCallLog(missed));
        assertTrue(db.saveCallLog(voiceMail));

        // With a null filter, logs come newest first: the voicemail (200) before the missed call
        // (100), and the voicemail keeps its subtype.
        List<CallLog> history = db.getCallHistory(null);
        assertEquals("https://media.example/vm", history.get(0).getCallId());
        assertTrue(history.get(0) instanceof VoiceMailCallLogImpl);
        assertEquals("call-1", history.get(1).getCallId());
        assertFalse(history.get(1).isRead());
        assertEquals(200, db.getNewestCallLogTimeStamp());

        // Marking by object flips the stored row, as seen through the per-conversation lookup.
        db.markCallLogAsRead(Arrays.<CallLog>asList(missed));
        assertTrue(db.getCallHistoryByConversationId(null, "c1").get(0).isRead());
        // Exactly one row is deleted. The per-conversation lookup then returns null rather than an
        // empty list.
        assertEquals(1, db.removeCallLog(missed));
        assertNull(db.getCallHistoryByConversationId(null, "c1"));
    }

    @Test
    public void removalsDeleteTheRowsTheSavesWrote() {
        // Two favorites of different contact method types. The phone one must keep both its
        // address and its type after the other is removed.
        Favorite ann = new Favorite("lk-ann", "ann@chat.example", "me@chat.example", ContactMethodType.JID);
        Favorite bob = new Favorite("lk-bob", "+15552010123", "me@chat.example", ContactMethodType.PSTN_MOBILE);
        db.saveFavoriteContact(ann);
        db.saveFavoriteContact(bob);
        assertEquals(2, db.getCountFavorites());

        assertEquals(1, db.removeFavoriteContact(ann));
        List<Favorite> left = db.getFavorites();
        assertEquals(1, left.size());
        assertEquals("+15552010123", left.get(0).getContactAddress());
        assertEquals(ContactMethodType.PSTN_MOBILE, left.get(0).getContactMethodType());

        // The persona is stored with its contact methods, so its JID address reads back.
        assertTrue(db.savePersona("p1", persona));
        assertEquals("me@chat.example", db.getPersonas(null).get(0).getJidContactMethod().getAddress());
        assertTrue(db.removePersona("p1"));
        // Once the last persona is removed, getPersonas returns null.
        assertNull(db.getPersonas(null));
    }

    @Test
    public void analyticsEventsSavedAndRemoved() {
        db.saveEvent("{\"name\":\"appStart\"}");
        db.saveEvent("{\"name\":\"login\"}");
        // Events come back in insertion order, each with a generated id that removeEvents(ids)
        // accepts.
        List<AnalyticsEventDB> events = db.getEventsFromDatabase();
        assertEquals("{\"name\":\"appStart\"}", events.get(0).getEvent());

        assertTrue(db.removeEvents(Arrays.asList(events.get(0).getId())));
        assertEquals(1, db.getCountEventsSaved());
        // The no-argument removeEvents deletes every remaining event.
        assertTrue(db.removeEvents());
        assertEquals(0, db.getCountEventsSaved());
    }

    @Test
    public void aCloseNeverClosesTheDatabaseUnderAnotherCaller() throws InterruptedException {
        // DatabaseLender is obtained per application. Here another thread borrows the database and
        // keeps it.
        final DatabaseLender lender = DatabaseLender.getInstance(RuntimeEnvironment.getApplication());
        final SQLiteDatabase[] held = new SQLiteDatabase[1];
        Thread other = new Thread(new Runnable() {
            public void run() {
                held[0] = lender.openDatabase();
            }
        });
        other.start();
        // The join makes the other thread's open happen before this thread's save and close.
        other.join();

        db.saveEvent("{\"name\":\"appStart\"}");
        lender.closeDatabase();

        // This thread's close must not close the handle still held by the other thread, and reads
        // through db keep working.
        assertTrue(held[0].isOpen());
        assertEquals(1, db.getEventsFromDatabase().size());
    }

    @Test
    public void savingAnEventLeavesTheDatabaseOpenForItsCaller() {
        DatabaseLender lender = DatabaseLender.getInstance(RuntimeEnvironment.getApplication());
        // The test holds a borrow across saveEvent, whose own open and close must leave it open.
        // The borrow is returned at the end.
        SQLiteDatabase held = lender.openDatabase();

        db.saveEvent("{\"name\":\"appStart\"}");

        assertTrue(held.isOpen());
        lender.closeDatabase();
    }

    @Test
    public void aBatchThatFailsLeavesTheDatabaseWritable() {
        // This conversation has no id, so the batch below is expected to fail and return false.
        ConversationImpl unsaved = new ConversationImpl();
        Message text = message(Message.class, "{\"id\":\"m1\",\"conversationId\":\"c1\"}", me);

        assertFalse(db.saveMessages(new ArrayList<Message>(Arrays.asList(text)),
                new ArrayList<Conversation>(Arrays.asList((Conversation) unsaved)), user()));
        // Each saveConversation after a call on unstored rows proves the database is still
        // writable. The calls checked are saveMessages, markConversationsRead,
        // updateConversationsUnreadMessageCount and markCallLogAsRead with a null call id.
        assertTrue(db.saveConversation(conversation("c1", 1, "bob@chat.example"), persona));

        db.markConversationsRead(Arrays.<Conversation>asList(unsaved));
        assertTrue(db.saveConversation(conversation("c2", 2, "bob@chat.example"), persona));
        db.updateConversationsUnreadMessageCount(Arrays.<Conversation>asList(unsaved));
        assertTrue(db.saveConversation(conversation("c3", 3, "bob@chat.example"), persona));
        db.markCallLogAsRead(Arrays.<CallLog>asList(new CallLogImpl(null, "c1", CallLog.CallType.MISSED, 1, false)));
        assertTrue(db.saveConversation(conversation("c4", 4, "bob@chat.example"), persona));
    }

    @Test
    public void lifeLineFormAndStatus() {
        assertFalse(db.hasDataFromLifeLineForm());
        // Entries are stored per index. The second insert at index 1 replaces the first, which
        // leaves two rows, with the last one holding zip 2000.
        db.insertDataFromLifeLine(new LifeLineDataEntry(0, "{\"name\":\"Ann\"}"));
        db.insertDataFromLifeLine(new LifeLineDataEntry(1, "{\"zip\":\"1000\"}"));
        db.insertDataFromLifeLine(new LifeLineDataEntry(1, "{\"zip\":\"2000\"}"));

        assertEquals(2, db.getAllLifeLineData().size());
        LifeLineDataEntry last = db.getLastLifeLineFormData();
        assertEquals(1, last.getIndex());
        assertEquals("{\"zip\":\"2000\"}", last.getSerializedData());
        // No entry exists at index 7, so the lookup yields null.
        assertNull(db.getLifeLineSerializedData(7));

        // "Latest" goes by updatedDate, not insertion order. Submission 2 at 20 beats submission 1
        // at 15, although 1 was inserted last, and its note comes with it.
        db.insertLifeLineStatusData(GSON.fromJson("{\"submissionId\":1,\"status\":\"PENDING\",\"updatedDate\":10}", Status.class));
        db.insertLifeLineStatusData(GSON.fromJson("{\"submissionId\":2,\"status\":\"APPROVED\",\"note\":\"ok\",\"updatedDate\":20}", Status.class));
        db.insertLifeLineStatusData(GSON.fromJson("{\"submissionId\":1,\"status\":\"DENIED\",\"updatedDate\":15}", Status.class));
        Status latest = db.getLatestLifeLineStatus();
        assertEquals(2, latest.getSubmissionId());
        assertEquals("ok", latest.getNote());
        assertTrue(db.hasDataFromLifeLineStatus());
    }
}
