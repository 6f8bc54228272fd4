/*
 * Work is split between the calling thread, which touches the three in-memory maps under this
 * object's monitor, and the executor, which does the database, network and wrapper work. The
 * wrapper's callbacks (arrivals, receipts, failures) re-enter through the same executor. The
 * messages map is the shared live view: send puts a message there before saving it, receipts and
 * read marks change those same instances, and an arrival with a known id is ignored. Send, receive
 * and push arrivals resolve their conversation through conversationOf or cached, keyed by the
 * sorted member-JID id. Logging out clears the conversation and message caches; destroy only
 * detaches listeners.
 */
package com.gartabex.messaging.impl;

import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.configuration.TptnService;
import com.gartabex.contacts.ContactsService;
import com.gartabex.data.CallLog;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.impl.ConversationImpl;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.data.impl.PendingMultiMediaMessage;
import com.gartabex.data.impl.XmppContactMethod;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.groupmms.GroupMMSWrapper;
import com.gartabex.messaging.GroupChange;
import com.gartabex.messaging.MessageListener;
import com.gartabex.messaging.MessageService;
import com.gartabex.messaging.MessageServicePushNotificationListener;
import com.gartabex.messaging.MessageWrapper;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.network.NetworkMonitor;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.ConversationHistory;
import com.gartabex.network.responses.ConversationsResponse;
import com.gartabex.network.responses.JsonResponse;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.notification.NotificationListener;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.user.BlockingService;
import com.gartabex.user.UserService;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * The logged-in persona's conversations and messages over the MessageWrapper (XMPP), kept in the
 * DatabaseWrapper. Sends and resends text and group messages; stores what arrives with the unread
 * count of its conversation and hands it to the NotificationListeners; follows sent, delivered and
 * read receipts; marks messages failed when they can't go out and shows the delivery-failure
 * notification; uploads the media of multimedia messages before they go (their URL, MIME and asset
 * type go in the extra data); keeps drafts and read marks; fetches history pages from the backend.
 * Messages to and from blocked JIDs are dropped. Connects the wrapper after login, in the
 * foreground and when the network comes back. Database and network work runs on the executor.
 */
