/*
 * Stores the app's chat data in SQLite and turns model objects into rows and back through
 * DatabaseHelper. The data covers conversations, messages, personas, contact matches, call logs,
 * game sessions, favorites, analytics events, and a form and status store. Most methods follow one
 * shape: borrow a SQLiteDatabase from the shared DatabaseLender, return a neutral value (false, 0,
 * -1, null or an empty collection) when it is null, run one query or write, log and swallow any
 * exception, then close cursors and hand the database back in a finally block. Most save methods
 * are upserts: they try an update keyed on the row id and insert only when no row changed. Several
 * methods lock on this instance, so they run one at a time against each other but not against the
 * unlocked methods. Message writes also feed ConversationUtils' message index, and removing a
 * conversation's messages drops their index entries before the rows.
 */
package com.gartabex.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gartabex.android.util.ConversationUtils;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.contacts.ContactsService;
import com.gartabex.data.AnalyticsEventDB;
import com.gartabex.data.CallLog;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Favorite;
import com.gartabex.data.GameSession;
import com.gartabex.data.LifeLineDataEntry;
import com.gartabex.data.Message;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.network.responses.Status;
import com.gartabex.network.responses.GifImage;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DatabaseImpl implements DatabaseWrapper {

    /**
     * Log tag; most calls append a method label to it, such as " -> saveMessage()", so log lines
     * show which operation failed.
     */
    public static String TAG = DatabaseImpl.class.getName();

    /**
     * Shared lender fetched once per instance. Most methods match each openDatabase with one
     * closeDatabase, even on the path where openDatabase returned null.
     */
    private final DatabaseLender databaseLender;

    private Context context;

    /**
     * Only gets the lender singleton for this context; no database is opened until a method runs.
     */
    public DatabaseImpl(Context context) {
        this.databaseLender = DatabaseLender.getInstance(context);
        this.context = context;
    }

    /**
     * Deletes the conversation row by id. Only when a row was actually deleted does it also remove
     * the messages and their index entries through removeMessages. The return value counts
     * conversation rows only, not messages; 0 means no such conversation, a null database or a
     * failure.
     */
    @Override
    public int removeConversation(final Conversation referencedConversation) {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeConversation()", "whoa, SQLiteDatabase == null!");
            return 0;
        }
        int deletedRows = 0;
        try {
            deletedRows = db.delete("Conversation", "conversation_id = ?", new String[]{
                    referencedConversation.getId()
            });

            // Skipping message removal when nothing was deleted avoids scanning Message for a
            // conversation that was never stored. removeMessages borrows the database again while
            // this method still holds it, and hands it back before this method's own close.
            if (deletedRows > 0) {
                removeMessages(referencedConversation);
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessage()", e);
        } finally {
            databaseLender.closeDatabase();
        }
        return deletedRows;
    }

    /**
     * Reports whether the conversation has at least one message whose content_type equals the
     * NPCONVO ordinal. Because of the limit of 1 the cursor holds at most one row, so the count is
     * 0 or 1; a null database or any failure reads as false.
     */
    @Override
    public boolean isNpConversation(String conversationId) {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMessages()", "whoa, SQLiteDatabase == null!");
            return false;
        }
        Cursor npConversationCursor = null;
        try {
            String whereClause = "conversation_id = ? AND content_type = ? ";

            // content_type is stored as the enum ordinal, so the argument is that ordinal rendered
            // as text; the final " 1" is the LIMIT clause.
            npConversationCursor = db.query(
                    "Message", // Which table to query
                    DatabaseHelper.MESSAGE_FIELDS, // Which columns to return
                    whereClause, // Which columns to filter by
                    // selectionArgs
                    new String[] { conversationId , String.valueOf(DatabaseHelper.ContentType.NPCONVO.ordinal())}, null, null, null, // The sort order
                    " 1");

            if (npConversationCursor != null) {
                int messagesCount = npConversationCursor.getCount();
                return messagesCount != 0;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getMessages()", e);
        } finally {
            GeneralUtil.closeClosable(npConversationCursor);
            databaseLender.closeDatabase();
        }
        return false;
    }

    /**
     * Collects every message id of the conversation, asks ConversationUtils to drop each from the
     * index, then deletes the rows. The index pass must come first because the ids are read from
     * the very rows about to be deleted. Returns the number of message rows deleted, or 0 on a
     * null database or failure.
     */
    private int removeMessages(final Conversation referencedConversation) {
        int deleteRows = 0;
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeMessages()", "whoa, SQLiteDatabase == null!");
            return 0;
        }
        try {
            String[] whereArgs = { referencedConversation.getId() };
            Cursor cursor = db.query("Message",
                    new String[]{ "message_id" },
                    "conversation_id = ?",
                    whereArgs, null, null, null, null);
            // moveToFirst is false for an empty result, so the index loop only runs when the
            // conversation has messages.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String cursorMessId = cursor.getString(cursor.getColumnIndex("message_id"));
                    ConversationUtils.removeIndexedMessage(cursorMessId);
                    cursor.moveToNext();
                }
            }
            // The read cursor is closed before the delete, so it is not left open across the
            // write.
            GeneralUtil.closeClosable(cursor);
            deleteRows = db.delete("Message", "conversation_id = ?", whereArgs);
        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessage()", e);
        } finally {
            databaseLender.closeDatabase();
        }
        return deleteRows;
    }

    /**
     * Runs the same delete twice with different is_local arguments. The first pass uses
     * DatabaseHelper's value for true; the second pass uses the value for false and runs only when
     * the first removed no row. If a local and a non-local row share the id, only the local one
     * goes in this call.
     */
    @Override
    /**
     * Remove a Message from the database, preferring the local copy.
     *
     * @param messageId
     */
    public void deleteMessage(String messageId){
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeAllLocalMessages()", "whoa, SQLiteDatabase == null!");
            return;
        }
        try {
            int isLocal = DatabaseHelper.convertBooleanToInt(true);
            String whereClause = "is_local = ? AND message_id == ?";
            String[] whereArgs = { Integer.toString(isLocal), (messageId) };
            if(db.delete("Message", whereClause, whereArgs) == 0) {
                isLocal = DatabaseHelper.convertBooleanToInt(false);
                String[] args = { Integer.toString(isLocal), (messageId) };
                db.delete("Message", whereClause, args);
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> deleteMessage()", e);
        } finally {
            databaseLender.closeDatabase();
        }
    }

    /**
     * Applies each reset in turn on one borrowed database without a surrounding transaction, so
     * tables reset before a failing call stay reset.
     */
    @Override
    /**
     * Erase and reset the app tables.
     */
    public void destroy() {
        SQLiteDatabase db = databaseLender.openDatabase();
        DatabaseHelper.resetConversationsTable(db);
        DatabaseHelper.resetGroupConversationTable(db);
        DatabaseHelper.resetMessageTable(db);
        DatabaseHelper.resetContactTable(db);
        DatabaseHelper.resetAnalyticsTable(db);
        DatabaseHelper.resetCallLogTable(db);
        DatabaseHelper.resetDeletedFrequentContacts(db);
        DatabaseHelper.resetGameSessionTable(db);
        DatabaseHelper.resetLifeLineFormTable(db);
        DatabaseHelper.resetLifeLineStatusTable(db);
        databaseLender.closeDatabase();
    }

    /**
     * Resets only the conversation and message tables through DatabaseHelper. Unlike
     * removeMessages, it does not clear the ConversationUtils index entries of the messages it
     * drops.
     */
    @Override
    public void clearMessages() {
        SQLiteDatabase db = databaseLender.openDatabase();
        DatabaseHelper.resetConversationsTable(db);
        DatabaseHelper.resetMessageTable(db);
        databaseLender.closeDatabase();
    }

    /**
     * Resets just the form table; the status table filled by insertLifeLineStatusData keeps its
     * rows.
     */
    @Override
    public void clearLifeLineForm() {
        SQLiteDatabase db = databaseLender.openDatabase();
        DatabaseHelper.resetLifeLineFormTable(db);
        databaseLender.closeDatabase();
    }

    /**
     * Resets the whole call-log table in one step; removeCallLog is the per-row alternative.
     */
    @Override
    public void clearCallLogs() {
        SQLiteDatabase db = databaseLender.openDatabase();
        DatabaseHelper.resetCallLogTable(db);
        databaseLender.closeDatabase();
    }

    /**
     * Finds the newest message whose content_url contains the session id anywhere. It wraps the id
     * in % for LIKE, sorts by timestamp descending and limits the result to 1. Returns that
     * message's id, or null when nothing matches or the query fails. Any % or _ inside the session
     * id also act as LIKE wildcards.
     */
    @Override
    public String findGameMessageBySessionId(String sessionId) {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> findGameMessageBySessionId()", "whoa, SQLiteDatabase == null!");
            return null;
        }
        String messageId = null;
        Cursor cursor = null;
        try {
            String whereClause = "content_url LIKE ?";
            cursor = db.query(
                    "Message", // Which table to query
                    DatabaseHelper.MESSAGE_FIELDS, // Which columns to return
                    whereClause, // Which columns to filter by
                    // selectionArgs
                    new String[] { "%"+sessionId+"%" }, null, null, "timestamp DESC", // The sort order
                    "1");
            // An empty cursor reports isAfterLast as true, so this branch runs only when a match
            // exists.
            if (cursor != null && !cursor.isAfterLast()) {
                Logger.debug(TAG, "findGameMessageBySessionId size " + cursor.getCount());
                if (cursor.moveToFirst()) {
                    messageId = cursor.getString(cursor.getColumnIndex("message_id"));
                }
                return messageId;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> findGameMessageBySessionId()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return messageId;
    }

    /**
     * Upserts one form entry keyed by its index: an update on position comes first, and an insert
     * follows only when no row matched. Returns true when either step wrote a row. insert reports
     * failure as -1, so newRowId > -1 means success; an exception forces false.
     */
    @Override
    public boolean insertDataFromLifeLine(LifeLineDataEntry entry){
        ContentValues values = DatabaseHelper.getLifeLineFormContentValues(entry.getIndex(), entry.getSerializedData());
        SQLiteDatabase db = databaseLender.openDatabase();
        boolean isInserted = false;
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> insertDataFromLifeLine()", "whoa, SQLiteDatabase == null!");
            return false;
        }
        try {
            long cursor = 0;

            //attempt to update
            cursor += db.update("LifeLineForm", values, "position IS ?", new String[]{String.valueOf(entry.getIndex())});

            // cursor here holds an updated-row count, not a Cursor. For example, an entry whose
            // index 3 is already stored gives 1 and skips the insert; a new index gives 0 and
            // falls through to insert.
            if (cursor > 0) {
                isInserted = true;
            } else {
                //insert instead
                long newRowId;
                newRowId = db.insert(
                        "LifeLineForm",
                        null,
                        values);
                if (newRowId > -1) {
                    isInserted = true;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> insertDataFromLifeLine()", e);
            isInserted = false;
        } finally {
            databaseLender.closeDatabase();
        }
        return isInserted;
    }

    /**
     * Serializes the whole Status with Gson and stores that JSON next to its individual fields. It
     * then upserts keyed on submissionId, in the same update-then-insert order as
     * insertDataFromLifeLine. Two statuses with the same submission id share one row, and the
     * later call overwrites the earlier.
     */
    @Override
    public boolean insertLifeLineStatusData(Status status) {
        // The JSON copy is built before the database is borrowed, so serialization work does not
        // happen while the lender is held.
        String serialized = new Gson().toJson(status);
        ContentValues values = DatabaseHelper.getLifeLineStatusContentValues(
                status.getSubmissionId(),
                status.getStatus(),
                status.getNote(),
                status.getCreatedDate(),
                status.getUpdatedDate(),
                serialized);
        SQLiteDatabase db = databaseLender.openDatabase();
        boolean isInserted = false;
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> insertLifeLineStatusData()", "whoa, SQLiteDatabase == null!");
            return false;
        }
        try {
            long cursor = 0;

            //attempt to update
            cursor += db.update("LifeLineStatus", values, "submissionId IS ?", new String[]{String.valueOf(status.getSubmissionId())});

            if (cursor > 0) {
                isInserted = true;
            } else {
                //insert instead
                long newRowId;
                newRowId = db.insert(
                        "LifeLineStatus",
                        null,
                        values);
                if (newRowId > -1) {
                    isInserted = true;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> insertLifeLineStatusData()", e);
            isInserted = false;
        } finally {
            databaseLender.closeDatabase();
        }
        return isInserted;
    }

    /**
     * SELECT count(*) without GROUP BY yields exactly one row, which is why moveToFirst's result
     * is not checked. getInt(0) is the number of form rows; the logged size is the single result
     * row, not the table size.
     */
    @Override
    public boolean hasDataFromLifeLineForm() {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> hasDataFromLifeLineForm()", "whoa, SQLiteDatabase == null!");
            return false;
        }
        Cursor cursor = null;
        try {
            String sqlQuery = "SELECT count(*) FROM LifeLineForm";
            cursor = db.rawQuery(sqlQuery, null);

            cursor.moveToFirst();
            Logger.debug(TAG, "hasDataFromLifeLineForm() size " + cursor.getCount());

            if (cursor.getInt(0) > 0) {
                return true;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> hasDataFromLifeLineForm()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return false;
    }

    /**
     * Same count(*) check as hasDataFromLifeLineForm, but guarded by moveToFirst; the else branch
     * only logs, and the method then returns false.
     */
    @Override
    public boolean hasDataFromLifeLineStatus() {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> hasDataFromLifeLineStatus()", "whoa, SQLiteDatabase == null!");
            return false;
        }
        Cursor cursor = null;
        try {
            String sqlQuery = "SELECT count(*) FROM LifeLineStatus";
            cursor = db.rawQuery(sqlQuery, null);

            if (cursor.moveToFirst()) {
                Logger.debug(TAG, "hasDataFromLifeLineStatus() size " + cursor.getCount());
                if (cursor.getInt(0) > 0) {
                    return true;
                }
            } else {
                Logger.debug(TAG, "hasDataFromLifeLineStatus() no data" + cursor.getCount());
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> hasDataFromLifeLineStatus()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return false;
    }

    /**
     * Picks the status row with the greatest updatedTime by sorting descending with a limit of 1,
     * then builds the Status through DatabaseHelper. Returns null for an empty table, a null
     * database or any failure.
     */
    @Override
    public Status getLatestLifeLineStatus() {
        Status latestStatus = null;

        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG, "whoa, getLatestLifeLineStatus(), db == null SQLiteDatabase == null!");
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "LifeLineStatus", // Which table to query
                    DatabaseHelper.LIFE_LINE_STATUS_FIELDS, // Which columns to return
                    null, // Which columns to filter by
                    // selectionArgs
                    null,
                    null,
                    null,
                    "updatedTime DESC", // The sort order
                    " 1");
            if (cursor != null && !cursor.isAfterLast()) {
                Logger.debug(TAG, "getLatestLifeLineStatus() size " + cursor.getCount());
                if (cursor.moveToFirst()) {
                    if (cursor.getCount() > 0) {
                        latestStatus = DatabaseHelper.getLifeLineStatus(cursor);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG + "getLatestLifeLineStatus(), Exception:", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return latestStatus;
    }

    /**
     * Uses two queries. MAX(position) finds the highest stored position, then the serialized data
     * at that position is read and paired with it. For example, rows at positions 0, 1 and 4 give
     * 4 and the data stored at 4. If no row exists at that position, moveToFirst fails, the column
     * read throws, and the entry stays null.
     */
    @Override
    public LifeLineDataEntry getLastLifeLineFormData(){
        LifeLineDataEntry lifeLineDataEntry = null;
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getLastLifeLineFormData()", "whoa, SQLiteDatabase == null!");
            return null;
        }
        Cursor cursor = null;
        Cursor maxPositionCursor = null;

        try {
            String sqlQuery = "SELECT MAX(position) FROM LifeLineForm";
            maxPositionCursor = db.rawQuery(sqlQuery, null);

            maxPositionCursor.moveToFirst();
            Logger.debug(TAG, "getLastLifeLineFormData() size " + maxPositionCursor.getCount());

            int positionValue = maxPositionCursor.getInt(0);

            // positionValue is an int, so appending it into the SQL text yields a plain number
            // such as position=4.
            String serializedDataSqlQuery = "SELECT serialized FROM LifeLineForm WHERE position=" + positionValue;


            cursor = db.rawQuery(serializedDataSqlQuery, null);
            cursor.moveToFirst();
            lifeLineDataEntry = new LifeLineDataEntry(positionValue, cursor.getString(0));

        } catch (Exception e) {
            Logger.error(TAG + " -> getLastLifeLineFormData()", e);
        } finally {
            //close cursors
            GeneralUtil.closeClosable(maxPositionCursor);
            GeneralUtil.closeClosable(cursor);

            databaseLender.closeDatabase();
        }
        return lifeLineDataEntry;
    }

    /**
     * Reads the row at the given position through a bound argument and rebuilds the entry from its
     * position and serialized columns. When no row has that position, moveToFirst fails, the
     * column read throws, and null is returned.
     */
    @Override
    public LifeLineDataEntry getLifeLineSerializedData(int index) {
        LifeLineDataEntry lifeLineDataEntry = null;
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getLifeLineSerializedData()", "whoa, SQLiteDatabase == null!");
            return null;
        }
        Cursor cursor = null;

        try {
            String sqlQuery = String.format(Locale.US, "SELECT * FROM %s WHERE %s=?",
                    "LifeLineForm", "position");
            cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(index)});

            cursor.moveToFirst();
            Logger.debug(TAG, "getLifeLineSerializedData() size " + cursor.getCount());

            lifeLineDataEntry = new LifeLineDataEntry(cursor.getInt(cursor.getColumnIndex("position")), cursor.getString(cursor.getColumnIndex("serialized")));


        } catch (Exception e) {
            Logger.error(TAG + " -> getLifeLineSerializedData()", e);
        } finally {
            //close cursor
            GeneralUtil.closeClosable(cursor);

            databaseLender.closeDatabase();
        }
        return lifeLineDataEntry;
    }

    /**
     * Returns every form row in the order SQLite yields them. There is no ORDER BY, so the list is
     * not guaranteed to be in position order. An empty table gives an empty list, since an empty
     * cursor is already after last and the loop does not run.
     */
    @Override
    public List<LifeLineDataEntry> getAllLifeLineData(){
        List<LifeLineDataEntry> lifeLineDataList = new ArrayList<LifeLineDataEntry>();
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getAllLifeLineData()", "whoa, SQLiteDatabase == null!");
            return lifeLineDataList;
        }
        Cursor cursor = null;

        try {
            String sqlQuery = String.format(Locale.US, "SELECT * FROM %s", "LifeLineForm");
            cursor = db.rawQuery(sqlQuery, null);

            // looping through all rows and adding to list
            cursor.moveToFirst();
            Logger.debug(TAG, "getLifeLineSerializedData() size " + cursor.getCount());

            while (!cursor.isAfterLast()) {
                LifeLineDataEntry entry = new LifeLineDataEntry(cursor.getInt(cursor.getColumnIndex("position")), cursor.getString(cursor.getColumnIndex("serialized")));
                lifeLineDataList.add(entry);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getLifeLineSerializedData()", e);
        } finally {
            //close cursor
            GeneralUtil.closeClosable(cursor);

            databaseLender.closeDatabase();
        }

        return lifeLineDataList;
    }

    /**
     * Filters on the persona's jid as owner_jid. The result has four cases: an empty list when the
     * database is missing, null when the persona owns no rows, the rows read so far when an
     * exception interrupts the loop, and a full list otherwise.
     */
    @Override
    /**
     * Load all Conversation objects owned by the given Persona, newest activity first.
     * Returns null when there are none.
     *
     * @param forReferencedPersona
     * @return ArrayList<Conversation>
     */
    public ArrayList<Conversation> getConversations(Persona forReferencedPersona, ContactsService contactsService) {
        synchronized (this) {
            ArrayList<Conversation> conversations = new ArrayList<Conversation>();
            SQLiteDatabase db = databaseLender.openDatabase();
            if (db == null) {
                databaseLender.closeDatabase();
                Logger.error(TAG + " -> getConversations()", "whoa, SQLiteDatabase == null!");
                return conversations;
            }
            Cursor cursor = null;
            try {
                // String.valueOf renders a null jid as the text "null", so the selection argument
                // itself is never null.
                String[] whereArgs = {
                        String.valueOf(JidUtil.getJid(forReferencedPersona.getJidContactMethod()))};

                cursor = db.query("Conversation",
                        null,
                        "owner_jid IS ?",
                        whereArgs, null, null, "last_activity_timestamp DESC");
                if (cursor != null) {
                    if (!cursor.isAfterLast()) {
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                conversations.add(DatabaseHelper.getConversation(cursor,
                                        forReferencedPersona, contactsService));
                                cursor.moveToNext();
                            }
                        }
                    } else {
                        conversations = null;
                    }
                } else {
                    conversations = null;
                }
            } catch (Exception e) {
                Logger.error(TAG + " -> getConversations()", e);
            } finally {
                GeneralUtil.closeClosable(cursor);
                databaseLender.closeDatabase();
            }
            return conversations;
        }
    }

    /**
     * Compiles one UPDATE and reuses it for each conversation inside a single transaction. If any
     * execute throws, setTransactionSuccessful is skipped and endTransaction rolls back every
     * change. An empty list commits an empty transaction.
     */
    @Override
    /**
     * Write the unread message count of the given Conversation objects in one transaction.
     *
     * @param conversations
     */
    public void updateConversationsUnreadMessageCount(List<Conversation> conversations) {
        synchronized (this) {
            SQLiteDatabase db = databaseLender.openDatabase();
            if (db == null) {
                databaseLender.closeDatabase();
                Logger.error(TAG + " -> updateConversationsUnreadMessageCount()", "whoa, SQLiteDatabase == null!");
                return;
            }
            try {
                SQLiteStatement stmt = db.compileStatement("UPDATE Conversation SET nr_of_unread_messages = ? WHERE conversation_id = ?");
                if (stmt != null) {
                    db.beginTransaction();
                    try {
                        for (Conversation conversation : conversations) {
                            // clearBindings before each bind keeps the previous conversation's
                            // values out of the next execution.
                            stmt.clearBindings();
                            DatabaseHelper.
                                    bindUnreadMessageCountUpdateForConversation(stmt, conversation);
                            stmt.execute();

                        }
                        // Reached only after every row executed; without it endTransaction would
                        // discard the whole batch.
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                        stmt.close();
                    }

                }
            } catch (Exception e) {
                Logger.error( TAG + " -> updateConversationsUnreadMessageCount()", e);
            } finally {
                databaseLender.closeDatabase();
            }
        }
    }

    /**
     * Performs a read-modify-write of nr_of_unread_messages under this instance's lock: it reads
     * the stored count, adds one, writes it back and returns the new value. For example, a stored
     * 3 becomes 4 and 4 is returned. A conversation with no row reads as 0, returns 1 and updates
     * nothing. A null database returns the Conversation's in-memory count instead, and a failure
     * returns 0.
     */
    @Override
    public int incrementConversationUnreadMessageCount(Conversation conversation) {
        synchronized (this) {
            SQLiteDatabase db = databaseLender.openDatabase();
            if (db == null) {
                databaseLender.closeDatabase();
                Logger.error(TAG + " -> updateConversationsUnreadMessageCount()", "whoa, SQLiteDatabase == null!");
                return conversation.getNrOfUnreadConversationMessages();
            }
            int unreadMessagesCount = 0;
            Cursor cursor = null;
            try {
                String selectOldMessageCountQuery = "SELECT nr_of_unread_messages FROM Conversation WHERE conversation_id = ?";
                Logger.debug(TAG + "[unread_messages_count]", "selectOldMessageCountQuery -> " + selectOldMessageCountQuery);
                cursor = db.rawQuery(selectOldMessageCountQuery, new String[]{String.valueOf(conversation.getId())});
                int oldUnreadMessagesCount = 0;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        oldUnreadMessagesCount = cursor.getInt(cursor.getColumnIndex("nr_of_unread_messages"));
                    }
                }
                // The increment is computed in Java rather than in SQL, so the lock is what keeps
                // two callers of this method from both reading the same old value.
                unreadMessagesCount = oldUnreadMessagesCount + 1;
                Logger.debug(TAG + "[unread_messages_count]", "oldUnreadMessagesCount -> " + unreadMessagesCount);
                db.update("Conversation", DatabaseHelper.getUnreadMessagesUpdateContent(unreadMessagesCount),
                        "conversation_id = ?", new String[]{String.valueOf(conversation.getId())});
            } catch (Exception e) {
                Logger.error(TAG + " -> updateConversationsUnreadMessageCount()", e);
            } finally {
                GeneralUtil.closeClosable(cursor);
                databaseLender.closeDatabase();
            }
            return unreadMessagesCount;
        }
    }

    /**
     * Writes only the topic column built by DatabaseHelper for the row with this id; a missing row
     * makes the update a silent no-op.
     */
    @Override
    public void updateConversationTopic(Conversation referencedConversation) {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> updateConversationTopic", "whoa, SQLiteDatabase == null!");
            return;
        }
        try {

            String[] whereArgs = { String.valueOf(referencedConversation.getId()) };

            ContentValues values = DatabaseHelper.getTopicUpdateContent(referencedConversation.getTopic());

            db.update(
                    "Conversation",
                    values,
                    "conversation_id = ?",
                    whereArgs
            );

        } catch (Exception e) {
            Logger.error(TAG + " -> updateConversationsUnreadMessageCount()", e);
        } finally {
            databaseLender.closeDatabase();
        }
    }

    /**
     * Updates only the avatar of an existing GroupConversation row. Unlike saveGroupConversation
     * it never inserts, so an id with no stored row changes nothing.
     */
    @Override
    public void updateGroupConversationAvatar(Conversation referencedConversation, String avatarUrl) {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> updateGroupConversationAvatar", "whoa, SQLiteDatabase == null!");
            return;
        }
        try {
            String[] whereArgs = { String.valueOf(referencedConversation.getId())};
            ContentValues values = DatabaseHelper.getGroupConversationAvatarUpdateContent(avatarUrl);
            db.update(
                    "GroupConversation",
                    values,
                    "group_conversation_id = ?",
                    whereArgs
            );
        } catch (Exception e) {
            Logger.error(TAG + " -> updateGroupConversationAvatar", e);
        } finally {
            databaseLender.closeDatabase();
        }
    }

    /**
     * With getLastMessageOnly, the sort flips to timestamp descending and the limit becomes 1, so
     * the single message returned is the newest. Otherwise all messages come back oldest first.
     * Rows for which DatabaseHelper.getMessage returns null are skipped. The database-missing path
     * returns an empty list, while an empty result returns null.
     */
    @Override
    /**
     * Load the Message objects of a given Conversation ID, or only the newest one.
     * Returns null when there are none.
     *
     * @param forConversationID
     * @return ArrayList<Message>
     */
    public ArrayList<Message> getMessages(String forConversationID, User user, ContactsService contactsService, boolean getLastMessageOnly) {
        synchronized (this) {
            ArrayList<Message> messages = new ArrayList<Message>();
            SQLiteDatabase db = databaseLender.openDatabase();
            if (db == null) {
                databaseLender.closeDatabase();
                Logger.error(TAG + " -> getMessages()", "whoa, SQLiteDatabase == null!");
                return messages;
            }
            Cursor cursor = null;
            try {
                cursor = db.query(
                        "Message", // Which table to query
                        DatabaseHelper.MESSAGE_FIELDS, // Which columns to return
                        "conversation_id IS ?", // Which columns to filter by
                        // selectionArgs
                        new String[] { forConversationID }, null, null, "timestamp"
                                + (getLastMessageOnly ? " DESC" : " ASC"), // The sort order
                        getLastMessageOnly ? " 1" : null);
                if (cursor != null) {
                    if (!cursor.isAfterLast()) {
                        Logger.debug(TAG, "getMessages size " + cursor.getCount());
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                Message message = DatabaseHelper.getMessage(cursor, user, contactsService);
                                if (message != null) {
                                    messages.add(message);
                                }

                                cursor.moveToNext();
                            }
                        }
                    } else {
                        messages = null;
                    }
                } else {
                    messages = null;
                }
            } catch (Exception e) {
                Logger.error(TAG + " -> getMessages()", e);
            } finally {
                GeneralUtil.closeClosable(cursor);
                databaseLender.closeDatabase();
            }
            return messages;
        }
    }

    /**
     * Looks up a message by id. If several rows share the id, the loop keeps the last one in
     * timestamp-ascending order, the one with the greatest timestamp. No user is passed to
     * DatabaseHelper.getMessage here. Returns null when no row exists or the query fails.
     */
    @Override
    public Message getMessage(String messageId, ContactsService contactsService) {
        Message fetchedMessage = null;
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMessages()", "whoa, SQLiteDatabase == null!");
            return null;
        }
        Cursor cursor = null;
        try {
            String whereClause = "message_id IS ?";
            cursor = db.query(
                    "Message", // Which table to query
                    DatabaseHelper.MESSAGE_FIELDS, // Which columns to return
                    whereClause, // Which columns to filter by
                    // selectionArgs
                    new String[] { messageId }, null, null, "timestamp ASC", // The sort order
                    null);
            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            Message message = DatabaseHelper.getMessage(cursor, null, contactsService);
                            fetchedMessage = message;
                            cursor.moveToNext();
                        }
                    }
                } else {
                    fetchedMessage = null;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getMessages()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return fetchedMessage;
    }

    /**
     * The status is bound as the text of the int. Null-versus-empty follows getMessages: an empty
     * list for a missing database, null for no matching rows, and rows mapped to null are skipped.
     */
    @Override
    /**
     * Load all Message objects with the given status, oldest first.
     * Returns null when there are none.
     *
     * @param messageStatus
     * @return ArrayList<Message>
     */
    public ArrayList<Message> getMessagesWithStatus(User user, ContactsService contactsService, int messageStatus) {
        ArrayList<Message> messages = new ArrayList<Message>();
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMessages()", "whoa, SQLiteDatabase == null!");
            return messages;
        }
        Cursor cursor = null;
        try {
            String whereClause = "message_status IS ?";
            cursor = db.query(
                    "Message", // Which table to query
                    DatabaseHelper.MESSAGE_FIELDS, // Which columns to return
                    whereClause, // Which columns to filter by
                    // selectionArgs
                    new String[] { Integer.toString(messageStatus) }, null, null, "timestamp ASC", // The sort order
                    null);
            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            Message message = DatabaseHelper.getMessage(cursor, user, contactsService);
                            if (message != null) {
                                messages.add(message);
                            }
                            cursor.moveToNext();
                        }
                    }
                } else {
                    messages = null;
                }
            } else {
                messages = null;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getMessages()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return messages;
    }

    /**
     * Filters on three columns at once: the NPCONVO content-type ordinal, the conversation id and
     * a message_status of 4. Unlike getMessages, it returns an empty list rather than null when
     * nothing matches, and rows mapped to null are skipped.
     */
    @Override
    /**
     * Load only the unread NpConvo messages for an NpConvo conversation.
     *
     * @param referencedConversation
     * @return List<Message>
     */
    public List<Message> getUnreadNpConvoMessages(Conversation referencedConversation, User user, ContactsService contactsService) {
        List<Message> messages = new ArrayList<Message>();
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getUnreadNpConvoMessages()", "whoa, SQLiteDatabase == null!");
            return messages;
        }
        Cursor cursor = null;
        try {
            String whereClause = "content_type = ? AND conversation_id = ? AND message_status = ?";
            cursor = db.query(
                    "Message", // Which table to query
                    DatabaseHelper.MESSAGE_FIELDS, // Which columns to return
                    whereClause, // Which columns to filter by
                    // selectionArgs

                    new String[] { String.valueOf(DatabaseHelper.ContentType.NPCONVO.ordinal()) ,
                                   referencedConversation.getId(),
                                   String.valueOf(4)
                    }, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Message message = DatabaseHelper.getMessage(cursor, user, contactsService);
                    if (message != null) {
                        messages.add(message);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getUnreadNpConvoMessages()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return messages;
    }

    /**
     * Reads every Personas row with all columns, in no set order. Returns an empty list for a
     * missing database but null for an empty table, so callers must handle both.
     */
    @Override
    public List<Persona> getPersonas(ContactsService contactsService) {
        synchronized (this) {
            List<Persona> personas = new ArrayList<Persona>();
            SQLiteDatabase db = databaseLender.openDatabase();
            if (db == null) {
                databaseLender.closeDatabase();
                Logger.error(TAG + " -> getPersonas()", "whoa, SQLiteDatabase == null!");
                return personas;
            }
            Cursor cursor = null;
            try {
                cursor = db.query(
                        "Personas", // Which table to query
                        null, // Which columns to return
                        null, // Which columns to filter by
                        // selectionArgs
                        null, null, null, // The sort order
                        null
                );
                if (cursor != null) {
                    if (!cursor.isAfterLast()) {
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                personas.add(DatabaseHelper.getPersona(cursor, contactsService));
                                cursor.moveToNext();
                            }
                        }
                    } else {
                        personas = null;
                    }
                } else {
                    personas = null;
                }
            } catch (Exception e) {
                Logger.error(TAG + " -> getPersonas()", e);
            } finally {
                GeneralUtil.closeClosable(cursor);
                databaseLender.closeDatabase();
            }
            return personas;
        }
    }

    /**
     * Upserts keyed on both owner jid and conversation id, so the same conversation id saved for
     * two personas gives two rows. When the built content lacks a conversation_id nothing is
     * written, and the method returns false.
     */
    @Override
    /**
     * Save a given Conversation object for a Persona in the app database.
     *
     * @param toReferencedConversation
     * @param forReferencedPersona
     * @return boolean
     */
    public boolean saveConversation(Conversation toReferencedConversation, Persona forReferencedPersona) {
        synchronized (this) {
            boolean conversationWriteSuccessfull = false;
            ContentValues values = DatabaseHelper
                    .getConversationContent(toReferencedConversation, forReferencedPersona);
            SQLiteDatabase db = databaseLender.openDatabase();
            if (db == null) {
                databaseLender.closeDatabase();
                Logger.error(TAG + " -> saveConversation()", "whoa, SQLiteDatabase == null!");
                return false;
            }
            try {
                String conversationID = values
                        .getAsString("conversation_id");
                if (conversationID != null) {
                    long cursor = 0;
                    cursor += db.update(
                            "Conversation",
                            values,
                            "owner_jid IS ? AND conversation_id IS ?",
                            new String[] {
                                    String.valueOf(JidUtil.getJid(forReferencedPersona
                                            .getJidContactMethod())), conversationID
                                    // selectionArgs
                            });
                    if (cursor > 0) {
                        conversationWriteSuccessfull = true;
                    } else {
                        long newRowId;
                        newRowId = db
                                .insert(
                                        "Conversation",
                                        null,
                                        values);
                        if (newRowId > -1) {
                            conversationWriteSuccessfull = true;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG + " -> saveConversation()", e);
                conversationWriteSuccessfull = false;
            } finally {
                databaseLender.closeDatabase();
            }

            return conversationWriteSuccessfull;
        }
    }

    /**
     * Returns true only when at least one row changed. The flag is decided after the finally
     * block, so a failed update leaves the count at 0 and the result false.
     */
    @Override
    /**
     * Update/change the last active timestamp for a given Conversation.
     *
     * @param forReferencedConversation
     * @return boolean
     */
    public boolean updateConversationTimestamp(Conversation forReferencedConversation) {
        synchronized (this) {
            boolean conversationTimestampUpated = false;
            SQLiteDatabase db = databaseLender.openDatabase();
            if (db == null) {
                databaseLender.closeDatabase();
                Logger.error(TAG + " -> saveMessage()", "whoa, SQLiteDatabase == null!");
                return conversationTimestampUpated;
            }
            int cursorRowsAffected = 0;
            ContentValues values = DatabaseHelper.getTimestampUpdateContent(forReferencedConversation);
            try {

                String[] whereArgs = { String.valueOf(forReferencedConversation.getId()) };

                cursorRowsAffected = db.update(
                        "Conversation",
                        values,
                        "conversation_id = ?",
                        whereArgs
                );
            } catch (Exception e) {
                Logger.error(TAG + " -> saveMessage()", e);
                conversationTimestampUpated = false;
            } finally {
                databaseLender.closeDatabase();
            }

            if (cursorRowsAffected > 0) {
                conversationTimestampUpated = true;
            }
            return conversationTimestampUpated;
        }
    }

    /**
     * Deletes the GroupConversation row for the conversation id and returns how many rows went;
     * the result is 0 when none matched or the delete threw.
     */
    @Override
    /**
     * Remove the stored avatar row of a given group Conversation from the app database.
     *
     * @param forReferencedConversation
     * @return int
     */
    public int removeGroupConversationAvatar(Conversation forReferencedConversation) {
        int deletedRow = 0;
        SQLiteDatabase db = databaseLender.openDatabase();
        try {
            deletedRow = db.delete("GroupConversation", "group_conversation_id = ?", new String[] {
                    forReferencedConversation.getId()
            });
        } catch (Exception e) {
            Logger.error(TAG + " -> removeGroupConversationAvatar()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return deletedRow;
    }

    /**
     * Upserts by message id: the update runs first, and the insert only when no row changed.
     * Returns true when either step wrote a row and false on a null database or exception.
     */
    @Override
    /**
     * Save a given Message object for a given Conversation in the app database.
     *
     * @param message
     * @return boolean
     */
    public boolean saveMessage(Message message, Conversation conversation, User activeUser) {
        synchronized (this) {
            boolean writeSuccessfull = false;
            ContentValues values = DatabaseHelper.getMessageContent(message, conversation);
            SQLiteDatabase db = databaseLender.openDatabase();
            if (db == null) {
                databaseLender.closeDatabase();
                Logger.error(TAG + " -> saveMessage()", "whoa, SQLiteDatabase == null!");
                return false;
            }
            try {
                int rowCount = 0;
                rowCount += db.update("Message", values,
                        "message_id IS ?", new String[] { String
                                .valueOf(message.getId())
                        // selectionArgs
                        });
                // The message is handed to ConversationUtils.indexMessage right after the update,
                // whether or not the update matched a row.
                ConversationUtils.indexMessage(message, conversation, activeUser);
                if (rowCount > 0) {
                    writeSuccessfull = true;
                } else {
                    long newRowId;
                    newRowId = db.insert("Message", null, values);
                    ConversationUtils.indexMessage(message, conversation, activeUser);
                    if (newRowId > -1) {
                        writeSuccessfull = true;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG + " -> saveMessage()", e);
                writeSuccessfull = false;
            } finally {
                databaseLender.closeDatabase();
            }

            return writeSuccessfull;
        }
    }

    /**
     * Inserts without an update step. The result is true when insert returned a row id rather than
     * -1, and false on a null database or an exception.
     */
    @Override
    public boolean insertMessage(Message message, Conversation conversation, User activeUser) {
        ContentValues values = DatabaseHelper.getMessageContent(message, conversation);
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveMessage()", "whoa, SQLiteDatabase == null!");
            return false;
        }
        long newRowId;
        try {
            newRowId = db.insert("Message", null, values);
            ConversationUtils.indexMessage(message, conversation, activeUser);
        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessage()", e);
            return false;
        } finally {
            databaseLender.closeDatabase();
        }
        return newRowId > -1;
    }

    /**
     * Bulk writer. It builds one INSERT OR REPLACE over all MESSAGE_FIELDS, binds each message
     * with the conversation it belongs to, and executes them all in one transaction. Indexing runs
     * only after the transaction ends, so an exception during the batch rolls back and skips all
     * indexing. Returns true when the statement compiled and the loop completed; a null database
     * or an exception gives false.
     */
    @Override
    public boolean saveMessages(ArrayList<Message> messages, ArrayList<Conversation> conversations, User activeUser) {
        synchronized (this) {
            SQLiteDatabase db = databaseLender.openDatabase();
            if (db == null) {
                databaseLender.closeDatabase();
                Logger.error(TAG + " -> saveMessage()", "whoa, SQLiteDatabase == null!");
                return false;
            }
            try {
                String messageFieldsStatement = "";
                String messageFieldsValuesStatement = "";
                // Builds the column list and a matching run of placeholders. For three fields a, b
                // and c this yields "a, b, c" and "?, ?, ?", so field i binds to placeholder i+1.
                for (int i = 0; i < DatabaseHelper.MESSAGE_FIELDS.length; i++) {
                    if (i == 0) {
                        messageFieldsStatement += DatabaseHelper.MESSAGE_FIELDS[i];
                        messageFieldsValuesStatement += "?";
                    } else {
                        messageFieldsStatement += ", " + DatabaseHelper.MESSAGE_FIELDS[i];
                        messageFieldsValuesStatement += ", ?";
                    }
                }

                // compile statement
                StringBuilder insertStatement = new StringBuilder("INSERT or REPLACE INTO Message");
                // With OR REPLACE, a new row that conflicts with a stored one on a unique
                // constraint replaces it instead of failing the batch.
                insertStatement.append("(" + messageFieldsStatement + ")");
                insertStatement.append(" VALUES ");
                insertStatement.append("(" + messageFieldsValuesStatement + ");");

                SQLiteStatement stmt = db.compileStatement(insertStatement.toString());
                if (stmt != null) {
                    db.beginTransaction();
                    try {
                        for (int i = 0; i < messages.size(); i++) {
                            stmt.clearBindings();
                            Message referencedMessage = messages.get(i);
                            // findConversation returns null when no conversation in the list has
                            // the message's conversation id, and that null is passed to the binder
                            // as is.
                            Conversation conversation = findConversation(
                                    referencedMessage,
                                    conversations);
                            // The binder's return value replaces stmt, so the close in the finally
                            // block acts on whatever statement it returns.
                            stmt = DatabaseHelper.
                                    bindInsertStatement(stmt, referencedMessage, conversation);
                            stmt.execute();
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                        stmt.close();
                    }

                    // After successful save, update the local index
                    for (int i = 0; i < messages.size(); i++) {
                        // The conversation is looked up a second time per message, because the
                        // first lookup happened inside the transaction loop.
                        Message referencedMessage = messages.get(i);
                        Conversation conversation = findConversation(
                                referencedMessage,
                                conversations);
                        ConversationUtils.indexMessage(referencedMessage, conversation, activeUser);
                    }
                    return true;
                }
            } catch (Exception e) {
                Logger.error(TAG + " -> saveMessages()", e);
            } finally {
                databaseLender.closeDatabase();
            }
            return false;
        }
    }

    /**
     * Upserts keyed on persona_id taken from the built content. If DatabaseHelper leaves
     * persona_id null, nothing is written and false comes back. The local named conversationID
     * holds the persona id.
     */
    @Override
    /**
     * Save a given Persona object in the app database.
     *
     * @param personaID
     * @param persona
     * @return boolean
     */
    public boolean savePersona(String personaID, Persona persona) {
        synchronized (this) {
            boolean personaWriteSuccessfull = false;
            ContentValues values = DatabaseHelper.getPersonaContent(personaID, persona);
            SQLiteDatabase db = databaseLender.openDatabase();
            if (db == null) {
                databaseLender.closeDatabase();
                Logger.error(TAG + " -> savePersona()", "whoa, SQLiteDatabase == null!");
                return false;
            }
            try {
                String conversationID = values.getAsString("persona_id");
                if (conversationID != null) {
                    long cursor = 0;
                    cursor += db.update("Personas", values,
                            "persona_id IS ?", new String[] { conversationID
                                    // selectionArgs
                            });

                    if (cursor > 0) {
                        personaWriteSuccessfull = true;
                    } else {
                        long newRowId;
                        newRowId = db.insert("Personas", null, values);
                        if (newRowId > -1) {
                            personaWriteSuccessfull = true;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG + " -> savePersona()", e);
                personaWriteSuccessfull = false;
            } finally {
                databaseLender.closeDatabase();
            }

            return personaWriteSuccessfull;
        }
    }

    /**
     * Counts messages per distinct contact_methods value of their conversation, largest group
     * first. It returns the count of the first group whose JSON list of jids contains this contact
     * method's jid. For example, groups ["a","me"]=7 and ["a"]=3 with jid a return 7. Returns 0
     * when no group matches, the database is missing or parsing fails.
     */
    private int getMessageCount(ContactMethod contactMethod) {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMessageCount()", "whoa, SQLiteDatabase == null!");
            return 0;
        }
        Cursor cursor = null;
        try {
            String selectCountQuery = "SELECT Conversation.contact_methods, count(*) FROM Message INNER "
                    + "JOIN Conversation ON Message.conversation_id = Conversation.conversation_id GROUP BY Conversation.contact_methods" +
                    " ORDER BY count(*) DESC ";
            cursor = db.rawQuery(selectCountQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    String values = cursor.getString(0);
                    int count = cursor.getInt(1);
                    if (!TextUtils.isEmpty(values)) {
                        // Gson needs a TypeToken to parse into a generic ArrayList<String>, since
                        // the element type is erased at run time.
                        Type type = new TypeToken<ArrayList<String>>() {
                        }.getType();
                        ArrayList<String> jids = new Gson().fromJson(values, type);
                        if (jids.contains(JidUtil.getJid(contactMethod))) {
                            return count;
                        }
                    }
                    cursor.moveToNext();
                }
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessage()", e);
        } finally {
            databaseLender.closeDatabase();
            GeneralUtil.closeClosable(cursor);
        }
        return 0;
    }

    /**
     * Scans the list linearly and returns the first conversation whose id equals the message's
     * conversation id, or null when none does. The flag stops the loop after the first match, so a
     * later duplicate id is ignored.
     */
    private Conversation findConversation(Message forReferencedMessage,
                                          ArrayList<Conversation> forReferencedConversations) {
        boolean conversationCheck = true;
        Conversation matchedConversation = null;
        for (int i = 0; conversationCheck && i < forReferencedConversations.size(); i++) {
            Conversation tempConversation = forReferencedConversations.get(i);
            if (tempConversation.getId().equals(forReferencedMessage.getConversationId())) {
                matchedConversation = tempConversation;
                conversationCheck = false;
            }
        }
        return matchedConversation;
    }

    /**
     * Sets the unread count to 0 for each id, using one reused statement inside one transaction;
     * if an execute throws, none of the counts change.
     */
    @Override
    /**
     * Mark the given Conversation objects as read by clearing their unread message count.
     *
     * @param conversation
     */
    public void markConversationsRead(List<Conversation> conversation) {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> markConversationsRead()", "whoa, SQLiteDatabase == null!");
            return;
        }
        try {
            SQLiteStatement stmt = db.compileStatement("UPDATE Conversation SET nr_of_unread_messages = 0 WHERE conversation_id = ?;");
            if (stmt != null) {
                db.beginTransaction();
                try {
                    for (int i = 0; i < conversation.size(); i++) {
                        stmt.clearBindings();
                        stmt.bindString(1, conversation.get(i).getId());
                        stmt.execute();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    stmt.close();
                }

            }
        } catch (Exception e) {
            Logger.error(TAG + " -> markConversationsRead()", e);
        } finally {
            databaseLender.closeDatabase();
        }
    }

    /**
     * Stores the draft with a plain insert and no update step. A null conversation is only logged.
     * getDraftMessage later reads the first matching row and deletes every row for that id.
     */
    @Override
    public void saveDraftMessage(Conversation foForReferencedConversation, String forDraftMessage) {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveDraftMessage()", "whoa, SQLiteDatabase == null!");
            return;
        }
        if (foForReferencedConversation != null) {
            db.insert("Draft", null,
                    DatabaseHelper.getDraftContent(foForReferencedConversation.getId(), forDraftMessage));
        } else {
            Logger.error(TAG + " -> saveDraftMessage()", "referenced conversation == null!");
        }
    }

    /**
     * Reads and consumes the draft: the first stored content for the conversation is returned,
     * then every Draft row for that id is deleted, so a second call returns an empty string. A
     * null conversation or database yields an empty string. On an exception the whole Draft table
     * is reset, which also drops drafts of other conversations.
     */
    @Override
    public String getDraftMessage(Conversation javaForReferencedConversation) {
        if (javaForReferencedConversation == null) {
            return "";
        }
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getDraftMessage()", "whoa, SQLiteDatabase == null!");
            return "";
        }
        String draftMessage = "";
        Cursor cursor = null;
        try {
            String whereClause = "draft_conversation_id = ?";
            String[] selectionArgs = { javaForReferencedConversation.getId() };
            cursor = db.query("Draft", new String[] { "draft_message_content" },
                    whereClause, selectionArgs, null, null, null);

            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    if (cursor.moveToFirst()) {
                        draftMessage = DatabaseHelper.getDraftMessage(cursor);
                        // Deleting right after reading makes each stored draft single-use.
                        db.delete("Draft", "draft_conversation_id = ?",
                                new String[] { javaForReferencedConversation.getId() });
                    }
                }
            }
        } catch (Exception e) {
            GeneralUtil.closeClosable(cursor);
            DatabaseHelper.resetDraftTable(db);
            Logger.error(TAG, e);
        } finally {
            GeneralUtil.closeClosable(cursor);
        }
        return draftMessage;
    }

    /**
     * Maps each look_up_key to a jid from Matched_Jids. When one key has several rows, later rows
     * overwrite earlier ones, so the map keeps one jid per key. The local named jid holds the
     * lookup key, and personaJid holds the jid.
     */
    @Override
    public HashMap<String, String> getAllMatchedPersonaJids() {
        HashMap<String, String> personasJids = new HashMap<String, String>();
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getAllMatchedPersonasJids()", "whoa, SQLiteDatabase == null!");
            return personasJids;
        }
        try {
            Cursor cursor = db.query("Matched_Jids", new String[] { "jid",
                    "look_up_key" }, null, null, null, null, null);
            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            String jid = cursor
                                    .getString(cursor.getColumnIndex("look_up_key"));
                            String personaJid = cursor.getString(cursor
                                    .getColumnIndex("jid"));
                            personasJids.put(jid, personaJid);
                            cursor.moveToNext();
                        }
                    }
                }
            }
            GeneralUtil.closeClosable(cursor);
        } catch (Exception e) {
            Logger.error(TAG + " -> getMAllatchedPersonasJids()", e);
        } finally {
            databaseLender.closeDatabase();
        }
        return personasJids;
    }

    /**
     * Returns every jid stored for one lookup key, possibly several, in cursor order; an unknown
     * key gives an empty list.
     */
    @Override
    public List<String> getMatchedPersonasJids(String forForLookUpKey) {
        List<String> personasJids = new ArrayList<String>();
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMatchedPersonasJids()", "whoa, SQLiteDatabase == null!");
            return personasJids;
        }
        try {
            Cursor cursor = db.query("Matched_Jids", new String[] { "jid" },
                    "look_up_key = ?", new String[] { forForLookUpKey }, null, null,
                    null);
            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            String jid = cursor.getString(cursor.getColumnIndex("jid"));
                            personasJids.add(jid);
                            cursor.moveToNext();
                        }
                    }
                }
            }
            GeneralUtil.closeClosable(cursor);
        } catch (Exception e) {
            Logger.error(TAG + " -> getMatchedPersonasJids()", e);
        } finally {
            databaseLender.closeDatabase();
        }
        return personasJids;
    }

    /**
     * Inserts the key and jid pair only when that exact pair is not stored yet. haveData stays
     * true only when the lookup returns no row, so true here means absent. Returns false for an
     * existing pair, a missing database or an error, and true after the insert call.
     */
    @Override
    public boolean saveMatchedPersonaJid(String forLookUpKey, String toJid) {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveMatchedPersonaJid()", "whoa, SQLiteDatabase == null!");
            return false;
        }
        try {
            Cursor cursor = db.query("Matched_Jids", new String[] { "jid" },
                    "look_up_key = ? AND jid = ?",
                    new String[] { forLookUpKey, toJid }, null, null, null);
            boolean haveData = true;
            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    haveData = false;
                }
            }
            GeneralUtil.closeClosable(cursor);

            if (haveData) {
                ContentValues values = new ContentValues();
                values.put("jid", toJid);
                values.put("look_up_key", forLookUpKey);

                db.insert("Matched_Jids", null, values);

            } else {
                return false;
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> saveMatchedPersonaJid()", e);
            return false;
        } finally {
            databaseLender.closeDatabase();
        }
        return true;
    }

    /**
     * Deletes the exact key and jid pair and returns true only when at least one row went.
     */
    @Override
    public boolean removeMatchedPersonaJid(String forLookUpKey, String toJid) {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeMatchedPersonaJid()", "whoa, SQLiteDatabase == null!");
            return false;
        }
        try {
            int deletedRows = db.delete("Matched_Jids",
                    "jid = ? AND look_up_key = ?",
                    new String[] { toJid, forLookUpKey });
            return deletedRows > 0;
        } catch (Exception e) {
            Logger.error(TAG + " -> removeMatchedPersonaJid()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return false;
    }

    /**
     * The result is true only when a row was deleted; an exception leaves removedCount at 0, which
     * gives false.
     */
    @Override
    /**
     * Remove a given Persona object from the app database.
     *
     * @param personaID
     * @return boolean
     */
    public boolean removePersona(String personaID) {
        boolean rowRemoved = false;
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removePersona()", "whoa, SQLiteDatabase == null!");
            return rowRemoved;
        }
        int removedCount = 0;
        try {
            removedCount = db.delete("Personas",
                    "persona_id = ?", new String[] { personaID
                    // selectionArgs
                    });
        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessage()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        if (removedCount > 0) {
            rowRemoved = true;
        }
        return rowRemoved;
    }

    /**
     * Upserts on group_conversation_id, with the row built by DatabaseHelper from the conversation
     * and filePath. If the built content has no id, nothing is written and false is returned.
     */
    @Override
    /**
     * Save the avatar of a given group Conversation in the app database.
     *
     * @param toReferencedConversation
     * @return boolean
     */
    public boolean saveGroupConversation(Conversation toReferencedConversation, String filePath) {
        synchronized (this) {
            boolean conversationWriteSuccessfull = false;
            ContentValues values = DatabaseHelper
                    .getGroupConversationContent(toReferencedConversation, filePath);
            SQLiteDatabase db = databaseLender.openDatabase();
            if (db == null) {
                databaseLender.closeDatabase();
                Logger.error(TAG + " -> saveGroupConversation()", "whoa, SQLiteDatabase == null!");
                return false;
            }
            try {
                String conversationID = values.getAsString("group_conversation_id");
                if (conversationID != null) {
                    long cursor = 0;
                    cursor += db.update(
                            "GroupConversation",
                            values,
                            "group_conversation_id IS ?",
                            new String[] {
                                    String.valueOf(conversationID)
                                    // selectionArgs
                            });
                    Logger.debug(TAG,
                            "saveGroupConversation(), result: " + cursor);
                    if (cursor > 0) {
                        conversationWriteSuccessfull = true;
                    } else {
                        long newRowId;
                        Logger.debug(TAG,
                                "saveGroupConversation(), db.insert(DatabaseHelper.TABLE_NAME_GROUP_CONVERSATION, null, values) ");
                        newRowId = db
                                .insert(
                                        "GroupConversation",
                                        null,
                                        values);
                        if (newRowId > -1) {
                            conversationWriteSuccessfull = true;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG + " -> saveGroupConversation()", e);
                conversationWriteSuccessfull = false;
            } finally {
                databaseLender.closeDatabase();
            }

            return conversationWriteSuccessfull;
        }
    }

    /**
     * Returns the avatar url stored for the conversation; with several rows the loop keeps the
     * last one read. An empty string comes back when there is no row, the database is missing, or
     * a failure happens before any assignment.
     */
    @Override
    public String getGroupConversationAvatar(Conversation referencedConversation) {
        String avatarUrl = "";
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getGroupConversationAvatar", "whoa, SQLiteDatabase == null!");
            return avatarUrl;
        }
        Cursor cursor = null;
        try {
            String sortOrder = null + " ASC";
            cursor = db.query("GroupConversation",
                    DatabaseHelper.GROUP_CONVERSATION_FIELDS,
                    "group_conversation_id IS ?",
                    new String[] { referencedConversation.getId() }, null, null, sortOrder, null);

            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            avatarUrl = DatabaseHelper.getGroupConversationAvatarUrl(cursor);
                            cursor.moveToNext();
                        }
                    }
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getGroupConversationAvatar", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        Logger.debug(TAG,
                "getGroupConversationAvatar final avatarUrl: " + avatarUrl);
        return avatarUrl;
    }

    /**
     * Binds is_local to the text 0 and fetches all matching rows newest first, but reads only the
     * first row's timestamp.
     */
    @Override
    /**
     * Return the timestamp of the newest non-local message, or 0 if there is none.
     *
     * @return long
     */
    public long getNewestMessageTimeStamp() {
        SQLiteDatabase db = databaseLender.openDatabase();
        long latestTimeStamp = 0;
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMessages()", "whoa, SQLiteDatabase == null!");
            return latestTimeStamp;
        }
        Cursor cursor = null;
        try {
            String selection = "is_local = ?";
            String[] selectionArgs = { Integer.toString(0) };
            String sortOrder = "timestamp DESC";
            cursor = db.query("Message", DatabaseHelper.MESSAGE_FIELDS,
                    selection, selectionArgs, null, null, sortOrder, null);

            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    if (cursor.moveToFirst()) {
                        latestTimeStamp = cursor.getLong(cursor
                                .getColumnIndex("timestamp"));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getMessages()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return latestTimeStamp;
    }

    /**
     * Collects the contact_method column of every Contacts row into a set, so duplicates collapse
     * into one entry. The local's name mentions look-up keys but it holds contact methods.
     */
    @Override
    public Set<String> getContactMethods() {
        Set<String> lookUpKeyStringSet = new HashSet<String>();
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMatchedPersonasJids()", "whoa, SQLiteDatabase == null!");
            return lookUpKeyStringSet;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("Contacts",
                    new String[] { "contact_method" }, null, null, null,
                    null, null);
            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            String contactMethod = DatabaseHelper.getContactMethod(cursor);
                            lookUpKeyStringSet.add(contactMethod);
                            cursor.moveToNext();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getMatchedPersonasJids()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return lookUpKeyStringSet;
    }

    /**
     * Returns the lookup key of the first Contacts row whose contact_method equals the jid. An
     * empty string comes back when the database is missing or no row matches; null comes back only
     * when the query itself throws.
     */
    @Override
    public String getContactLookUpKey(String forJid) {
        String lookUpKeyString = null;
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getMatchedPersonasJids()", "whoa, SQLiteDatabase == null!");
            return "";
        }
        Cursor cursor = null;
        try {
            cursor = db.query("Contacts",
                    new String[] { "contact_lookupkey" },
                    "contact_method = ?",
                    new String[] { forJid }, null, null, null);
            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    if (cursor.moveToFirst()) {
                        lookUpKeyString = DatabaseHelper.getLookUpKey(cursor);
                    }
                } else {
                    lookUpKeyString = "";
                }
            } else {
                lookUpKeyString = "";
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getMatchedPersonasJids()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return lookUpKeyString;
    }

    /**
     * Inserts one Contacts row per map entry in the map's iteration order, with no transaction and
     * no update step, so each insert commits on its own.
     */
    @Override
    /**
     * Save the given contact matches in the app database.
     *
     * @param contacts
     */
    public void saveContactsMatching(LinkedHashMap<String, String> contacts) {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> updateConversationsUnreadMessageCount()",
                    "whoa, SQLiteDatabase == null!");
            return;
        }
        Iterator<Map.Entry<String, String>> iterator = contacts.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            ContentValues values = DatabaseHelper.getContactContent(entry.getKey(), entry.getValue());
            db.insert("Contacts", null, values);

        }
        databaseLender.closeDatabase();
    }

    /**
     * Ranks the other party of one-to-one conversations by message count. The grouped join gives a
     * count per contact_methods list, largest first. This user's address is removed from each
     * list, and only lists left with exactly one jid are considered. Messages recorded for that
     * jid in DeleteFrequentContacts are subtracted, and the jid is kept only when more than one
     * message remains. At most the first 10 are returned.
     */
    @Override
    public List<String> getFrequentContactedJids(ContactMethod thisContactMethod) {
        List<String> contactedContactMethod = new ArrayList<String>();
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getFrequentContactedJids()", "whoa, SQLiteDatabase == null!");
            return contactedContactMethod;
        }
        Cursor cursor = null;
        try {
            int i = 0;

            // message counts already consumed by deleted frequent contacts are subtracted
            // from the total message count of each contact method
            HashMap<String, Integer> contactMethodDeletedContactMethod = getDeletedFrequentContacts();
            String selectCountQuery = "SELECT Conversation.contact_methods, count(*) FROM Message INNER "
                    + "JOIN Conversation ON Message.conversation_id = Conversation.conversation_id GROUP BY Conversation.contact_methods" +
                    " ORDER BY count(*) DESC ";
            cursor = db.rawQuery(selectCountQuery, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {


                    String values = cursor.getString(0);
                    int count = cursor.getInt(1);
                    String contactMethod = "";


                    if (!TextUtils.isEmpty(values)) {

                        Type type = new TypeToken<ArrayList<String>>() {
                        }.getType();
                        ArrayList<String> jids = new Gson().fromJson(values, type);
                        // Removing the user's own address turns a two-party list like ["a","me"]
                        // into ["a"]; lists with three or more parties still hold two or more
                        // entries and are skipped.
                        jids.remove(thisContactMethod.getAddress());
                        Logger.debug(TAG, "jids list size " + jids.size());
                        if (jids.size() == 1) {
                            int deletedCount = 0;
                            if (contactMethodDeletedContactMethod.containsKey(jids.get(0))) {
                                deletedCount = contactMethodDeletedContactMethod.get(jids.get(0));
                                Logger.debug(TAG, "We have an already deleted contactMethod " + jids.get(0) + " " + deletedCount);
                            }
                            // Worked case: a count of 5 with 3 deleted leaves 2, which passes;
                            // with 4 deleted it leaves 1, and the jid is dropped. A contact
                            // therefore needs at least two messages beyond those counted when it
                            // was hidden.
                            if (count - deletedCount > 1) {
                                contactMethod = jids.get(0);
                                Logger.debug(TAG, "values " + contactMethod + " count " + cursor.getInt(1));
                                // add(i++, ...) appends, because i always equals the list size
                                // here, so the query's descending count order is kept.
                                contactedContactMethod.add(i++, contactMethod);
                            }
                        }
                    }
                    cursor.moveToNext();

                }
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessage()", e);
        } finally {
            databaseLender.closeDatabase();
            GeneralUtil.closeClosable(cursor);
        }
        Logger.debug(TAG, "");
        if (contactedContactMethod.size() > 0) {
            // subList returns a view of the first 10 entries backed by the full list, not a copy.
            if (contactedContactMethod.size() > 10) {
                return contactedContactMethod.subList(0, 10);
            } else {
                return contactedContactMethod;
            }
        }

        return contactedContactMethod;
    }

    /**
     * Loads every call log newest first by callTimeStamp, skipping rows that DatabaseHelper maps
     * to null. An empty list means a missing database, and null means no rows.
     */
    @Override
    public ArrayList<CallLog> getCallHistory(ContactsService contactsService) {
        ArrayList<CallLog> callLogs = new ArrayList<CallLog>();
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getCallHistory()", "whoa, SQLiteDatabase == null!");
            return callLogs;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("calllogs",
                    DatabaseHelper.CALL_LOG_FIELDS,
                    null, null,
                    null, null,
                    "callTimeStamp DESC");
            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            CallLog call = DatabaseHelper.getCallLog(cursor, contactsService);
                            if (call != null) {
                                callLogs.add(call);
                            }
                            cursor.moveToNext();
                        }
                    }

                } else {
                    callLogs = null;
                }
            } else {
                callLogs = null;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getCallHistory()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return callLogs;
    }

    /**
     * Same as getCallHistory but restricted to one conversationId, with the same null and
     * empty-list rules.
     */
    @Override
    public ArrayList<CallLog> getCallHistoryByConversationId(ContactsService contactsService, String conversationId) {
        ArrayList<CallLog> callLogs = new ArrayList<CallLog>();
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getCallHistory()", "whoa, SQLiteDatabase == null!");
            return callLogs;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("calllogs",
                    DatabaseHelper.CALL_LOG_FIELDS,
                    "conversationId = ?", new String[] { conversationId },
                    null, null,
                    "callTimeStamp DESC");
            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            CallLog call = DatabaseHelper.getCallLog(cursor, contactsService);
                            if (call != null) {
                                callLogs.add(call);
                            }
                            cursor.moveToNext();
                        }
                    }

                } else {
                    callLogs = null;
                }
            } else {
                callLogs = null;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getCallHistory()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return callLogs;
    }

    /**
     * Reads every call log sorted newest first but uses only the first row's callTimeStamp; 0
     * means no logs, no database or a failure.
     */
    @Override
    public long getNewestCallLogTimeStamp() {
        SQLiteDatabase db = databaseLender.openDatabase();
        long latestTimeStamp = 0;
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getNewestCallLogTimeStamp()", "whoa, SQLiteDatabase == null!");
            return latestTimeStamp;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("calllogs", DatabaseHelper.CALL_LOG_FIELDS,
                    null, null, null, null, "callTimeStamp DESC", null);

            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    if (cursor.moveToFirst()) {
                        latestTimeStamp = cursor.getLong(cursor
                                .getColumnIndex("callTimeStamp"));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getNewestCallLogTimeStamp()", e);
        } finally {
            databaseLender.closeDatabase();
            GeneralUtil.closeClosable(cursor);
        }
        return latestTimeStamp;
    }

    /**
     * Sets callIsRead to 1 for each call id, using one reused statement inside a single
     * transaction. Either all listed calls are marked or, if an execute throws, none are.
     */
    @Override
    public void markCallLogAsRead(List<CallLog> calls) {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> markCallLogAsRead()", "whoa, SQLiteDatabase == null!");
            return;
        }

        try {

            SQLiteStatement stmt = db.compileStatement("UPDATE calllogs SET callIsRead = 1 WHERE callid = ?;");
            if (stmt != null) {
                db.beginTransaction();
                try {
                    for (int i = 0; i < calls.size(); i++) {
                        stmt.clearBindings();
                        stmt.bindString(1, calls.get(i).getCallId());
                        stmt.execute();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    stmt.close();
                }

            }
        } catch (Exception e) {
            Logger.error(TAG + " -> markCallLogAsRead()", e);
        } finally {
            databaseLender.closeDatabase();
        }
    }

    /**
     * Upserts keyed on callid: the update runs first and the insert only when no row matched.
     * Saving the same call twice leaves one row holding the latest values.
     */
    @Override
    public boolean saveCallLog(CallLog call) {
        ContentValues values = DatabaseHelper.getCallLogContent(call);
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveCallLog()", "whoa, SQLiteDatabase == null!");
            return false;
        }
        boolean isInserted = false;
        try {

                long cursor = 0;
                cursor += db.update(
                        "calllogs",
                        values,
                        "callid IS ?",
                        new String[] {
                                String.valueOf(call.getCallId())
                                // selectionArgs
                        });
                if (cursor > 0) {
                    isInserted = true;
                } else {
                    long newRowId;
                    newRowId = db
                            .insert("calllogs",
                                    null,
                                    values);
                    if (newRowId > -1) {
                        isInserted = true;
                    }
                }

        } catch (Exception e) {
            Logger.error(TAG + " -> saveCallLog()", e);
            isInserted = false;
        } finally {
            databaseLender.closeDatabase();
        }
        return isInserted;
    }

    /**
     * Deletes by callid and returns the number of rows removed; 0 for an unknown id, a missing
     * database or an exception.
     */
    @Override
    public int removeCallLog(CallLog call) {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeCallLog", "whoa, SQLiteDatabase == null!");
            return 0;
        }
        int deletedRow = 0;
        try {
            deletedRow = db.delete("calllogs", "callid = ?", new String[] {
                    call.getCallId()
            });
        } catch (Exception e) {
            Logger.error(TAG + " -> saveMessage()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return deletedRow;
    }

    /**
     * Counts messages from this address with the given message_type, leaving out NPCONVO content.
     * An empty cursor reports isAfterLast, so no matches returns -1 rather than 0, the same value
     * as a missing database or a failure. The result is therefore either a positive count or -1.
     */
    @Override
    public int userSentMessageCount(ContactMethod contactMethod, int messageType) {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> hasUserSentMessage()", "whoa, SQLiteDatabase == null!");
            return -1;
        }

        Cursor messageCursor = null;
        try {
            String whereClause = "author_jid IS ? AND message_type = ? AND content_type IS NOT ?";
            messageCursor = db.query("Message", DatabaseHelper.MESSAGE_FIELDS, whereClause,
                    // selectionArgs
                    new String[] { contactMethod.getAddress(), String.valueOf(messageType), String.valueOf(DatabaseHelper.ContentType.NPCONVO.ordinal()) },
                    null, null, null, null);
            if (messageCursor != null) {
                if (!messageCursor.isAfterLast()) {
                    Logger.debug(TAG, "hasUserSentMessage() size " + messageCursor.getCount());
                    return messageCursor.getCount();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> hasUserSentMessage()", e);
        } finally {
            GeneralUtil.closeClosable(messageCursor);
            databaseLender.closeDatabase();
        }
        return -1;
    }

    /**
     * True when at least one Conversation row has a type equal to 2; the limit of 1 keeps the
     * cursor to a single row.
     */
    @Override
    public boolean isGroupConversationPresent() {
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> isGroupConversationPresent()", "whoa, SQLiteDatabase == null!");
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("Conversation",
                    DatabaseHelper.CONVERSATION_FIELDS,
                    "type = ? ",
                    new String[] { String.valueOf(2) }, null, null,
                    null, " 1");

            if (cursor != null) {
                return cursor.getCount() != 0;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getMessages()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return false;
    }

    /**
     * Loads every game session into a map keyed by session id; sessions that share an id keep the
     * last row read. Returns an empty map when there are none or the database is missing.
     */
    @Override
    public Map<String, GameSession> getAllGameSession() {
        synchronized (this) {
            Map<String, GameSession> allGameSession = new HashMap<String, GameSession>();
            SQLiteDatabase db = databaseLender.openDatabase();
            if (db == null) {
                databaseLender.closeDatabase();
                Logger.error(TAG + " -> getAllGameSession()", "whoa, SQLiteDatabase == null!");
                return allGameSession;
            }
            Cursor cursor = null;
            try {
                cursor = db.query(
                        "GameSession", // Which table to query
                        DatabaseHelper.GAME_SESSION_FIELDS, // Which columns to return
                        null, // Which columns to filter by
                        // selectionArgs
                        null, null, null, // The sort order
                        null);
                if (cursor != null) {
                    if (!cursor.isAfterLast()) {
                        Logger.debug(TAG, "getAllGameSession size " + cursor.getCount());
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                GameSession gameSession = DatabaseHelper.getGameSession(cursor);
                                allGameSession.put(gameSession.getSessionId(), gameSession);
                                cursor.moveToNext();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG + " -> getAllGameSession()", e);
            } finally {
                GeneralUtil.closeClosable(cursor);
                databaseLender.closeDatabase();
            }
            return allGameSession;
        }
    }

    /**
     * Upserts keyed on sessionId in the usual update-then-insert order, under this instance's
     * lock.
     */
    @Override
    public boolean saveGameSession(GameSession gameSession) {
        synchronized (this) {
            boolean gameSessionSuccessfull = false;
            ContentValues values = DatabaseHelper.getGameSessionContent(gameSession);
            SQLiteDatabase db = databaseLender.openDatabase();
            if (db == null) {
                databaseLender.closeDatabase();
                Logger.error(TAG + " -> saveGameSession()", "whoa, SQLiteDatabase == null!");
                return false;
            }
            try {
                long cursor = 0;
                cursor += db.update("GameSession", values,
                        "sessionId IS ?", new String[] { String.valueOf(gameSession.getSessionId())
                        // selectionArgs
                        });

                if (cursor > 0) {
                    gameSessionSuccessfull = true;
                } else {
                    long newRowId;
                    newRowId = db.insert("GameSession", null, values);
                    if (newRowId > -1) {
                        gameSessionSuccessfull = true;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG + " -> saveGameSession()", e);
                gameSessionSuccessfull = false;
            } finally {
                databaseLender.closeDatabase();
            }

            return gameSessionSuccessfull;
        }
    }

    /**
     * Builds a map from each address in DeleteFrequentContacts to the message count stored when
     * that contact was hidden; getFrequentContactedJids subtracts these counts. An empty table or
     * a failure gives an empty map.
     */
    private HashMap<String, Integer> getDeletedFrequentContacts() {
        HashMap<String, Integer> contactMethodMessageFrequency = new HashMap<>();
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getDeletedFrequentContacts()", "whoa, SQLiteDatabase == null!");
            return contactMethodMessageFrequency;
        }
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "DeleteFrequentContacts",
                    null, null,
                    null, null,
                    null, null);
            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            String contactMethod = DatabaseHelper.getDeletedContactMethod(cursor);
                            int deletedCount = DatabaseHelper.getDeletedCount(cursor);
                            contactMethodMessageFrequency.put(contactMethod, deletedCount);
                            cursor.moveToNext();
                        }
                    }

                } else {
                    return contactMethodMessageFrequency;
                }
            } else {
                return contactMethodMessageFrequency;
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getDeletedFrequentContacts()", e);


        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }

        Logger.debug(TAG, "getDeletedFrequentContacts " + contactMethodMessageFrequency);
        return contactMethodMessageFrequency;
    }

    /**
     * Records the contact's current message count from getMessageCount, which runs before this
     * method borrows the database, and upserts it by address. For example, a contact hidden at 5
     * messages that later reaches 7 leaves 2 after subtraction and shows up again in
     * getFrequentContactedJids.
     */
    @Override
    public boolean saveDeletedFrequentContact(ContactMethod contactMethod) {
        int messageCount = getMessageCount(contactMethod);
        ContentValues values = DatabaseHelper.getDeletedContactMethodContent(JidUtil.getJid(contactMethod), messageCount);
        boolean contactMethodDeleted = false;
        int cursor = 0;
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveDeletedFrequentContact()", "whoa, SQLiteDatabase == null!");
            return false;
        }
        try {

            cursor += db.update("DeleteFrequentContacts", values,
                    "address IS ?", new String[] { String.valueOf(contactMethod.getAddress())
                    // selectionArgs
                    });

            if (cursor > 0) {
                contactMethodDeleted = true;
                Logger.debug(TAG, "saveDeletedFrequentContact DB update success ");
            } else {
                long newRowId;
                newRowId = db.insert("DeleteFrequentContacts", null, values);
                if (newRowId > -1) {
                    contactMethodDeleted = true;
                    Logger.debug(TAG, "saveDeletedFrequentContact DB insert success ");
                }
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> saveDeletedFrequentContact()", e);
        } finally {
            databaseLender.closeDatabase();
        }
        return contactMethodDeleted;
    }

    /**
     * Deletes the hidden-contact row for this jid, so getFrequentContactedJids again counts the
     * contact's full message total.
     */
    @Override
    public boolean removeMostContactedContactMethodFromDeleted(ContactMethod contactMethod) {
        boolean contactMethodRemoved = false;
        long cursor = 0;
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeMostContactedContactMethodFromDeleted()", "whoa, SQLiteDatabase == null!");
            return false;
        }
        try {
            cursor += db.delete("DeleteFrequentContacts",
                    "address = ?", new String[] {
                            JidUtil.getJid(contactMethod)
                    });
            Logger.debug(TAG, "");
            if (cursor > -1) {
                contactMethodRemoved = true;
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> removeMostContactedContactMethodFromDeleted()", e);
            contactMethodRemoved = false;
        } finally {
            databaseLender.closeDatabase();
        }
        return contactMethodRemoved;
    }

    /**
     * Inserts one analytics event row built from the string and logs any insertion error. The
     * close in finally runs only while the database reports itself open.
     */
    @Override
    public void saveEvent(String event){
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveEvent()", "whoa, SQLiteDatabase == null!");
            return;
        }

        try
        {
            db.insert(
                    "events",
                    null,
                    DatabaseHelper.getEventContent(event));
        }
        catch(IllegalStateException e)
        {
            Logger.error(TAG,e);
        }
        catch(Exception e)
        {
            Logger.error(TAG,e);
        }
        finally
        {
            if ( db != null && db.isOpen()){
                databaseLender.closeDatabase();
            }
        }
    }

    /**
     * Returns every stored event in cursor order; an empty table or a missing database gives an
     * empty list.
     */
    @Override
    public List<AnalyticsEventDB> getEventsFromDatabase(){
        List<AnalyticsEventDB> eventsList = new ArrayList<AnalyticsEventDB>();
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getEventsFromDatabase()", "whoa, SQLiteDatabase == null!");
            return eventsList;
        }
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "events", // Which table to query
                    DatabaseHelper.EVENTS_FIELDS, // Which columns to return
                    null, // Which columns to filter by
                    // selectionArgs
                    null, null, null, // The sort order
                    null);
            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            eventsList.add(DatabaseHelper.getEvent(cursor));
                            cursor.moveToNext();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> getEventsFromDatabase()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return eventsList;
    }

    /**
     * Counts the favorites rows with DatabaseUtils.queryNumEntries, which runs a count over the
     * whole table; -1 signals a missing database.
     */
    @Override
    public long getCountFavorites(){
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveEvent()", "whoa, SQLiteDatabase == null!");
            return -1;
        }
        return DatabaseUtils.queryNumEntries(db, "favorites");
    }

    /**
     * Counts the event rows the same way. -1 means a missing database or a failed count, as
     * distinct from 0 for an empty table.
     */
    @Override
    public long getCountEventsSaved(){
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveEvent()", "whoa, SQLiteDatabase == null!");
            return -1;
        }
        try{
            return DatabaseUtils.queryNumEntries(db, "events");
        }catch (Exception exception){
            Logger.error(TAG, exception);
        }

        return -1;

    }

    /**
     * Deletes by event_id and returns true only when a row was removed; an id with no row gives
     * false.
     */
    @Override
    public boolean removeEvent(int id){
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeEvent()", "whoa, SQLiteDatabase == null!");
            return false;
        }
        int result = 0;
        try {
            //remove event
            result = db.delete("events","event_id = ?",new String[] { String.valueOf(id)});

            Logger.debug(TAG,"removeEvent() result "+result);
        } catch (Exception e) {
            Logger.error(TAG+" -> removeEvent()", e);
        } finally {
            databaseLender.closeDatabase();
        }
        if (result == 0){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Deletes every events row. The result only reports that a database was available: a delete
     * that throws is logged, and the method still returns true.
     */
    @Override
    public boolean removeEvents() {
        if (databaseLender != null) {
            SQLiteDatabase db = databaseLender.openDatabase();
            if (db != null) {
                try {
                    db.delete("events", null, null);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                return true;
            }
            Logger.debug(TAG, "removeEvents() -- SQLiteDatabase is null");
            databaseLender.closeDatabase();
            return false;
        }
        Logger.debug(TAG, "removeEvents() -- databaseLender is null");
        return false;
    }

    /**
     * Calls removeEvent per id, and each call borrows the database on its own. result holds only
     * the last id's outcome: for ids [1, 2] where 1 is deleted and 2 is not, false comes back. An
     * empty list returns false.
     */
    @Override
    public boolean removeEvents(List<Integer> idsList){
        boolean result = false;
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeEvents()", "whoa, SQLiteDatabase == null!");
            return false;
        }
        for(Integer id : idsList){
            result = removeEvent(id);
        }
        return result;
    }

    /**
     * Save Favorite contact
     * @param favorite
     */
    @Override
    public void saveFavoriteContact(Favorite favorite){
        // No update step runs; each call inserts a new favorites row built by DatabaseHelper from
        // the Favorite.
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveFavoriteContact()", "whoa, SQLiteDatabase == null!");
            return;
        }
        db.insert("favorites", null, DatabaseHelper.getFavoriteContent(favorite));
        databaseLender.closeDatabase();
    }

    /**
     * Remove Favorite Contact
     */
    @Override
    public int removeFavoriteContact(Favorite favorite) {
        // Deletes the favorite only when the lookup key, address, owner and contact-method type
        // ordinal all match. Returns the row count, which is 0 if any field differs.
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> removeFavoriteContact()", "whoa, SQLiteDatabase == null!");
            return 0;
        }
        int rows = 0;
        try {
            String lookupKey = favorite.getLookUpKey();
            String number = favorite.getContactAddress();
            String owner = favorite.getOwner();
            int contactMethodType = favorite.getContactMethodType().ordinal();
            rows = db.delete("favorites", "look_up_key = ? AND address = ? AND owner = ? AND type = ?", new String[]{lookupKey,number,owner,String.valueOf(contactMethodType)});

        }catch (Exception e) {
            Logger.error(TAG + " -> removeFavoriteContact()", e);
        } finally {
            databaseLender.closeDatabase();
        }
        return rows;
    }

    /**
     * Get List of favorites contact.
     * @return the stored favorites
     */
    @Override
    public List<Favorite> getFavorites() {
        // Builds a Favorite from each row in cursor order. moveToFirst guards the empty case, so
        // an empty table gives an empty list.
        List<Favorite> favoritesList = new ArrayList<>();
        SQLiteDatabase db = databaseLender.openDatabase();
        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getFavorites()", "whoa, SQLiteDatabase == null!");
            return favoritesList;
        }
        Cursor favoritesCursor = null;
        try {
            favoritesCursor = db.query("favorites",
                    DatabaseHelper.FAVORITES_FIELDS,
                    null, null,
                    null, null,
                    null);

            if (favoritesCursor !=null && favoritesCursor.moveToFirst()){
                while (!favoritesCursor.isAfterLast()) {
                    Favorite favorite = DatabaseHelper.getFavorite(favoritesCursor);
                    favoritesList.add(favorite);
                    favoritesCursor.moveToNext();
                }
            }

        }catch (Exception e) {
            Logger.error(TAG + " -> getFavorites()", e);
        } finally {
            GeneralUtil.closeClosable(favoritesCursor);
            databaseLender.closeDatabase();
        }
        return favoritesList;
    }

    /**
     * Deletes one id at a time and sums the rows removed; for example, ids [x, y, z] with only x
     * and z stored give 2. An exception stops the loop and returns the sum so far, and an empty
     * list gives 0.
     */
    @Override
    public int deleteFavoriteImojis(final List<String> imojiIds) {

        SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> deleteFavoriteImojis()", "whoa, SQLiteDatabase == null!");
            return 0;
        }
        int result = 0;
        try {
            for (String imojiId : imojiIds) {
                String whereClause = "imojiId = ?";
                String[] selectionArgs = { imojiId };

                int noOfRowsAffected = db.delete("FavoriteImoji", whereClause, selectionArgs);
                result += noOfRowsAffected;
            }

        } catch (Exception e) {
            Logger.error(TAG + " -> deleteFavoriteImojis()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return result;
    }

    /**
     * Uses CONFLICT_REPLACE, so a new row that clashes with a stored one on a unique constraint
     * replaces it rather than failing. Returns true when a row id came back.
     */
    @Override
    public boolean saveFavoriteImoji(final String imojiId, final String imoji){

        SQLiteDatabase db = databaseLender.openDatabase();
        ContentValues values = DatabaseHelper.getFavoriteImojiContentValues(imojiId, imoji);

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> findGameMessageBySessionId()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        long newRowId = -1;
        try {
            newRowId = db.insertWithOnConflict("FavoriteImoji", null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);

        } catch (Exception e) {
            Logger.error(TAG + " -> saveConversation()", e);
        } finally {
            databaseLender.closeDatabase();
        }

        return (newRowId > -1);
    }

    /**
     * Maps each imojiId to its imoji string. A missing database returns null rather than an empty
     * map, while an empty table returns an empty map.
     */
    @Override
    public HashMap<String, String> getFavoriteImojis(){
        SQLiteDatabase db = databaseLender.openDatabase();

        HashMap<String, String> imojis = new HashMap<>();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getFavoriteImojis()", "whoa, SQLiteDatabase == null!");
            return null;
        }
        Cursor cursor = null;
        try {

            cursor = db.query("FavoriteImoji", DatabaseHelper.FAVORITE_IMOJI_FIELDS, null, null, null, null, null, null);

            if(cursor != null){
                if(!cursor.isAfterLast()){
                    Logger.debug(TAG, "getFavoriteImojis size "+cursor.getCount());
                    Logger.debug(TAG, "getFavoriteImojis column size "+cursor.getColumnCount());

                    if(cursor.moveToFirst()){
                        while (!cursor.isAfterLast()){
                            imojis.put(cursor.getString(cursor.getColumnIndex("imojiId")), cursor.getString(cursor.getColumnIndex("imoji")));
                            cursor.moveToNext();
                        }
                    }
                }
            }

        }catch (Exception e) {
            Logger.error(TAG + " -> getFavoriteImojis()", e);
        } finally {
            GeneralUtil.closeClosable(cursor);
            databaseLender.closeDatabase();
        }
        return imojis;
    }

    /**
     * Checks containsGif first, so the same JSON string is stored only once; containsGif borrows
     * the database again for the check.
     */
    @Override
    public void saveFavoriteGif(final String gifImageJson) {
        SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> saveFavoriteGif()", "whoa, SQLiteDatabase == null!");
            return;
        }

        if (containsGif(gifImageJson)) {
            return;
        }
        db.insert("FavoriteGif", null, DatabaseHelper.getFavoriteGifContent(gifImageJson));
    }

    /**
     * Matches the stored JSON as exact text, so equal gifs serialized with a different field order
     * or spacing count as different. Every branch closes the cursor before returning.
     */
    @Override
    public boolean containsGif(final String gifImageJson) {

        SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getFavoriteGifs()", "whoa, SQLiteDatabase == null!");
            return false;
        }

        String whereClause = "favorite_gif = ?";
        String[] selectionArgs = { gifImageJson };

        Cursor cursor = db.query("FavoriteGif", null,
                whereClause, selectionArgs, null, null, null, null);
        if(cursor != null){
            if(!cursor.isAfterLast()){
                if(cursor.moveToFirst()){
                    GeneralUtil.closeClosable(cursor);
                    return true;
                }else{
                    GeneralUtil.closeClosable(cursor);
                    return false;
                }
            }else{
                GeneralUtil.closeClosable(cursor);
                return false;
            }
        }else{
            GeneralUtil.closeClosable(cursor);
            return false;
        }
    }

    /**
     * Parses each stored JSON string back into a GifImage with a new Gson instance, in cursor
     * order; no filter or sort is applied.
     */
    @Override
    public List<GifImage> getFavoriteGifs() {
        List<GifImage> gifImageList = new ArrayList<>();
        SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getFavoriteGifs()", "whoa, SQLiteDatabase == null!");
            return gifImageList;
        }

        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        Cursor cursor = db.query("FavoriteGif", null,
                selection, selectionArgs, null, null, sortOrder);
        if(cursor != null){
            if(!cursor.isAfterLast()){
                if(cursor.moveToFirst()){
                    while(!cursor.isAfterLast()){
                        String jsonGif = DatabaseHelper.getFavoriteGif(cursor);
                        GifImage gifImage = new Gson().fromJson(jsonGif, GifImage.class);
                        gifImageList.add(gifImage);
                        cursor.moveToNext();
                    }
                }
            }
        }
        GeneralUtil.closeClosable(cursor);
        return gifImageList;
    }

    /**
     * Deletes by exact JSON text, so the string must match what saveFavoriteGif stored character
     * for character.
     */
    @Override
    public void removeFavoriteGif(final String gifJsonString) {
        SQLiteDatabase db = databaseLender.openDatabase();

        if (db == null) {
            databaseLender.closeDatabase();
            Logger.error(TAG + " -> getFavoriteGifs()", "whoa, SQLiteDatabase == null!");
            return;
        }

        db.delete("FavoriteGif", "favorite_gif = ?", new String[]{gifJsonString});
    }
}
