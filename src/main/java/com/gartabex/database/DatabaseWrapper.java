/*
 * Declares the local persistence contract for conversations, messages, drafts, call logs,
 * favorites, personas and their matched jids, game sessions, queued analytics events, favorite
 * gifs, and a LifeLine status and form store. As an interface, it holds no state of its own. It
 * extends Destroyable, so implementations share the teardown contract of other services. Several
 * reads take a ContactsService alongside the stored keys. Writes report their outcome as a boolean
 * or an int, or return nothing.
 */
package com.gartabex.database;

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
import com.gartabex.network.responses.Status;
import com.gartabex.network.responses.GifImage;
import com.gartabex.npi.Destroyable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DatabaseWrapper extends Destroyable {

    /**
     * Counts the events queued through saveEvent, which getEventsFromDatabase and the removeEvents
     * methods later read and delete.
     */
    long getCountEventsSaved();

    long getCountFavorites();

    boolean containsGif(String gifUrl);

    List<Persona> getPersonas(ContactsService contactsService);

    boolean savePersona(String personaId, Persona persona);

    boolean removePersona(String personaId);

    boolean isNpConversation(String conversationId);

    /**
     * The LinkedHashMap parameter type keeps the caller's insertion order of the matched pairs.
     */
    void saveContactsMatching(LinkedHashMap<String, String> contactsMatching);

    List<LifeLineDataEntry> getAllLifeLineData();

    /**
     * LifeLine status records (insert, latest, has-data) are kept apart from LifeLine form
     * records, which are handled by insertDataFromLifeLine, getLastLifeLineFormData,
     * clearLifeLineForm and hasDataFromLifeLineForm.
     */
    boolean insertLifeLineStatusData(Status status);

    Status getLatestLifeLineStatus();

    boolean hasDataFromLifeLineStatus();

    boolean hasDataFromLifeLineForm();

    LifeLineDataEntry getLastLifeLineFormData();

    void clearLifeLineForm();

    boolean insertDataFromLifeLine(LifeLineDataEntry lifeLineDataEntry);

    boolean saveGameSession(GameSession gameSession);

    Map<String, GameSession> getAllGameSession();

    String findGameMessageBySessionId(String sessionId);

    /**
     * A HashMap holds at most one value per key, while getMatchedPersonasJids returns a list of
     * matches for a single persona.
     */
    HashMap<String, String> getAllMatchedPersonaJids();

    List<String> getMatchedPersonasJids(String personaJid);

    boolean removeMatchedPersonaJid(String personaJid, String matchedJid);

    boolean saveMatchedPersonaJid(String personaJid, String matchedJid);

    /**
     * One-to-one conversations are saved against the current persona, while group conversations
     * are saved with a groupData string instead.
     */
    boolean saveConversation(Conversation conversation, Persona currentPersona);

    boolean saveGroupConversation(Conversation conversation, String groupData);

    boolean updateConversationTimestamp(Conversation conversation);

    int removeConversation(Conversation conversation);

    /**
     *
     * @return ArrayList<Conversation>
     */
    ArrayList<Conversation> getConversations(Persona currentPersona, ContactsService contactsService);


    int incrementConversationUnreadMessageCount(Conversation conversation);

    void updateConversationsUnreadMessageCount(List<Conversation> conversations);


    void updateConversationTopic(Conversation conversation);

    void updateGroupConversationAvatar(Conversation conversation, String thumbnailUrl);

    String getGroupConversationAvatar(Conversation conversation);

    int removeGroupConversationAvatar(Conversation conversation);

    long getNewestMessageTimeStamp();

    long getNewestCallLogTimeStamp();

    /**
     * @return boolean true if the save was successful or false if not
     */
    boolean saveMessage(Message message, Conversation conversation, User user);

    /**
     * Takes messages and conversations as two separate lists under one user and reports a single
     * boolean for the whole batch.
     */
    boolean saveMessages(ArrayList<Message> messages, ArrayList<Conversation> conversations, User user);

    boolean insertMessage(Message message, Conversation conversation, User user);


    Message getMessage(String messageId, ContactsService contactsService);

    void deleteMessage(String messageId);

    ArrayList<Message> getMessagesWithStatus(User user, ContactsService contactsService, int status);

    /**
     * reverseOrder only flips the order in which the conversation's messages are returned.
     */
    ArrayList<Message> getMessages(String conversationId, User user, ContactsService contactsService, boolean reverseOrder);

    void markConversationsRead(List<Conversation> conversations);
    /**
     *
     * @param conversation
     * @return List<Message> - NpConversation unread messages
     */
    List<Message> getUnreadNpConvoMessages(Conversation conversation, User user, ContactsService contactsService);

    String getDraftMessage(Conversation conversation);

    void saveDraftMessage(Conversation conversation, String message);


    /**
     * @return boolean Returns true if the Group Conversation Exists
     */
    boolean isGroupConversationPresent();

    /**
     * Works together with saveDeletedFrequentContact and
     * removeMostContactedContactMethodFromDeleted, which add a contact method to the discarded set
     * and take it out again.
     */
    List<String> getFrequentContactedJids(ContactMethod contactMethod);

    boolean saveDeletedFrequentContact(ContactMethod contactMethod);

    /**
     * This will remove a contact from the discarded most contacted when re-added
     * to the most-contacted list.
     * @param contactMethod
     * @return boolean True if a contact got removed from discarded contacts
     */
    boolean removeMostContactedContactMethodFromDeleted(ContactMethod contactMethod);

    List<Favorite> getFavorites();

    void saveFavoriteContact(Favorite contact);

    int removeFavoriteContact(Favorite contact);

    HashMap<String, String> getFavoriteImojis();

    /**
     * Favorite imojis are stored as JSON strings keyed by their emoItone string, and
     * deleteFavoriteImojis removes them by that same key.
     */
    boolean saveFavoriteImoji(String emoItone, String favoriteJson);

    int deleteFavoriteImojis(List<String> emoitoneStringList);

    /** Clears all call logs from the Database. */
    void clearCallLogs();

    /**
     * Saves the call log to the local database.
     * @return True if data got saved.
     */
    boolean saveCallLog(CallLog callLog);

    /**
     * @return ArrayList<CallLog>
     */
    ArrayList<CallLog> getCallHistory(ContactsService contactsService);

    ArrayList<CallLog> getCallHistoryByConversationId(ContactsService contactsService, String conversationId);

    int removeCallLog(CallLog callLog);

    String getContactLookUpKey(String key);

    LifeLineDataEntry getLifeLineSerializedData(int id);

    void saveEvent(String eventJsonData);

    /**
     *
     * @return True on success, False on an error.
     */
    boolean removeEvents();

    /**
     * Event ids are ints, the same ids that removeEvent takes one at a time; the no-argument
     * overload has no id filter.
     */
    boolean removeEvents(List<Integer> ids);

    boolean removeEvent(int id);

    /**
     *
     * @return List of All saved events. Must be properly mapped to get the event json data from db.
     */
    List<AnalyticsEventDB> getEventsFromDatabase();

    void clearMessages();

    void markCallLogAsRead(List<CallLog> unreadItems);

    /**
     * nDays sets the look-back window for counting the messages sent to this contact method.
     */
    int userSentMessageCount(ContactMethod contactMethod, int nDays);

    /**
     * The Set return type carries no duplicate entries.
     */
    Set<String> getContactMethods();
    
    /**
     * Favorite gifs are keyed by URL, and containsGif checks the same key.
     */
    void saveFavoriteGif(String gifUrl);
    
    List<GifImage> getFavoriteGifs();

    void removeFavoriteGif(String gifUrl);
}
