package com.gartabex.messaging;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.PendingMultiMediaMessage;
import com.gartabex.notification.NotificationListener;
import com.gartabex.npi.Destroyable;

import java.util.HashMap;
import java.util.List;

/**
 * This interface manages messages and conversations for the currently authenticated user.
 */
public interface MessageService extends Destroyable {

    /** The number of messages to fetch in a batch on our first request for a conversation. */
    int MESSAGES_FIRST_FETCH_SIZE = 1;

    /** The number of messages to fetch in a batch when we are paginating a conversation. */
    int MESSAGES_FETCH_SIZE = 20;

    /** The number of conversations to fetch in a batch. */
    int CONVERSATION_FETCH_SIZE = 40;

    /**
     * This error is for when the text of the message is flagged as not policy compliant
     * and the message was not sent.
     */
    int ERROR_SEND_MESSAGE_POLICY_VIOLATION = 10;

    /**
     * Error if the message is sent by a persona that does not have the correct entitlements.
     */
    int ERROR_SEND_MESSAGE_MISSING_ENTITLEMENTS = 1000;

    /**
     * This error is for when the user has no tptns and needs to purchase a new Number.
     */
    int ERROR_SEND_MESSAGE_TPTN_ALLOCATION_FAILED = 1001;

    /**
     * This will call all MessageListeners and tell them to refresh.
     */
    void refreshConversations();

    /**
     * This will call all MessageListeners and tell them to refresh the given Conversation.
     * @param conversation The conversation to refresh.
     */
    void refreshConversation(Conversation conversation);

    /**
     * This will call all MessageListeners and give them the list of messages requested by the caller.
     */
    void getConversationList();

    /**
     * This will create a new conversation with the given ContactMethod as the only member
     * or extract an existing conversation from the database that contains exactly the same membership.
     * @param contactMethod This is the ContactMethod to create a new Conversation for.
     * @return Returns the Conversation that was created/selected. Or the Conversation that was passed in if there was an error.
     */
    Conversation getConversation(ContactMethod contactMethod);

    /**
     * Overload that takes the whole membership list instead of a single ContactMethod.
     */
    Conversation getConversation(List<ContactMethod> contactMethodList);

    /**
     * This will return a null if trying to load an existing conversation and sets the conversationId of newConversation
     * to the existing conversation in the database if found.
     * @param contactMethod
     * @return returns a conversation with only the one contactMethod as a member.
     */
    Conversation getConversationForMissedCall(ContactMethod contactMethod);

    /**
     * This will take the given list of <code>Persona</code> and remove them from
     * an active chat already in progress.
     * @param conversation The conversation to remove the members from.
     * @param members The members to remove from a chat already in progress.
     */
    void removeMembers(Conversation conversation, List<Persona> members);

    /**
     * If group conversation is supported then it
     * will take the list of <code>Persona</code> and use them to create
     * a conversation on the current xmpp server.
     * @param members The members to start a chat with.
     */
    void addMembers(Conversation conversation, List<Persona> members);

    /**
     * The methods will either send a DEL with the <code>Persona</code>
     * or if the chat is not in progress it will send an ADD to start a new
     * chat with the member.
     * @param conversation The conversation to remove the members from.
     * @param member The member to remove from the conversation
     */
    void removeMember(Conversation conversation, Persona member);

    /**
     * If already participating in a conversation then this will
     * ask to add the the given parameter else it will ask to start a
     * conversation and include the given member.
     * @param conversation The conversation to add a member to.
     * @param member The member  to add to a conversation.
     */
    void addMember(Conversation conversation, Persona member);

    /**
     * The methods will either send a DEL for it self or if the chat is participating
     * in a conversation it will close the chat.
     * @param conversation The conversation to leave.
     */
    void leaveConversation(Conversation conversation);

    /**
     * This call will simply open the conversation to be the current conversation.
     * This way the UI can indicate which conversation the user is viewing.
     * @param conversation The conversation to open.
     */
    void openConversation(Conversation conversation);

    /**
     * This call will simply close the given conversation.
     * The call will not necessarily need to call back so this function will only remove
     * the current conversation to be null.
     * @param conversation The conversation to close.
     */
    void closeConversation(Conversation conversation);

    /**
     * Removes the given conversations.
     * @param conversations The conversations to remove.
     */
    void removeConversations(List<Conversation> conversations);

    /**
     * Deletes the given message from the conversation.
     * @param conversation The conversation holding the message.
     * @param message The message to delete.
     */
    void deleteMessageFromConversation(Conversation conversation, Message message);