public class MessageServiceImpl implements MessageService, GartaBexAPI.StateChangeListener,
        GartaBexAPI.NetworkConnectionListener, MessageWrapper.MessageWrapperListener, AuthenticationListener {

    private static final String TAG = "MessageServiceImpl";

    /** Outgoing message the wrapper could not send. */
    public static final int STATUS_FAILED = -1;
    /** Outgoing message handed to the wrapper, not yet confirmed. */
    public static final int STATUS_SENDING = 0;
    /** Outgoing message the server took. */
    public static final int STATUS_SENT = 1;
    /** Outgoing message the other side received. */
    public static final int STATUS_DELIVERED = 2;
    /** Outgoing message the other side read. */
    public static final int STATUS_READ_BY_PEER = 3;
    /** Incoming message not read yet (the wrapper's status for what arrives). */
    public static final int STATUS_RECEIVED_UNREAD = 4;
    /** Incoming message the user has read. */
    public static final int STATUS_RECEIVED_READ = 5;

    private final StorageWrapper storage;
    private final DatabaseWrapper database;
    private final NetworkService networkService;
    private final UserService userService;
    private final ContactsService contactsService;
    private final TptnService tptnService;
    private final MessageWrapper messageWrapper;
    private final ExecutorService executor;
    private final UIHandler uiHandler;
    private final ImageLoaderService imageLoaderService;
    private final UrlHelper urlHelper;
    private final NotificationHandlerWrapper notificationHandler;
    private final NetworkMonitor networkMonitor;
    private final NPAnalyticsManager analyticsManager;
    private final GroupMMSWrapper groupMMSWrapper;
    private final BlockingService blockingService;

    /**
     * Copy-on-write lists let receive iterate notificationListeners on the executor while other
     * threads add or remove listeners without locking.
     */
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();
    private final List<NotificationListener> notificationListeners = new CopyOnWriteArrayList<>();
    private final List<MessageServicePushNotificationListener> pushListeners = new CopyOnWriteArrayList<>();
    /** The persona's conversations by id. */
    private final Map<String, ConversationImpl> conversations = new LinkedHashMap<>();
    /** Media of messages not sent yet that still wait for their upload, by message id. */
    private final Map<String, PendingMultiMediaMessage> uploads = new HashMap<>();
    /** Messages sent or received in this run and those of loaded conversations, by id. */
    private final Map<String, Message> messages = new HashMap<>();

    /**
     * Volatile because the UI sets it while receive reads it on the executor; receive compares
     * ids, not instances.
     */
    private volatile Conversation openConversation;
    /**
     * While true, networkDisconnected leaves messages with the sending status as they are.
     */
    private volatile boolean avoidMarkingSendingMessage;
    /**
     * Set by setAddressAndPort; until then getXmppServerDomain and getXmppPort fall back to
     * UrlHelper's values.
     */
    private String serverAddress;
    private int serverPort;

    public MessageServiceImpl(StorageWrapper storage, DatabaseWrapper database, NetworkService networkService,
                              UserService userService, ContactsService contactsService, TptnService tptnService,
                              MessageWrapper messageWrapper, ExecutorService executor, UIHandler uiHandler,
                              ImageLoaderService imageLoaderService, UrlHelper urlHelper,
                              NotificationHandlerWrapper notificationHandler, NetworkMonitor networkMonitor,
                              NPAnalyticsManager analyticsManager, GroupMMSWrapper groupMMSWrapper,
                              BlockingService blockingService) {
        this.storage = storage;
        this.database = database;
        this.networkService = networkService;
        this.userService = userService;
        this.contactsService = contactsService;
        this.tptnService = tptnService;
        this.messageWrapper = messageWrapper;
        this.executor = executor;
        this.uiHandler = uiHandler;
        this.imageLoaderService = imageLoaderService;
        this.urlHelper = urlHelper;
        this.notificationHandler = notificationHandler;
        this.networkMonitor = networkMonitor;
        this.analyticsManager = analyticsManager;
        this.groupMMSWrapper = groupMMSWrapper;
        this.blockingService = blockingService;
        // From here on the wrapper's callbacks and login events reach this object. Until a user is
        // logged in, persona() is null, so connect does nothing and receive drops whatever
        // arrives.
        messageWrapper.addListener(this);
        userService.registerAuthenticationListener(this);
    }

    // ------------------------------------------------------------------ session

    private User user() {
        // Null when nobody is logged in; persona() and ownJid() pass that null on.
        return userService.getLoggedInUser();
    }

    private Persona persona() {
        User user = user();
        return user == null ? null : user.getCurrentPersona();
    }

    private String ownJid() {
        Persona persona = persona();
        return persona == null ? null : JidUtil.getJid(persona.getJidContactMethod());
    }

    /** Logs the wrapper in as the current persona, with its service ticket as the password. */
    private void connect() {
        // Runs on the executor because refreshTicketSync is a blocking network call.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Persona persona = persona();
                // Login, foreground, network return and a new address all call connect, so this
                // check keeps an already connected wrapper from being connected again.
                if (persona == null || messageWrapper.isConnected()) {
                    return;
                }
                // The ticket is looked up under the persona's own JID and fetched from the backend
                // only when storage has none.
                String ticket = storage.getTicket(ownJid());
                if (ticket == null) {
                    ticket = networkService.refreshTicketSync();
                }
                messageWrapper.connect(persona, ticket);
            }
        });
    }

    @Override
    public void onLoginSuccess(User user, boolean isRegistrationEvent, boolean isRetry) {
        // Loading the conversation cache is queued as its own task, separate from the task that
        // connect queues.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadConversations();
            }
        });
        connect();
    }

    @Override
    public void onLoggedOut(User user, int errorSubCode) {
        messageWrapper.disconnect();
        // Both caches are emptied so the next login reloads them from the database; pending
        // uploads and listeners are left in place.
        synchronized (this) {
            conversations.clear();
            messages.clear();
        }
        // With no open conversation, messages arriving later count as unread again.
        openConversation = null;
    }

    @Override
    public void onRegistrationSuccess() {
    }

    @Override
    public void onRegistrationFailed(int errorCode, int errorSubCode) {
    }

    @Override
    public void onLoginFailed(int errorCode, int errorSubCode) {
    }

    @Override
    public void changedToForeground() {
        // Tells the wrapper first, then queues connect, which does nothing if the wrapper is
        // already connected.
        messageWrapper.isForeground(true);
        connect();
    }

    @Override
    public void changedToBackground() {
        messageWrapper.isForeground(false);
    }

    @Override
    public void changedToForegroundFromDelayed() {
        // Handled exactly like an immediate switch to the foreground.
        changedToForeground();
    }

    @Override
    public void changedToBackgroundWithDelay() {
    }

    @Override
    public void networkConnected() {
        // The wrapper learns the network state before connect is queued.
        messageWrapper.setNetworkConnected(true);
        connect();
    }

    /** What was still being sent can't go out now. */
    @Override
    public void networkDisconnected() {
        messageWrapper.setNetworkConnected(false);
        if (avoidMarkingSendingMessage) {
            return;
        }
        final List<Message> pending = new ArrayList<>();
        // Only the in-memory map is scanned: with cached statuses 0, 1 and 4, only the status-0
        // message fails. Sending rows held only in the database are not touched. The collection
        // happens under the lock, while fail runs later on the executor because it does database
        // work.
        synchronized (this) {
            for (Message message : messages.values()) {
                if (message.getMessageStatus() == STATUS_SENDING) {
                    pending.add(message);
                }
            }
        }
        if (!pending.isEmpty()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    fail(pending);
                }
            });
        }
    }

    @Override
    public void setAddressAndPort(String serverAddress, int serverPort) {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        // The wrapper gets the new address before connect is queued.
        messageWrapper.setAddressAndPort(serverAddress, serverPort);
        connect();
    }

    @Override
    public int getXmppPort() {
        // A port of 0 or below counts as unset.
        return serverPort > 0 ? serverPort : urlHelper.getXmppPort();
    }

    @Override
    public String getXmppServerDomain() {
        return serverAddress != null ? serverAddress : urlHelper.getXmppServerDomain();
    }

    @Override
    public void disconnect() {
        messageWrapper.disconnect();
    }

    @Override
    public boolean isConnected() {
        return messageWrapper.isConnected();
    }

    @Override
    public void resetReconnectTimer() {
        messageWrapper.resetReconnectTimer(ownJid());
    }

    /**
     * Listeners are detached, but the caches and the executor are left as they are.
     */
    @Override
    public void destroy() {
        messageWrapper.removeListener(this);
        userService.unRegisterAuthenticationListener(this);
        listeners.clear();
        notificationListeners.clear();
        pushListeners.clear();
    }

    // ------------------------------------------------------------------ conversations

    private ContactMethod contactMethod(String jid) {
        // The user's own JID maps to the persona's contact method, so the user's own messages
        // carry the persona instead of an address-book entry.
        if (jid != null && jid.equals(ownJid())) {
            return persona().getJidContactMethod();
        }
        // contactsService may be null. When no contact method comes back, a bare JID contact
        // method with no contact and no persona is used, so the result is never null.
        ContactMethod contactMethod = contactsService == null ? null
                : contactsService.getAndAddContactMethod(null, jid, ContactMethod.ContactMethodType.JID, null, null);
        return contactMethod != null ? contactMethod
                : new XmppContactMethod(jid, ContactMethod.ContactMethodType.JID, null, null);
    }

    /** Fills the cache from the database with the persona's conversations. */
    private synchronized List<Conversation> loadConversations() {
        // The database read runs while the monitor is held, so every other synchronized use of the
        // caches waits until it finishes.
        Persona persona = persona();
        if (persona == null) {
            return new ArrayList<>();
        }
        List<Conversation> stored = database.getConversations(persona, contactsService);
        if (stored != null) {
            for (Conversation conversation : stored) {
                // Entries already in the cache win over database rows, so in-memory changes such
                // as topic, members or unread counts survive a reload. Rows that are not
                // ConversationImpl are skipped.
                if (conversation instanceof ConversationImpl && !conversations.containsKey(conversation.getId())) {
                    conversations.put(conversation.getId(), (ConversationImpl) conversation);
                }
            }
        }
        List<Conversation> list = new ArrayList<Conversation>(conversations.values());
        // Newest activity comes first: timestamps 100, 300 and 200 sort as 300, 200, 100.
        // Collections.sort is stable, so equal timestamps keep the map's insertion order.
        Collections.sort(list, (a, b) -> Long.compare(b.getLastActivityTimestamp(), a.getLastActivityTimestamp()));
        return list;
    }

    /**
     * A cache miss triggers a full database load and then a second lookup. An unknown id stays
     * null, and each later miss reloads again.
     */
    private synchronized ConversationImpl cached(String id) {
        if (id == null) {
            return null;
        }
        if (!conversations.containsKey(id)) {
            loadConversations();
        }
        return conversations.get(id);
    }

    /**
     * The conversation of these members: the one stored, else a new one (type by member count),
     * kept in the cache until its first message stores it. A group's members include the user.
     */
    private synchronized ConversationImpl conversationOf(List<ContactMethod> members) {
        // The copy leaves the caller's list untouched and lets the user be appended.
        List<ContactMethod> all = new ArrayList<>(members);
        // Whether this is a group is judged from the caller's count before the user is added: two
        // others make a group, while one other gives a one-to-one conversation without the user in
        // it.
        boolean group = members.size() > 1;
        // contains compares contact method objects, so the JID loop below decides when the user is
        // already present under a different instance. Others [a, b] with own JID j give members
        // [a, b, j] and id "a,b,j".
        if (group && persona() != null && !all.contains(persona().getJidContactMethod())) {
            boolean present = false;
            for (ContactMethod member : all) {
                present |= JidUtil.getJid(member).equals(ownJid());
            }
            if (!present) {
                all.add(persona().getJidContactMethod());
            }
        }
        String id = ConversationImpl.sortAndGenerateConversationId(all);
        ConversationImpl conversation = cached(id);
        if (conversation == null) {
            conversation = new ConversationImpl();
            conversation.setId(id);
            conversation.setType(group ? Conversation.TYPE_MULTICONVERSATION : Conversation.TYPE_NON_MULTICONVERSATION);
            conversation.setContactMethods(all);
            // A new conversation is only cached here; it reaches the database when send, receive
            // or saveNpconvoMessage calls saveConversation.
            conversations.put(id, conversation);
        }
        return conversation;
    }

    @Override
    public Conversation getConversation(ContactMethod contactMethod) {
        return conversationOf(Collections.singletonList(contactMethod));
    }

    @Override
    public Conversation getConversation(List<ContactMethod> contactMethodList) {
        return conversationOf(contactMethodList);
    }

    /** Null when a conversation with this contact method exists already, else a new one (not kept). */
    @Override
    public Conversation getConversationForMissedCall(ContactMethod contactMethod) {
        if (doesConversationExist(contactMethod)) {
            return null;
        }
        ConversationImpl conversation = new ConversationImpl();
        conversation.setId(ConversationImpl.sortAndGenerateConversationId(Collections.singletonList(contactMethod)));
        conversation.setType(Conversation.TYPE_NON_MULTICONVERSATION);
        // Wrapped in an ArrayList because singletonList can't be modified.
        conversation.setContactMethods(new ArrayList<>(Collections.singletonList(contactMethod)));
        return conversation;
    }

    @Override
    public boolean doesConversationExist(ContactMethod contactMethod) {
        // The id of one contact method is just its JID, so this matches a one-to-one conversation
        // only.
        return cached(ConversationImpl.sortAndGenerateConversationId(Collections.singletonList(contactMethod))) != null;
    }

    @Override
    public Conversation findConversationById(String conversation) {
        return cached(conversation);
    }

    @Override
    public List<Conversation> getConversationsList(Persona profile) {
        // Loads synchronously on the caller's thread.
        return loadConversations();
    }

    @Override
    public void refreshConversations() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadConversations();
            }
        });
    }

    @Override
    public void getConversationList() {
        refreshConversations();
    }

    @Override
    public void refreshConversation(Conversation conversation) {
        loadConversationFromDatabase(conversation);
    }

    @Override
    public void refreshMessagesWithConversationId(String conversationId, Object data) {
        // Only conversations that are cached or stored get reloaded.
        Conversation conversation = cached(conversationId);
        if (conversation != null) {
            loadConversationFromDatabase(conversation);
        }
    }

    @Override
    public void openConversation(Conversation conversation) {
        openConversation = conversation;
    }

    @Override
    public void closeConversation(Conversation conversation) {
        // The ids must match, so closing an older screen doesn't clear a conversation opened after
        // it.
        if (openConversation != null && conversation != null && openConversation.getId().equals(conversation.getId())) {
            openConversation = null;
        }
    }

    @Override
    public Conversation getOpenConversation() {
        return openConversation;
    }

    @Override
    public void removeConversations(final List<Conversation> removed) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (Conversation conversation : removed) {
                    // The row is removed before the cache entry; the conversation's messages stay
                    // in the messages map. A later message for the same members recreates the
                    // conversation through conversationOf.
                    database.removeConversation(conversation);
                    synchronized (MessageServiceImpl.this) {
                        conversations.remove(conversation.getId());
                    }
                }
            }
        });
    }

    @Override
    public void leaveConversation(Conversation conversation) {
        closeConversation(conversation);
        removeConversations(Collections.singletonList(conversation));
    }

    @Override
    public void setTopic(final Conversation conversation, String topic) {
        ConversationImpl cached = cached(conversation.getId());
        if (cached == null) {
            return;
        }
        // The topic changes in memory at once, and the database follows on the executor.
        cached.setTopic(topic);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                database.updateConversationTopic(cached);
            }
        });
    }

    @Override
    public void addMembers(Conversation conversation, List<Persona> members) {
        changeMembers(conversation, members, true);
    }

    @Override
    public void removeMembers(Conversation conversation, List<Persona> members) {
        changeMembers(conversation, members, false);
    }

    @Override
    public void addMember(Conversation conversation, Persona member) {
        changeMembers(conversation, Collections.singletonList(member), true);
    }

    @Override
    public void removeMember(Conversation conversation, Persona member) {
        changeMembers(conversation, Collections.singletonList(member), false);
    }

    /** A group keeps its id; its member list changes and the group is asked for again. */
    private void changeMembers(Conversation conversation, List<Persona> members, boolean add) {
        final ConversationImpl cached = cached(conversation.getId());
        if (cached == null) {
            return;
        }
        List<ContactMethod> contactMethods = new ArrayList<>(cached.getContactMethods());
        for (Persona member : members) {
            String jid = JidUtil.getJid(member.getJidContactMethod());
            // Iterating over a copy allows removal inside the loop. With [a, b, j]: removing b
            // gives [a, j]; adding c gives [a, j, c]; adding a again replaces the old entry, so no
            // duplicate appears.
            for (ContactMethod existing : new ArrayList<>(contactMethods)) {
                if (JidUtil.getJid(existing).equals(jid)) {
                    contactMethods.remove(existing);
                }
            }
            if (add) {
                contactMethods.add(member.getJidContactMethod());
            }
        }
        // The id is left unchanged, so it no longer equals the id that conversationOf would
        // compute for the new member list.
        cached.setContactMethods(contactMethods);
        // After any member change the conversation counts as a group, even if only one member is
        // left.
        cached.setType(Conversation.TYPE_MULTICONVERSATION);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                database.saveConversation(cached, persona());
                // The wrapper is asked for the group only after the new member list is saved.
                messageWrapper.getGroupConversation(cached, persona().getJidContactMethod());
            }
        });
    }

    @Override
    public void updateGroupConversationAvatarUrl(final Conversation conversation, final String avatarUrl) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Inserts the first avatar and updates the row after that.
                if (database.getGroupConversationAvatar(conversation) == null) {
                    database.saveGroupConversation(conversation, avatarUrl);
                } else {
                    database.updateGroupConversationAvatar(conversation, avatarUrl);
                }
            }
        });
    }

    @Override
    public boolean isNpconvo(Conversation conversation) {
        // Queries the database on the caller's thread.
        return conversation != null && database.isNpConversation(conversation.getId());
    }

    @Override
    public boolean hasCurrentPersonaMessages() {
        Persona persona = persona();
        // The stored flag is checked first; only when it is false are conversations loaded from
        // the database.
        return persona != null && (storage.hasMessages(persona) || !loadConversations().isEmpty());
    }

    // ------------------------------------------------------------------ messages in the cache

    @Override
    public Message getMessageById(String messageId) {
        synchronized (this) {
            // The cache is checked under the lock. The database fallback runs outside it, and its
            // result is not cached.
            if (messages.containsKey(messageId)) {
                return messages.get(messageId);
            }
        }
        return database.getMessage(messageId, contactsService);
    }

    @Override
    public void loadConversationFromDatabase(Conversation conversation) {
        List<Message> stored = database.getMessages(conversation.getId(), user(), contactsService, false);
        if (stored != null) {
            synchronized (this) {
                for (Message message : stored) {
                    // A cached message, which may have a newer status, is not replaced by its
                    // stored row.
                    if (!messages.containsKey(message.getId())) {
                        messages.put(message.getId(), message);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void unloadConversationFromDatabase(Conversation conversation) {
        for (Message message : new ArrayList<>(messages.values())) {
            // Messages still sending stay cached, so networkDisconnected can still find them and
            // mark them failed.
            if (conversation.getId().equals(message.getConversationId()) && message.getMessageStatus() != STATUS_SENDING) {
                messages.remove(message.getId());
            }
        }
    }

    /** Opens the conversation, loads its stored messages and fetches its newest history page. */
    @Override
    public void getMessagesByConversationId(final Conversation conversation) {
        // The conversation is marked open on the caller's thread before loading starts, so
        // messages arriving meanwhile are stored as read.
        openConversation(conversation);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadConversationFromDatabase(conversation);
                fetchHistory(conversation, 0);
            }
        });
    }

    /**
     * Stores the messages of one history page that the database does not hold yet: the user's own
     * as sent, the others' as read.
     */
    private void fetchHistory(Conversation conversation, int page) {
        User user = user();
        if (user == null) {
            return;
        }
        ConversationsResponse response = networkService.send(new GartabexRequest(
                urlHelper.getConversationPaginatedUrlByConversationId(user.getUserId(), ownJid(), conversation.getId(), page),
                UrlHelper.HTTP_GET, null), new ConversationsResponse());
        // When the request fails, the body has the wrong type, or the body has no data, the fetch
        // is only logged: nothing is stored and the query flag is not saved.
        if (!urlHelper.isSuccessful(response) || !(response.getResponseBody() instanceof ConversationHistory)
                || ((ConversationHistory) response.getResponseBody()).getData() == null) {
            Logger.debug(TAG, "no history for " + conversation.getId() + ": " + response.getResponseCode());
            return;
        }
        ArrayList<Message> fetched = new ArrayList<>();
        for (JsonObject item : ((ConversationHistory) response.getResponseBody()).getData().getMessages()) {
            String id = item.get("id").getAsString();
            // Ids already in the cache or the database are skipped; each check can mean a database
            // lookup.
            if (getMessageById(id) != null) {
                continue;
            }
            Message message = new Message();
            message.setId(id);
            message.setConversationId(conversation.getId());
            message.setAuthor(contactMethod(item.get("from").getAsString()));
            message.setContent(new Message.Content(item.get("body").getAsString()));
            message.setTimestamp(item.get("timestamp").getAsLong());
            // The user's own messages come back as sent and the others' as already read, so
            // history never raises an unread count.
            message.setMessageStatus(item.get("from").getAsString().equals(ownJid()) ? STATUS_SENT : STATUS_RECEIVED_READ);
            fetched.add(message);
        }
        if (!fetched.isEmpty()) {
            // The whole page is saved in one batch before the cache is updated.
            database.saveMessages(fetched, new ArrayList<>(Collections.singletonList(conversation)), user);
            synchronized (this) {
                for (Message message : fetched) {
                    messages.put(message.getId(), message);
                }
            }
        }
        // Set even when the page added nothing new.
        storage.saveNetworkQueryForMessagesMade(persona(), true);
    }

    @Override
    public void deleteMessageFromConversation(Conversation conversation, final Message message) {
        synchronized (this) {
            // Removed from the cache at once; the database row goes later on the executor.
            messages.remove(message.getId());
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                database.deleteMessage(message.getId());
            }
        });
    }

    // ------------------------------------------------------------------ sending

    @Override
    public void sendMessage(Conversation conversation, String message) {
        send(conversation, newMessage(conversation, message), null, false);
    }

    @Override
    public void sendGroupMessage(Conversation conversation, String message) {
        send(conversation, newMessage(conversation, message), null, true);
    }

    /**
     * Without media the text goes as it is; else each medium goes as its own message once it is
     * uploaded, the first with the text.
     */
    @Override
    public void sendMessage(Conversation conversation, List<PendingMultiMediaMessage> mediaList, String message,
                            HashMap<String, String> extraMessageData) {
        sendMedia(conversation, mediaList, message, extraMessageData, false);
    }

    @Override
    public void sendGroupMessage(Conversation conversation, List<PendingMultiMediaMessage> mediaList, String message,
                                 HashMap<String, String> messageExtraData) {
        sendMedia(conversation, mediaList, message, messageExtraData, true);
    }

    private void sendMedia(Conversation conversation, List<PendingMultiMediaMessage> mediaList, String text,
                           HashMap<String, String> extra, boolean group) {
        if (mediaList == null || mediaList.isEmpty()) {
            // With no media this is an ordinary text message, and the extras go through unchanged.
            send(conversation, newMessage(conversation, text), extra, group);
            return;
        }
        for (PendingMultiMediaMessage media : mediaList) {
            MultiMediaMessage message = new MultiMediaMessage();
            // Each medium gets its own id, and uploads is keyed by that id so that send finds the
            // medium when its task runs.
            message.setId(UUID.randomUUID().toString());
            message.setConversationId(conversation.getId());
            message.setAuthor(persona() == null ? null : persona().getJidContactMethod());
            // The first item, matched by identity, carries the text. "hi" with three images gives
            // "hi", "", "". Null text gives "" on every item.
            message.setContent(new Message.Content(media == mediaList.get(0) && text != null ? text : ""));
            message.setMimeType(media.getMimeType());
            // The enum is stored in its string form.
            message.setAssetType(String.valueOf(media.getAssetType()));
            synchronized (this) {
                uploads.put(message.getId(), media);
            }
            send(conversation, message, extra, group);
        }
    }

    /** Uploads a pending medium of the message through the image loader; false when that fails. */
    private boolean upload(Conversation conversation, MultiMediaMessage message, PendingMultiMediaMessage media) {
        // The recipient passed to the upload is the first member's JID, or "" when the
        // conversation has no members.
        String to = conversation.getContactMethods().isEmpty() ? "" : JidUtil.getJid(conversation.getContactMethods().get(0));
        // A MIME type starting with "audio", such as "audio/mp4", goes to uploadAudio; anything
        // else, including null, goes to uploadImage.
        ImageUpload uploaded = media.getMimeType() != null && media.getMimeType().startsWith("audio")
                ? imageLoaderService.uploadAudio(media.getLocalPath(), media.getAssetType(), conversation.getId(),
                        message.getId(), false, ownJid(), to, media.getMimeType(), null)
                : imageLoaderService.uploadImage(media.getLocalPath(), media.getAssetType(), conversation.getId(),
                        message.getId(), false, ownJid(), to, media.getMimeType(), null);
        // On failure the medium stays in uploads, so resending the same message finds it and tries
        // the upload again.
        if (uploaded == null || uploaded.getMediaUrl() == null) {
            return false;
        }
        message.setMediaUrl(uploaded.getMediaUrl());
        synchronized (this) {
            // Dropped from uploads only after a media URL came back.
            uploads.remove(message.getId());
        }
        return true;
    }

    /** The extra data a message goes with: for an uploaded medium, also its URL, MIME and asset type. */
    private static HashMap<String, String> mediaData(Message message, HashMap<String, String> extra) {
        // Plain messages and media that are not yet uploaded keep the caller's map, which may be
        // null.
        if (!(message instanceof MultiMediaMessage) || ((MultiMediaMessage) message).getMediaUrl() == null) {
            return extra;
        }
        // The caller's map is copied, never changed. {k: v} becomes {k: v, mediaUrl, mimeType,
        // assetType}, and extras with those same keys are overwritten.
        HashMap<String, String> data = extra == null ? new HashMap<String, String>() : new HashMap<>(extra);
        data.put("mediaUrl", ((MultiMediaMessage) message).getMediaUrl());
        if (((MultiMediaMessage) message).getMimeType() != null) {
            data.put("mimeType", ((MultiMediaMessage) message).getMimeType());
        }
        if (((MultiMediaMessage) message).getAssetType() != null) {
            data.put("assetType", ((MultiMediaMessage) message).getAssetType());
        }
        return data;
    }

    @Override
    public void resendMessage(Conversation conversation, Message message) {
        // A resend keeps the message id; send gives it a new timestamp and the sending status.
        send(conversation, message, null, false);
    }

    @Override
    public void resendGroupMessage(Conversation conversation, Message message) {
        send(conversation, message, null, true);
    }

    private Message newMessage(Conversation conversation, String text) {
        Message message = new Message();
        // The random id is what receipts, uploads and the caches match on.
        message.setId(UUID.randomUUID().toString());
        message.setConversationId(conversation.getId());
        message.setAuthor(persona() == null ? null : persona().getJidContactMethod());
        message.setContent(new Message.Content(text));
        return message;
    }

    /**
     * Stores the conversation and the message as sending, then hands it to the wrapper. A
     * one-to-one message to a blocked JID is dropped; with no connection the message fails.
     */
    private void send(final Conversation given, final Message message, final HashMap<String, String> extra,
                      final boolean group) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Prefers the cached instance so the stored row and the in-memory conversation
                // stay the same object; otherwise the members are resolved again.
                ConversationImpl conversation = cached(given.getId());
                if (conversation == null) {
                    conversation = conversationOf(given.getContactMethods());
                }
                // The block check applies only to a non-group conversation with exactly one
                // member; group sends are not checked.
                if (!group && conversation.getContactMethods().size() == 1
                        && blockingService.isBlocked(JidUtil.getJid(conversation.getContactMethods().get(0)))) {
                    Logger.debug(TAG, "not sent to a blocked contact: " + conversation.getId());
                    return;
                }
                // The timestamp is taken when the task runs on the executor.
                long now = System.currentTimeMillis();
                message.setTimestamp(now);
                message.setMessageStatus(STATUS_SENDING);
                conversation.setLastActivityTimestamp(now);
                // Cached before the database writes, so networkDisconnected and receipts can find
                // the message from this point on.
                synchronized (MessageServiceImpl.this) {
                    messages.put(message.getId(), message);
                }
                // The conversation row is saved before the message that belongs to it.
                database.saveConversation(conversation, persona());
                database.saveMessage(message, conversation, user());
                storage.saveHasMessages(persona(), true);
                PendingMultiMediaMessage media;
                synchronized (MessageServiceImpl.this) {
                    media = uploads.get(message.getId());
                }
                // With no connection the message fails before any upload is tried. When connected,
                // the upload runs here synchronously and its failure also fails the message. The
                // cast holds because uploads is filled only for MultiMediaMessage in sendMedia.
                if (!messageWrapper.isConnected() || (media != null && !upload(conversation, (MultiMediaMessage) message, media))) {
                    fail(Collections.singletonList(message));
                } else if (group) {
                    messageWrapper.sendGroupMessage(conversation, message, persona().getJidContactMethod(), mediaData(message, extra));
                } else {
                    messageWrapper.sendMessage(conversation, message, mediaData(message, extra));
                }
            }
        });
    }

    /**
     * The messages are stored as failed and the delivery-failure notification shows every message
     * of the persona still failed.
     */
    private void fail(List<Message> failed) {
        for (Message message : failed) {
            // The same instance that is in the cache is marked, so the cache and the database
            // agree; cached may return null for an unknown conversation.
            message.setMessageStatus(STATUS_FAILED);
            database.saveMessage(message, cached(message.getConversationId()), user());
        }
        String own = ownJid();
        List<Message> stillFailed = new ArrayList<>();
        // The notification is rebuilt from every stored failed message written by the user, not
        // just the ones failed now.
        List<Message> stored = database.getMessagesWithStatus(user(), contactsService, STATUS_FAILED);
        if (stored != null) {
            for (Message message : stored) {
                if (own != null && own.equals(JidUtil.getJid(message.getAuthor()))) {
                    stillFailed.add(message);
                }
            }
        }
        notificationHandler.createDeliveryFailureNotification(stillFailed);
    }

    @Override
    public void typingOccurred(final Conversation conversation, final boolean currentlyTyping) {
        // The typing state goes to the wrapper on the executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                messageWrapper.typingChanged(conversation, currentlyTyping);
            }
        });
    }

    @Override
    public void setAvoidMarkingSendingMessage(boolean avoidMarkingSendingMessage) {
        this.avoidMarkingSendingMessage = avoidMarkingSendingMessage;
    }

    // ------------------------------------------------------------------ receipts

    /** Moves an outgoing message forward (never back) to the status of a receipt. */
    private void receipt(final String messageId, final int status) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Message message = getMessageById(messageId);
                // Incoming messages (status 4 or more) are ignored, and statuses never move back:
                // a late sent receipt (1) for a delivered (2) message changes nothing. A failed
                // (-1) message moves to whatever status the receipt gives.
                if (message == null || message.getMessageStatus() >= STATUS_RECEIVED_UNREAD
                        || (message.getMessageStatus() >= status && message.getMessageStatus() != STATUS_FAILED)) {
                    return;
                }
                message.setMessageStatus(status);
                // getMessageById may return a database copy, in which case only the stored row
                // changes.
                database.saveMessage(message, cached(message.getConversationId()), user());
                // Counted only on a move to sent; a message that goes straight to delivered is not
                // counted.
                if (status == STATUS_SENT) {
                    storage.increaseSuccessfulMessage();
                }
            }
        });
    }

    @Override
    public void sentReceiptReceived(String messageId) {
        receipt(messageId, STATUS_SENT);
    }

    @Override
    public void receivedReceiptReceived(String messageId) {
        receipt(messageId, STATUS_DELIVERED);
    }

    @Override
    public void readReceiptReceived(String messageId) {
        receipt(messageId, STATUS_READ_BY_PEER);
    }

    // ------------------------------------------------------------------ receiving

    @Override
    public void messageReceived(final Message message) {
        // Arrivals are handled on the executor, off the wrapper's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                receive(message);
            }
        });
    }

    /**
     * A group message's thread is the group's id (its members' JIDs joined with ","); any other
     * message belongs to the one-to-one conversation with its author.
     */
    private ConversationImpl conversationFor(Message message) {
        String thread = message.getConversationId();
        // "a@x,b@x,j@x" gives three members, which conversationOf treats as a group; j is the
        // user, so it is not added again. A thread that is null or has no comma maps to the
        // author's one-to-one conversation.
        if (thread != null && thread.contains(",")) {
            List<ContactMethod> members = new ArrayList<>();
            for (String jid : thread.split(",")) {
                members.add(contactMethod(jid));
            }
            return conversationOf(members);
        }
        return conversationOf(Collections.singletonList(message.getAuthor()));
    }

    /**
     * Stores an arrived message (once) under its conversation, counting it unread unless that
     * conversation is open, and hands both to the NotificationListeners.
     */
    private void receive(Message message) {
        Persona persona = persona();
        String author = JidUtil.getJid(message.getAuthor());
        // A group message from a blocked member is dropped as well.
        if (persona == null || author == null || blockingService.isBlocked(author)) {
            Logger.debug(TAG, "message dropped from " + author);
            return;
        }
        // The conversation is resolved before the duplicate check, so even a duplicate can create
        // a cache entry.
        ConversationImpl conversation = conversationFor(message);
        synchronized (this) {
            // The first copy of an id wins, so a message arriving both by push and over XMPP with
            // the same id is stored once.
            if (messages.containsKey(message.getId())) {
                return;
            }
            messages.put(message.getId(), message);
        }
        // The wrapper's thread id is replaced with the resolved conversation's id.
        message.setConversationId(conversation.getId());
        // Taking the maximum keeps an older message from moving the activity time back.
        conversation.setLastActivityTimestamp(Math.max(conversation.getLastActivityTimestamp(), message.getTimestamp()));
        boolean open = openConversation != null && openConversation.getId().equals(conversation.getId());
        if (open) {
            // A message arriving in the open conversation is stored as read, and no unread count
            // is added.
            message.setMessageStatus(STATUS_RECEIVED_READ);
        }
        database.saveConversation(conversation, persona);
        if (!open) {
            // The in-memory count is taken from the database's incremented value.
            conversation.setNrOfUnreadConversationMessages(database.incrementConversationUnreadMessageCount(conversation));
        }
        database.saveMessage(message, conversation, user());
        storage.saveHasMessages(persona, true);
        for (NotificationListener listener : notificationListeners) {
            // Listeners are called on the executor thread.
            listener.onShowNotification(conversation, message);
        }
    }

    @Override
    public void messageReceptionFailed(final Message message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The message goes through fail, so it is stored as failed and the failure
                // notification is rebuilt.
                fail(Collections.singletonList(message));
            }
        });
    }

    @Override
    public void newNpConvoMessageReceived(final NpConvoMessage npConvoMessage) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveNpconvoMessage(npConvoMessage);
                // The notification comes after the save, so cached finds the conversation.
                notificationHandler.showNpConvoNotification(cached(npConvoMessage.getConversationId()), npConvoMessage,
                        npConvoMessage.getId());
            }
        });
    }

    @Override
    public void saveNpconvoMessage(NpConvoMessage npConvoMessage) {
        // A service message belongs to its author's one-to-one conversation.
        ConversationImpl conversation = conversationOf(Collections.singletonList(npConvoMessage.getAuthor()));
        npConvoMessage.setConversationId(conversation.getId());
        database.saveConversation(conversation, persona());
        database.saveMessage(npConvoMessage, conversation, user());
        synchronized (this) {
            messages.put(npConvoMessage.getId(), npConvoMessage);
        }
    }

    @Override
    public void saveNpConvoViewBeacon(NpConvoMessage npConvoMessage) {
        // Viewing the message marks it read in the database; the cached copy changes too only if
        // it is the same instance.
        npConvoMessage.setMessageStatus(STATUS_RECEIVED_READ);
        database.saveMessage(npConvoMessage, cached(npConvoMessage.getConversationId()), user());
    }

    @Override
    public void saveTextMessageFromPush(String xmppServer, String from, String messageId, String message, String extra,
                                        long sentTimeStamp) {
        Message received = new Message();
        fromPush(received, from, messageId, message, sentTimeStamp);
    }

    @Override
    public void saveMultiMediaMessageFromPush(String xmppServer, String from, String messageId, String contentType,
                                              String mediaUrl, String thumbnailUrl, String message,
                                              String destinationNumber, String redirectUrl, long sentTimeStamp) {
        MultiMediaMessage received = new MultiMediaMessage();
        // Carries the media URL and content type onto the message; thumbnail and redirect are not
        // used here.
        received.setMediaUrl(mediaUrl);
        received.setMimeType(contentType);
        fromPush(received, from, messageId, message, sentTimeStamp);
    }

    /** A pushed message is stored and notified as if it had come over XMPP (once, by its id). */
    private void fromPush(Message received, String from, String messageId, String text, long sentTimeStamp) {
        received.setId(messageId);
        received.setAuthor(contactMethod(from));
        received.setContent(new Message.Content(text));
        received.setTimestamp(sentTimeStamp);
        // Stored as unread unless receive finds its conversation open.
        received.setMessageStatus(STATUS_RECEIVED_UNREAD);
        // Goes through messageReceived, so the block check and the duplicate-id check apply just
        // as for XMPP.
        messageReceived(received);
    }

    @Override
    public void offlinePingMessageReceived() {
        // Reloads conversations; only those not yet cached are added.
        refreshConversations();
    }

    @Override
    public void groupOpened() {
        Logger.debug(TAG, "group opened");
    }

    @Override
    public void groupChanged(GroupChange groupChange) {
        // Reloads conversations; existing cache entries keep their in-memory members.
        refreshConversations();
    }

    @Override
    public void groupClosed(boolean isClosed) {
        Logger.debug(TAG, "group closed " + isClosed);
    }

    @Override
    public void onPersonaConfirmed(Persona profile) {
        Logger.debug(TAG, "persona confirmed " + profile.getId());
    }

    @Override
    public void onCallLogCreated(final CallLog callLog) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Saved on the executor.
                database.saveCallLog(callLog);
            }
        });
    }

    // ------------------------------------------------------------------ read marks and drafts

    @Override
    public void markAllConversationsRead() {
        // Every cached or stored conversation, with the backend told.
        markConversationsRead(loadConversations(), persona(), true);
    }

    /**
     * Clears the unread counts and marks the conversations' unread messages read; with
     * sendReadDispatch the backend is told, per conversation, which messages were read (it tells
     * their authors).
     */
    @Override
    public void markConversationsRead(final List<Conversation> read, Persona persona, final boolean sendReadDispatch) {
        final List<String> ids = new ArrayList<>();
        for (Conversation conversation : read) {
            // The ids are collected for matching later, and the cached unread counts drop to 0 at
            // once.
            ids.add(conversation.getId());
            ConversationImpl cached = cached(conversation.getId());
            if (cached != null) {
                cached.setNrOfUnreadConversationMessages(0);
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                database.markConversationsRead(read);
                // Reads all of the user's unread messages and keeps those whose conversation is in
                // the list.
                List<Message> unread = database.getMessagesWithStatus(user(), contactsService, STATUS_RECEIVED_UNREAD);
                Map<String, JsonArray> readIds = new LinkedHashMap<>();
                if (unread != null) {
                    for (Message message : unread) {
                        if (ids.contains(message.getConversationId())) {
                            message.setMessageStatus(STATUS_RECEIVED_READ);
                            database.saveMessage(message, cached(message.getConversationId()), user());
                            synchronized (MessageServiceImpl.this) {
                                if (messages.containsKey(message.getId())) {
                                    // The cached instance is a different object from the database
                                    // copy, so its status is set as well.
                                    messages.get(message.getId()).setMessageStatus(STATUS_RECEIVED_READ);
                                }
                            }
                            if (sendReadDispatch) {
                                if (!readIds.containsKey(message.getConversationId())) {
                                    // Ids are grouped per conversation in the order conversations
                                    // first appear: m1 (c1), m2 (c2), m3 (c1) give c1: [m1, m3]
                                    // and c2: [m2], which means two requests.
                                    readIds.put(message.getConversationId(), new JsonArray());
                                }
                                readIds.get(message.getConversationId()).add(message.getId());
                            }
                        }
                    }
                }
                for (Map.Entry<String, JsonArray> conversation : readIds.entrySet()) {
                    JsonObject body = new JsonObject();
                    body.addProperty("conversationId", conversation.getKey());
                    body.add("messageIds", conversation.getValue());
                    // One POST per conversation with {"conversationId", "messageIds"}; the
                    // response is not checked.
                    networkService.send(new GartabexRequest(urlHelper.getMarkAsReadUrl(), UrlHelper.HTTP_POST, body),
                            new JsonResponse(JsonObject.class));
                }
            }
        });
        // The text notification is cleared on the caller's thread, before the database work runs.
        notificationHandler.clearTextNotification();
    }

    /** Reading the draft takes it out of the database. */
    @Override
    public String getDraftMessage(Conversation conversation) {
        return database.getDraftMessage(conversation);
    }

    /** The new draft replaces the earlier one; an empty one just clears it. */
    @Override
    public void saveDraftMessage(Conversation conversation, String message) {
        // Reading the draft deletes the earlier one, so a null or empty message leaves no draft at
        // all.
        database.getDraftMessage(conversation);
        if (message != null && !message.isEmpty()) {
            database.saveDraftMessage(conversation, message);
        }
    }

    // ------------------------------------------------------------------ listeners

    @Override
    public void addListener(MessageListener listener) {
        // Adding the same listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addNotificationListener(NotificationListener notificationListener) {
        if (!notificationListeners.contains(notificationListener)) {
            notificationListeners.add(notificationListener);
        }
    }

    @Override
    public void removeNotificationListener(NotificationListener notificationListener) {
        notificationListeners.remove(notificationListener);
    }

    @Override
    public void addMessageServicePushNotificationServiceListener(MessageServicePushNotificationListener listener) {
        if (!pushListeners.contains(listener)) {
            pushListeners.add(listener);
        }
    }

    @Override
    public void removeMessageServicePushNotificationServiceListener(MessageServicePushNotificationListener listener) {
        pushListeners.remove(listener);
    }
}
