/*
 * Defines the app's SQLite schema and converts between rows and data objects. TABLES holds every
 * CREATE statement: onCreate runs them in order, while onUpgrade and each reset method drop tables
 * and recreate them empty. Writes go out as ContentValues built from objects, or as a statement
 * bound in MESSAGE_FIELDS order. Reads take a cursor already positioned on a row and rebuild the
 * object, turning stored JIDs back into contact methods through ContactsService when one is given.
 * Enums are stored by ordinal, so reordering any of them changes what saved rows mean.
 */
package com.gartabex.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.gartabex.contacts.ContactsService;
import com.gartabex.data.AnalyticsEventDB;
import com.gartabex.data.CallLog;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.ContactMethod.ContactMethodType;
import com.gartabex.data.Conversation;
import com.gartabex.data.Favorite;
import com.gartabex.data.GameMessage;
import com.gartabex.data.GameSession;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.VoiceMailCallLog;
import com.gartabex.data.impl.CallLogImpl;
import com.gartabex.data.impl.ContactImpl;
import com.gartabex.data.impl.ConversationImpl;
import com.gartabex.data.impl.VoiceMailCallLogImpl;
import com.gartabex.data.impl.XmppContactMethod;
import com.gartabex.network.responses.Status;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app database's schema and the mapping between its rows and the data objects. Contact
 * methods are stored as JIDs and read back through the ContactsService, so a stored address
 * resolves to the contact that holds it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getName();

    private static final String DATABASE_NAME = "gartabex.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which here wipes every table instead of
     * migrating it.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_NAME_GROUP_CONVERSATION = "GroupConversation";

    /**
     * Column names of the Conversation table; they must match its CREATE statement in TABLES.
     */
    public static final String[] CONVERSATION_FIELDS = { "conversation_id", "owner_jid", "last_activity_timestamp",
            "nr_of_unread_messages", "contact_methods", "type", "topic" };

    public static final String[] GROUP_CONVERSATION_FIELDS = { "group_conversation_id", "avatar_url" };

    /**
     * Also the column list of the bulk INSERT in DatabaseImpl.saveMessages. "serialized" holds the
     * message's own fields as JSON (its author is kept in author_jid).
     */
    public static final String[] MESSAGE_FIELDS = { "message_id", "conversation_id", "author_jid", "content_type",
            "content_url", "is_local", "timestamp", "message_status", "message_type", "serialized" };

    /**
     * Columns of the calllogs table, spelled exactly as in its CREATE statement, mixed naming
     * included.
     */
    public static final String[] CALL_LOG_FIELDS = { "callid", "conversationId", "callTimeStamp", "callIsRead",
            "callType", "voicemail_url" };

    public static final String[] GAME_SESSION_FIELDS = { "sessionId" };

    /**
     * event_id is filled by AUTOINCREMENT, so an insert built by getEventContent supplies only
     * event.
     */
    public static final String[] EVENTS_FIELDS = { "event_id", "event" };

    public static final String[] FAVORITES_FIELDS = { "look_up_key", "address", "owner", "type" };

    public static final String[] FAVORITE_IMOJI_FIELDS = { "imojiId", "imoji" };

    public static final String[] LIFE_LINE_STATUS_FIELDS = { "submissionId", "status", "note", "createdDate",
            "updatedTime", "serialized" };

    /**
     * The kind of a stored message, kept as its ordinal in Message.content_type: the order is fixed.
     */
    public enum ContentType {
        /**
         * Each constant names the concrete class its rows deserialize to. Adding a kind anywhere
         * but the end would shift stored ordinals; e.g. a new second constant would take over
         * saved MULTIMEDIA (1) rows.
         */
        TEXT(Message.class), MULTIMEDIA(MultiMediaMessage.class), GAME(GameMessage.class), NPCONVO(NpConvoMessage.class);

        private final Class<? extends Message> messageClass;

        ContentType(Class<? extends Message> messageClass) {
            this.messageClass = messageClass;
        }

        static ContentType of(Message message) {
            for (ContentType contentType : values()) {
                // Matches the exact runtime class, not subclasses, so a subclass of one of these
                // classes does not match here.
                if (contentType.messageClass == message.getClass()) {
                    return contentType;
                }
            }
            // Fallback for unlisted classes; getMessage then reads such a row back as a plain
            // Message.
            return TEXT;
        }
    }

    /**
     * Table name to CREATE statement, in creation order.
     */
    private static final Map<String, String> TABLES = new LinkedHashMap<String, String>();

    static {
        // Conversation has no key or unique constraint, so the same conversation_id can appear in
        // several rows.
        TABLES.put("Conversation", "CREATE TABLE Conversation (conversation_id TEXT, owner_jid TEXT, "
                + "last_activity_timestamp INTEGER, nr_of_unread_messages INTEGER DEFAULT 0, contact_methods TEXT, "
                + "type INTEGER, topic TEXT)");
        TABLES.put(TABLE_NAME_GROUP_CONVERSATION, "CREATE TABLE GroupConversation (group_conversation_id TEXT, avatar_url TEXT)");
        // The UNIQUE pair lets one id exist once as local and once as remote. A second insert of
        // the same pair conflicts, and the outcome depends on the conflict mode the caller uses.
        TABLES.put("Message", "CREATE TABLE Message (message_id TEXT, conversation_id TEXT, author_jid TEXT, "
                + "content_type INTEGER, content_url TEXT, is_local INTEGER, timestamp INTEGER, message_status INTEGER, "
                + "message_type INTEGER, serialized TEXT, UNIQUE (message_id, is_local))");
        // One JID per persona id; getPersona rebuilds a contact holding just that method.
        TABLES.put("Personas", "CREATE TABLE Personas (persona_id TEXT, persona_jid TEXT)");
        TABLES.put("Draft", "CREATE TABLE Draft (draft_conversation_id TEXT, draft_message_content TEXT)");
        TABLES.put("Matched_Jids", "CREATE TABLE Matched_Jids (jid TEXT, look_up_key TEXT)");
        TABLES.put("Contacts", "CREATE TABLE Contacts (contact_method TEXT, contact_lookupkey TEXT)");
        // callIsRead defaults to 0, so a row inserted without it reads as unread.
        TABLES.put("calllogs", "CREATE TABLE calllogs (callid TEXT, conversationId TEXT, callTimeStamp INTEGER, "
                + "callIsRead INTEGER DEFAULT 0, callType INTEGER, voicemail_url TEXT)");
        TABLES.put("GameSession", "CREATE TABLE GameSession (sessionId TEXT)");
        TABLES.put("DeleteFrequentContacts", "CREATE TABLE DeleteFrequentContacts (address TEXT, count INTEGER)");
        TABLES.put("events", "CREATE TABLE events (event_id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT)");
        TABLES.put("favorites", "CREATE TABLE favorites (look_up_key TEXT, address TEXT, owner TEXT, type INTEGER)");
        // imojiId is UNIQUE, so saving the same imoji twice conflicts instead of duplicating.
        TABLES.put("FavoriteImoji", "CREATE TABLE FavoriteImoji (imojiId TEXT UNIQUE, imoji TEXT)");
        TABLES.put("FavoriteGif", "CREATE TABLE FavoriteGif (favorite_gif TEXT)");
        TABLES.put("LifeLineForm", "CREATE TABLE LifeLineForm (position INTEGER, serialized TEXT)");
        TABLES.put("LifeLineStatus", "CREATE TABLE LifeLineStatus (submissionId INTEGER, status TEXT, note TEXT, "
                + "createdDate INTEGER, updatedTime INTEGER, serialized TEXT)");
    }

    /**
     * Messages go to JSON without their ContactMethod fields: those point into the contacts graph
     * and are stored as JIDs.
     */
    private static final Gson MESSAGE_GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Matches the declared type exactly, so fields typed as a ContactMethod subclass, or
            // lists of ContactMethod, are still written. getMessage sets only the author back.
            return f.getDeclaredClass() == ContactMethod.class;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            // No whole class is excluded; filtering is done by field alone.
            return false;
        }
    }).create();

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs the statements in the insertion order that the LinkedHashMap keeps.
        for (String create : TABLES.values()) {
            db.execSQL(create);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped and recreated, so an upgrade deletes all stored data. oldVersion
        // and newVersion are not consulted.
        for (String table : TABLES.keySet()) {
            resetTable(db, table);
        }
    }

    // ********** RESET **** //

    private static void resetTable(SQLiteDatabase db, String table) {
        // IF EXISTS lets a reset run even when the table was never created.
        db.execSQL("DROP TABLE IF EXISTS " + table);
        // Only keys of TABLES work: for any other name the DROP still runs, but the lookup yields
        // null for the CREATE.
        db.execSQL(TABLES.get(table));
    }

    /**
     * Each reset below drops one table and recreates it empty from TABLES.
     */
    public static void resetConversationsTable(SQLiteDatabase db) {
        resetTable(db, "Conversation");
    }

    public static void resetGroupConversationTable(SQLiteDatabase db) {
        resetTable(db, TABLE_NAME_GROUP_CONVERSATION);
    }

    public static void resetMessageTable(SQLiteDatabase db) {
        resetTable(db, "Message");
    }

    public static void resetContactTable(SQLiteDatabase db) {
        resetTable(db, "Contacts");
    }

    public static void resetAnalyticsTable(SQLiteDatabase db) {
        resetTable(db, "events");
    }

    public static void resetCallLogTable(SQLiteDatabase db) {
        resetTable(db, "calllogs");
    }

    public static void resetGameSessionTable(SQLiteDatabase db) {
        resetTable(db, "GameSession");
    }

    public static void resetLifeLineFormTable(SQLiteDatabase db) {
        resetTable(db, "LifeLineForm");
    }

    public static void resetLifeLineStatusTable(SQLiteDatabase db) {
        resetTable(db, "LifeLineStatus");
    }

    public static void resetDraftTable(SQLiteDatabase db) {
        resetTable(db, "Draft");
    }

    public static void resetDeletedFrequentContacts(SQLiteDatabase db) {
        resetTable(db, "DeleteFrequentContacts");
    }

    /**
     * SQLite has no boolean column type, so flags are stored as 1 or 0 and read back by comparing
     * with 1.
     */
    public static int convertBooleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    // ********** CONTENT VALUES **** //

    public static ContentValues getConversationContent(Conversation conversation, Persona owner) {
        // Participants are stored as a JSON array of JID strings, e.g. ["a@host","b@host"], in
        // participant order; getConversation parses it back.
        List<String> jids = new ArrayList<String>();
        for (ContactMethod contactMethod : conversation.getContactMethods()) {
            jids.add(JidUtil.getJid(contactMethod));
        }
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversation.getId());
        // owner must be non-null and have a JID method, since both are dereferenced here.
        values.put("owner_jid", JidUtil.getJid(owner.getJidContactMethod()));
        values.put("last_activity_timestamp", conversation.getLastActivityTimestamp());
        values.put("nr_of_unread_messages", conversation.getNrOfUnreadConversationMessages());
        values.put("contact_methods", new Gson().toJson(jids));
        values.put("type", conversation.getType());
        values.put("topic", conversation.getTopic());
        return values;
    }

    public static ContentValues getGroupConversationContent(Conversation conversation, String avatarUrl) {
        ContentValues values = new ContentValues();
        values.put("group_conversation_id", conversation.getId());
        values.put("avatar_url", avatarUrl);
        return values;
    }

    /**
     * The conversation, when given, names the conversation the message is stored under.
     */
    public static ContentValues getMessageContent(Message message, Conversation conversation) {
        // Messages of any class other than these three leave content_url null.
        String contentUrl = null;
        if (message instanceof MultiMediaMessage) {
            contentUrl = ((MultiMediaMessage) message).getMediaUrl();
        } else if (message instanceof GameMessage) {
            contentUrl = ((GameMessage) message).getImageUrl();
        } else if (message instanceof NpConvoMessage) {
            contentUrl = ((NpConvoMessage) message).getImageUrl();
        }
        ContentValues values = new ContentValues();
        values.put("message_id", message.getId());
        // E.g. with a null conversation, message.getConversationId() is stored, so a message
        // already tagged with its id can be saved on its own.
        values.put("conversation_id", conversation != null ? conversation.getId() : message.getConversationId());
        values.put("author_jid", JidUtil.getJid(message.getAuthor()));
        // Stored as the enum ordinal, e.g. MULTIMEDIA becomes 1; getMessage uses it to pick the
        // class to deserialize.
        values.put("content_type", ContentType.of(message).ordinal());
        values.put("content_url", contentUrl);
        values.put("is_local", convertBooleanToInt(message.isLocal()));
        values.put("timestamp", message.getTimestamp());
        values.put("message_status", message.getMessageStatus());
        values.put("message_type", message.getMessageType());
        // The whole message minus its ContactMethod-typed fields. getMessage restores the message
        // from this JSON, then overwrites conversation id and author from their columns.
        values.put("serialized", MESSAGE_GSON.toJson(message));
        return values;
    }

    public static ContentValues getPersonaContent(String personaId, Persona persona) {
        ContentValues values = new ContentValues();
        values.put("persona_id", personaId);
        values.put("persona_jid", JidUtil.getJid(persona.getJidContactMethod()));
        return values;
    }

    public static ContentValues getDraftContent(String conversationId, String draftMessage) {
        ContentValues values = new ContentValues();
        values.put("draft_conversation_id", conversationId);
        values.put("draft_message_content", draftMessage);
        return values;
    }

    public static ContentValues getContactContent(String contactMethod, String lookUpKey) {
        ContentValues values = new ContentValues();
        values.put("contact_method", contactMethod);
        values.put("contact_lookupkey", lookUpKey);
        return values;
    }

    public static ContentValues getCallLogContent(CallLog call) {
        ContentValues values = new ContentValues();
        values.put("callid", call.getCallId());
        values.put("conversationId", call.getConversationId());
        values.put("callTimeStamp", call.getTimestamp());
        values.put("callIsRead", convertBooleanToInt(call.isRead()));
        // A missing call type is stored as NULL, otherwise as its ordinal, which getCallLog maps
        // back through values().
        values.put("callType", call.getCallType() != null ? call.getCallType().ordinal() : null);
        // Only voicemail logs get a URL, and its presence is how getCallLog tells the two kinds
        // apart.
        values.put("voicemail_url", call instanceof VoiceMailCallLog ? ((VoiceMailCallLog) call).getVoicemailUrl() : null);
        return values;
    }

    public static ContentValues getGameSessionContent(GameSession gameSession) {
        ContentValues values = new ContentValues();
        values.put("sessionId", gameSession.getSessionId());
        return values;
    }

    public static ContentValues getDeletedContactMethodContent(String address, int count) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("count", count);
        return values;
    }

    public static ContentValues getEventContent(String event) {
        ContentValues values = new ContentValues();
        values.put("event", event);
        return values;
    }

    public static ContentValues getFavoriteContent(Favorite favorite) {
        ContentValues values = new ContentValues();
        values.put("look_up_key", favorite.getLookUpKey());
        values.put("address", favorite.getContactAddress());
        values.put("owner", favorite.getOwner());
        // Stored by ordinal, so getFavorite depends on ContactMethodType keeping its order; a null
        // type would throw here.
        values.put("type", favorite.getContactMethodType().ordinal());
        return values;
    }

    public static ContentValues getFavoriteImojiContentValues(String imojiId, String imoji) {
        ContentValues values = new ContentValues();
        values.put("imojiId", imojiId);
        values.put("imoji", imoji);
        return values;
    }

    public static ContentValues getFavoriteGifContent(String gifImageJson) {
        ContentValues values = new ContentValues();
        values.put("favorite_gif", gifImageJson);
        return values;
    }

    public static ContentValues getLifeLineFormContentValues(int position, String serialized) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        values.put("serialized", serialized);
        return values;
    }

    public static ContentValues getLifeLineStatusContentValues(long submissionId, String status, String note,
                                                               long createdDate, long updatedTime, String serialized) {
        ContentValues values = new ContentValues();
        values.put("submissionId", submissionId);
        values.put("status", status);
        values.put("note", note);
        values.put("createdDate", createdDate);
        values.put("updatedTime", updatedTime);
        values.put("serialized", serialized);
        return values;
    }

    /**
     * Single-column values for partial updates; the caller supplies the WHERE clause.
     */
    public static ContentValues getUnreadMessagesUpdateContent(int unreadMessages) {
        ContentValues values = new ContentValues();
        values.put("nr_of_unread_messages", unreadMessages);
        return values;
    }

    public static ContentValues getTopicUpdateContent(String topic) {
        ContentValues values = new ContentValues();
        values.put("topic", topic);
        return values;
    }

    public static ContentValues getGroupConversationAvatarUpdateContent(String avatarUrl) {
        ContentValues values = new ContentValues();
        values.put("avatar_url", avatarUrl);
        return values;
    }

    public static ContentValues getTimestampUpdateContent(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("last_activity_timestamp", conversation.getLastActivityTimestamp());
        return values;
    }

    // ********** BINDERS **** //

    /**
     * Binds 1 = the unread count, 2 = the conversation id.
     */
    public static void bindUnreadMessageCountUpdateForConversation(SQLiteStatement stmt, Conversation conversation) {
        // Indexes are 1-based, so the statement's SQL must place the count placeholder before the
        // id placeholder.
        stmt.bindLong(1, conversation.getNrOfUnreadConversationMessages());
        stmt.bindString(2, conversation.getId());
    }

    /**
     * Binds the message's values in MESSAGE_FIELDS order.
     */
    public static SQLiteStatement bindInsertStatement(SQLiteStatement stmt, Message message, Conversation conversation) {
        // Reuses getMessageContent, so bulk inserts write the same values as single inserts.
        ContentValues values = getMessageContent(message, conversation);
        for (int i = 0; i < MESSAGE_FIELDS.length; i++) {
            Object value = values.get(MESSAGE_FIELDS[i]);
            // ContentValues keeps the Java types put into it. Numbers bind as long (booleans have
            // already become 1/0), and everything else binds as its string; e.g. is_local true
            // binds 1 at index 6.
            if (value == null) {
                stmt.bindNull(i + 1);
            } else if (value instanceof Number) {
                stmt.bindLong(i + 1, ((Number) value).longValue());
            } else {
                stmt.bindString(i + 1, value.toString());
            }
        }
        // Returns the same statement, so the caller can execute it directly.
        return stmt;
    }

    // ********** READERS **** //

    private static String getString(Cursor cursor, String column) {
        // getColumnIndex yields -1 for a column the cursor's projection lacks, and reading that
        // index fails. Queries must select every column these readers use.
        return cursor.getString(cursor.getColumnIndex(column));
    }

    private static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    /**
     * The contact method of a stored JID: the one the ContactsService knows for it, else a bare JID.
     */
    private static ContactMethod getJidContactMethod(String jid, ContactsService contactsService) {
        // A null JID yields null, so callers must cope with a missing participant or author.
        if (jid == null) {
            return null;
        }
        ContactMethod contactMethod = null;
        if (contactsService != null) {
            // The other three arguments are null, so only the JID and its type steer the lookup. A
            // null result falls through to a standalone XmppContactMethod.
            contactMethod = contactsService.getAndAddContactMethod(null, jid, ContactMethodType.JID, null, null);
        }
        return contactMethod != null ? contactMethod : new XmppContactMethod(jid, ContactMethodType.JID, null, null);
    }

    public static Conversation getConversation(Cursor cursor, Persona owner, ContactsService contactsService) {
        ConversationImpl conversation = new ConversationImpl();
        conversation.setId(getString(cursor, "conversation_id"));
        conversation.setLastActivityTimestamp(getLong(cursor, "last_activity_timestamp"));
        conversation.setNrOfUnreadConversationMessages(cursor.getInt(cursor.getColumnIndex("nr_of_unread_messages")));
        conversation.setType(cursor.getInt(cursor.getColumnIndex("type")));
        conversation.setTopic(getString(cursor, "topic"));
        List<ContactMethod> contactMethods = new ArrayList<ContactMethod>();
        String jids = getString(cursor, "contact_methods");
        if (jids != null) {
            // The owner's JID is matched first, so the conversation reuses the owner's own contact
            // method object instead of a looked-up one.
            String ownerJid = JidUtil.getJid(owner.getJidContactMethod());
            // Gson needs the TypeToken to build a List<String>. A JSON null element stays null,
            // and getJidContactMethod returns null for it, which is added to the list.
            for (String jid : new Gson().<List<String>>fromJson(jids, new TypeToken<List<String>>() {
            }.getType())) {
                contactMethods.add(jid != null && jid.equals(ownerJid) ? owner.getJidContactMethod()
                        : getJidContactMethod(jid, contactsService));
            }
        }
        conversation.setContactMethods(contactMethods);
        return conversation;
    }

    /**
     * Null when the row holds no readable message. The author is the user's own JID method when
     * the message is the user's.
     */
    public static Message getMessage(Cursor cursor, User user, ContactsService contactsService) {
        try {
            // A NULL content_type reads as 0 and so as TEXT.
            int contentType = cursor.getInt(cursor.getColumnIndex("content_type"));
            // An ordinal outside the enum, e.g. 4 with four kinds, marks an unknown kind, and the
            // row is skipped instead of failing.
            if (contentType < 0 || contentType >= ContentType.values().length) {
                return null;
            }
            // The stored ordinal picks the class, e.g. 2 deserializes into GameMessage, so the
            // subclass's own fields come back too.
            Message message = MESSAGE_GSON.fromJson(getString(cursor, "serialized"),
                    ContentType.values()[contentType].messageClass);
            // Gson returns null for a null or empty serialized column.
            if (message == null) {
                return null;
            }
            // Conversation id and author come from their columns, because the JSON was written
            // without ContactMethod fields.
            message.setConversationId(getString(cursor, "conversation_id"));
            String authorJid = getString(cursor, "author_jid");
            // Without a user or a current persona there is no own method, so every author goes
            // through the contacts lookup.
            ContactMethod own = user != null && user.getCurrentPersona() != null
                    ? user.getCurrentPersona().getJidContactMethod() : null;
            message.setAuthor(authorJid != null && authorJid.equals(JidUtil.getJid(own)) ? own
                    : getJidContactMethod(authorJid, contactsService));
            return message;
        } catch (RuntimeException e) {
            Logger.error(TAG + " -> getMessage()", e);
            return null;
        }
    }

    public static Persona getPersona(Cursor cursor, ContactsService contactsService) {
        ContactImpl persona = new ContactImpl();
        persona.setId(getString(cursor, "persona_id"));
        List<ContactMethod> contactMethods = new ArrayList<ContactMethod>();
        // A persona row with a null JID gets an empty method list.
        ContactMethod jid = getJidContactMethod(getString(cursor, "persona_jid"), contactsService);
        if (jid != null) {
            contactMethods.add(jid);
        }
        persona.setContactMethods(contactMethods);
        return persona;
    }

    /**
     * Null for a row without a call id.
     */
    public static CallLog getCallLog(Cursor cursor, ContactsService contactsService) {
        String callId = getString(cursor, "callid");
        if (callId == null) {
            return null;
        }
        int callTypeIndex = cursor.getColumnIndex("callType");
        // isNull is checked first because getInt on NULL would read as 0 and map to the first call
        // type. An ordinal past the enum's end throws.
        CallLog.CallType callType = cursor.isNull(callTypeIndex) ? null : CallLog.CallType.values()[cursor.getInt(callTypeIndex)];
        String conversationId = getString(cursor, "conversationId");
        long timestamp = getLong(cursor, "callTimeStamp");
        // Only 1 is read as true, matching what convertBooleanToInt writes.
        boolean read = cursor.getInt(cursor.getColumnIndex("callIsRead")) == 1;
        String voicemailUrl = getString(cursor, "voicemail_url");
        // A non-null voicemail URL decides the voicemail type, and its read flag is set after
        // construction.
        if (voicemailUrl != null) {
            VoiceMailCallLogImpl voiceMail = new VoiceMailCallLogImpl(conversationId, callType, timestamp, null, null,
                    voicemailUrl, null);
            voiceMail.setRead(read);
            return voiceMail;
        }
        // Ordinary calls keep their call id, and read state goes straight to the constructor.
        return new CallLogImpl(callId, conversationId, callType, timestamp, read);
    }

    public static GameSession getGameSession(Cursor cursor) {
        // A NULL sessionId gives a session with a null id.
        return new GameSession(getString(cursor, "sessionId"));
    }

    public static AnalyticsEventDB getEvent(Cursor cursor) {
        // Pairs the row's AUTOINCREMENT id with its stored event text.
        return new AnalyticsEventDB(cursor.getInt(cursor.getColumnIndex("event_id")), getString(cursor, "event"));
    }

    public static Favorite getFavorite(Cursor cursor) {
        // The stored ordinal indexes ContactMethodType.values(); a value past the end throws.
        return new Favorite(getString(cursor, "look_up_key"), getString(cursor, "address"), getString(cursor, "owner"),
                ContactMethodType.values()[cursor.getInt(cursor.getColumnIndex("type"))]);
    }

    public static Status getLifeLineStatus(Cursor cursor) {
        // Only the serialized JSON is read back, and it yields null when that column is null or
        // empty.
        return new Gson().fromJson(getString(cursor, "serialized"), Status.class);
    }

    public static String getFavoriteGif(Cursor cursor) {
        return getString(cursor, "favorite_gif");
    }

    public static String getDraftMessage(Cursor cursor) {
        return getString(cursor, "draft_message_content");
    }

    public static String getGroupConversationAvatarUrl(Cursor cursor) {
        return getString(cursor, "avatar_url");
    }

    public static String getContactMethod(Cursor cursor) {
        return getString(cursor, "contact_method");
    }

    public static String getLookUpKey(Cursor cursor) {
        return getString(cursor, "contact_lookupkey");
    }

    public static String getDeletedContactMethod(Cursor cursor) {
        return getString(cursor, "address");
    }

    public static int getDeletedCount(Cursor cursor) {
        // A NULL count reads as 0.
        return cursor.getInt(cursor.getColumnIndex("count"));
    }
}