    /**
     * This will return the Conversation with the given id or NULL.
     * @param conversation The id of the conversation to look up.
     * @return The conversation object or NULL if a match was not found.
     */
    Conversation findConversationById(String conversation);

    /**
     * This will return a Message that is the same as the message passed in or NULL.
     * @param messageId The message to return if there is a match in the cache.
     * @return The Message object or NULL if a match was not found.
     */
    Message getMessageById(String messageId);

    /**
     * This method will inform the rest of the application that the Conversation
     * needs to be populated via xmpp and this method will inform all MessageListeners.
     * @param conversation The conversation to load.
     */
    void loadConversationFromDatabase(Conversation conversation);

    /**
     * This method will inform the rest of the application that the Conversation
     * is currently loaded but the user cannot currently see it and it should be unloaded.
     * @param conversation The conversation to unload.
     */
    void unloadConversationFromDatabase(Conversation conversation);

    /**
     * Using the jids that will be obtained from the Conversation object, this method
     * will send a change topic command to the server.
     * @param conversation The Conversation that we will change the topic for.
     * @param topic The topic to change the conversation to.
     */
    void setTopic(Conversation conversation, String topic);

    /**
     * Method will use the contacts in the Conversation to send a message.
     *
     * @param conversation The conversation to send the message for.
     * @param message The message text to send.
     */
    void sendMessage(Conversation conversation, String message);

    /**
     * Method will use the contacts in the Conversation to send a message with a list of attachments and extra data
     *
     * @param conversation The conversation to send the message for.
     * @param mediaList The list of multimedia attachments to send
     * @param message The message object to send.
     * @param extraMessageData this is extra data send on a message
     */
    void sendMessage(Conversation conversation, List<PendingMultiMediaMessage> mediaList, String message, HashMap<String, String> extraMessageData);

    /**
     * Method will use the contacts in the Conversation to send an XMPP group message.
     * Group messages apply to all contacts in the conversation and will include the
     * senderJid in the recipients list so that all formatting and grouping is preserved.
     *
     * @param conversation The published conversation jid address.
     * @param message The message object to send to the conversation.
     */
    void sendGroupMessage(Conversation conversation, String message);

    /**
     * Method will use the contacts in the Conversation to send an XMPP group message.
     * Group messages apply to all contacts in the conversation and will include the
     * senderJid in the recipients list so that all formatting and grouping is preserved.
     * This operates on a conversation that already contains a conversationId.
     *
     * @param conversation The published conversation jid address.
     * @param message The message object to send to the conversation.
     */
    void resendGroupMessage(Conversation conversation, Message message);

    /**
     * This will take the existing ConversationId and resend it to the serer
     * while preserving the jid list on the conversation object. This will
     * attempt to reset all messages as well.
     *
     * @param conversation the Conversation to send.
     * @param message Message to send
     */
    void resendMessage(Conversation conversation, Message message);

    /**
     * This method will send a presence change to the conversation
     * letting the server know that the user is typing.
     * @param conversation The published conversation jid address.
     * @param currentlyTyping True if the user is currently typing or False if the user has stopped typing.
     */
    void typingOccurred(Conversation conversation, boolean currentlyTyping);

    /**
     * Saves the given NpConvo message.
     * @param npConvoMessage The message to save.
     */
    void saveNpconvoMessage(NpConvoMessage npConvoMessage);

    /**
     * Mark NPConvo message as viewed
     * @param npConvoMessage
     */
    void saveNpConvoViewBeacon(NpConvoMessage npConvoMessage);

    /**
     * Marks a conversation opened and loads its messages.
     * @param conversation The conversation to be loaded.
     */
    void getMessagesByConversationId(Conversation conversation);

    /**
     * Allows a user to add listeners that will be called on their specific tasks.
     * @param listener The object implementing the <code>MessageListener</code> interface.
     */
    void addListener(MessageListener listener);

    /**
     * @param listener the listener to remove.
     */
    void removeListener(MessageListener listener);

    /**
     * This is a method to determine if the conversation is an npConvo.
     * @param conversation The conversation to validate
     * @return True if the conversation was sent with a gartabex endpoint
     */
    boolean isNpconvo(Conversation conversation);

    /**
     * Check to see if the user has a conversation for the contact.
     * @param contactMethod to search for
     * @return True if a conversation already exits, false if not found
     */
    boolean doesConversationExist(ContactMethod contactMethod);

    /**
     * This will return an empty string if no draft exists for the specified conversation.
     * It will return the String stored in the ConversationDraft if available.
     * @param conversation
     * @return String containing the draft message for the Conversation or EMPTY if not found.
     */
    String getDraftMessage(Conversation conversation);

    /**
     * This will write the draft or overwrite the empty string if a previous one exists.
     * @param conversation
     * @param message
     */
    void saveDraftMessage(Conversation conversation, String message);

    /**
     * Registers a notification listener.
     * @param notificationListener
     */
    void addNotificationListener(NotificationListener notificationListener);

    /**
     * Unregisters a notification listener.
     * @param notificationListener
     */
    void removeNotificationListener(NotificationListener notificationListener);

    /**
     * This will save MultiMedia message on rich push
     *
     * @param xmppServer chat server where the message came from
     * @param from sender jid
     * @param messageId message id from push
     * @param contentType message content type
     * @param mediaUrl media url if multimedia
     * @param thumbnailUrl thumbnail url if multimedia
     * @param message text for multimedia
     * @param destinationNumber optional - destination for the message
     * @param redirectUrl gif redirect url
     * @param sentTimeStamp timestamp
     */
    void saveMultiMediaMessageFromPush(String xmppServer, String from, String messageId, String contentType, String mediaUrl, String thumbnailUrl, String message, String destinationNumber, String redirectUrl, long sentTimeStamp);

    /**
     * This will save a text message on rich push
     *
     * @param xmppServer chat server where the message came from
     * @param from sender jid
     * @param messageId message id from push
     * @param message text
     * @param extra optional - destination for the message
     * @param sentTimeStamp timestamp
     */
    void saveTextMessageFromPush(String xmppServer, String from, String messageId, String message, String extra, long sentTimeStamp);

    /**
     * @return boolean
     */
    boolean hasCurrentPersonaMessages();

    /**
     * This will mark all Conversations as read for the current user.
     */
    void markAllConversationsRead();

    /**
     * Mark given conversations as read for the current user.
     * @param conversations
     * @param persona
     * @param sendReadDispatch
     */
    void markConversationsRead(List<Conversation> conversations, Persona persona, boolean sendReadDispatch);

    /**
     * This method connects us to the xmpp and initializes MessageWrapper.
     * @param serverAddress The server address.
     * @param serverPort The port the server is running on.
     */
    void setAddressAndPort(String serverAddress, int serverPort);


    /**
     * @return int The port the server is running on.
     */
    int getXmppPort();

    /**
     * @return String The xmpp server we managed to configure the xmpp <code>Connection</code> with.
     */
    String getXmppServerDomain();

    /**
     * This will return the currently opened Conversation
     */
    Conversation getOpenConversation();

    /** Disconnects MessageWrapper from the server. */
    void disconnect();

    /**
     * @return returns a list of Conversation objects for the provided persona.
     */
    List<Conversation> getConversationsList(Persona profile);

    /** This will check the connection state to the server and return the state.
     *  @return boolean True if the client is connected.
     */
    boolean isConnected();

    /** You can force a reconnection timer to schedule a reconnect. */
    void resetReconnectTimer();

    /**
     * Send group message.
     *
     * @param conversation the conversation
     * @param mediaList the media list
     * @param message the message
     * @param messageExtraData this is extra data send on a message
     */
    void sendGroupMessage(Conversation conversation, List<PendingMultiMediaMessage> mediaList,
                          String message, HashMap<String, String> messageExtraData);

    /**
     * The flag is not tied to any conversation, so it applies to the service as a whole.
     */
    void setAvoidMarkingSendingMessage(boolean avoidMarkingSendingMessage);

    /**
     * Takes the new avatar URL as a plain string. DatabaseWrapper.updateGroupConversationAvatar
     * has the same (conversation, url) shape.
     */
    void updateGroupConversationAvatarUrl(Conversation conversation, String avatarUrl);

    /**
     * data is an untyped Object, so the caller and whoever reads it must agree on its runtime
     * type.
     */
    void refreshMessagesWithConversationId(String conversationId, Object data);

    /**
     * Push listeners have their own registry, separate from MessageListener and
     * NotificationListener.
     */
    void addMessageServicePushNotificationServiceListener(MessageServicePushNotificationListener listener);

    /**
     * Pair each add with this call. removeListener takes a MessageListener and cannot unregister
     * these.
     */
    void removeMessageServicePushNotificationServiceListener(MessageServicePushNotificationListener listener);
}
