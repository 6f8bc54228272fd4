package com.gartabex.messaging;

import com.gartabex.data.CallLog;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.Persona;
import com.gartabex.npi.Destroyable;
import com.gartabex.storage.StorageWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * This class handles messaging in and out of the application settings.
 * All composing and receiving messages is done within this singleton.
 *
 * The way events work in messaging is that any action sent to the service must
 * first go through the wrapper to make a service call to the server.
 *
 *      the network in --> wrapper event update --> notifyListeners(trigger an updated list) --> messageService in --> *work with the message *
 *
 * The signature of the wrapper event will be on the receiving of a packet. Otherwise to avoid confusion we will only
 * have events like addContact(PojoUser myUser) and and the service will call events like messageListener.contactAdded(PojoUser addedUser).
 *
 */
public interface MessageWrapper extends Destroyable, StorageWrapper.StorageListener {

    // -----------------------------------------------------
    // Network Events handled in MessageService
    // -----------------------------------------------------

    /**
     * Chat state of a conversation.
     */
    enum State {
        /**
         * These three constants are the only values setChatState accepts. There is no separate
         * paused state.
         */
        NOT_TYPING,
        COMPOSING,
        IN_CHAT
    }

    /**
     * This class allows us to respond to events that
     * <code>MessageWrapper</code> will respond to an event.
     * For example when a network packet has been received.
     */
    interface MessageWrapperListener {

        /**
         * The server has sent us a received receipt.
         * @param messageId uuid assigned to the message.
         */
        void receivedReceiptReceived(String messageId);

        /**
         * The server has sent us a sent receipt.
         * @param messageId uuid assigned to the message.
         */
        void sentReceiptReceived(String messageId);

        /**
         * The server has sent us a read receipt.
         * @param messageId uuid assigned to the message.
         */
        void readReceiptReceived(String messageId);

        /**
         * The server has sent us a message.
         * @param message <code>Message</code> with data from the server.
         */
        void messageReceived(Message message);

        /**
         * A message with the npconvo attribute has been received.
         * @param npConvoMessage
         */
        void newNpConvoMessageReceived(NpConvoMessage npConvoMessage);

        /**
         * Reports that the given message could not be received.
         * @param message the <code>Message</code> that failed.
         */
        void messageReceptionFailed(Message message);

        /**
         * The server has acked our offline ping.
         */
        void offlinePingMessageReceived();

        /** When a group chat has been successfully created with another user this is called. */
        void groupOpened();

        /**
         * Called when the group has the values changed or if the group opened.
         * @param groupChange The wrapper containing the info for the users and who created the necessary group callback.
         */
        void groupChanged(GroupChange groupChange);

        /**
         * If the group has been closed this will be called.
         * @param isClosed True if this is was a true close event and not a transport error.
         */
        void groupClosed(boolean isClosed);

        /**
         * If the user has a profile this will be called.
         * @param profile of the user.
         */
        void onPersonaConfirmed(Persona profile);

        /**
         *
         * @param callLog
         */
        void onCallLogCreated(CallLog callLog);

    }

    /**
     * A listener interface that can indicate a change in network state
     * to connected or disconnected.
     */
    /**
     * A listener told when the connection to the XMPP server comes up or drops.
     */
    interface NetworkListener {

        void onConnected();

        void onDisconnected();

        void onEvaluatingConnection();

        void onQualityChange(boolean good);
    }

    interface XmppMonitorListener {

        /**
         * This will be called if the network is disconnected.
         */
        void onNetworkDisconnected();

        /**
         * This will be called if the network is connected.
         */
        void onNetworkConnected();
    }

    // -------------------------------------------------
    // Payload handling in MessageService
    // -------------------------------------------------

    /**
     * This is used when we see a presence for the conversation
     * has changed the state from typing, paused and composing.
     * @param conversation the <code>Conversation</code> passed from the <code>MessageService</code>.
     * @param state the <code>State</code> the <code>Conversation</code> changed to.
     */
    void setChatState(Conversation conversation, State state);

    /**
     * This sets the screen status of the application and can trigger
     * any services that manage the notification icons.
     * @param isOnScreen boolean true if the application is currently visible.
     */
    void isForeground(boolean isOnScreen);

    /**
     * This connects the given <code>Persona</code> to the server.
     * @param profile This is to be called for the PersonaService.
     * @param password SAMLToken.
     */
    void connect(Persona profile, String password);

    /**
     * This disconnects the user from the xmpp server. This is typically called by a service on login/logout.
     * - if login the disconnect will not clear the wrapper listeners making it possible to do a reconnect from MessageService.
     * - if logout the disconnect will set the shutOff flag to true and will not try to reconnect. It will also CLEAR the wrapper listener list.
     */
    void disconnect();

    /**
     * This tell the client that the ui has shutdown the ping session from xmpp to refresh on data.
     */
    void resetReconnectTimer(String mdn);

    /**
     * This will request the server to check the contact's online ping status.
     * @param contact to check the ping response on.
     * @return True if the contact is available, false if the ping was not responded to.
     */
    Boolean isOnline(String contact);

    // -------------------------------------------------
    // Payload with mapping functions in MessageService
    // -------------------------------------------------

    /**
     * Send message to xmpp server.
     *
     * @param conversation the conversation
     * @param message the message
     * @param messageExtraData this is extra data send on a message
     */
    void sendMessage(Conversation conversation, Message message, HashMap<String, String> messageExtraData);

    /**
     * Send group message to xmpp server.
     *
     * @param conversation the conversation
     * @param message the message
     * @param from senders contact method
     * @param messageExtraData this is extra data send on a message
     */
    void sendGroupMessage(Conversation conversation, Message message, ContactMethod from, HashMap<String, String> messageExtraData);

    /**
     * This sends the game message and moves the conversation upstream.  This
     * is not the same as a send message or a send group message because we are
     * going to bypass that logic in the service.  This will generate a create game request
     * This is a convenience method and uses the same apis as send message.
     * @param conversation The conversation to send the message on.
     * @param gameMessage game message that needs to be sent.
     */
    void sendGameMessage(Conversation conversation, GameMessage gameMessage);

    /**
     * The method is in response to wayback which we need to query the conversations data to get an update list
     * and will end up invoking @conversation#messageFetched() when the stanza is created and returned.
     * @param conversation the conversation to unpack and request.
     */
    void getConversation(Conversation conversation);

    /**
     * Gets conversation.
     *
     * @param conversationId the conversation id
     * @param members the members
     */
    void getConversation(UUID conversationId, List<ContactMethod> members);

    /**
     * This register a network listener with MessageWrapper to notify the network connection
     * has changed states.
     * @param networkListener the <code>XmppMonitorListener</code> to
     *      notify of changes. See the class for the notify functions.
     */
    void addNetworkListener(XmppMonitorListener networkListener);

    void addNetworkListener(NetworkListener networkListener);

    /**
     * This removes a network listener from the MessageWrapper.
     * @param networkListener the <code>XmppMonitorListener</code> to remove.
     */
    void removeNetworkListener(XmppMonitorListener networkListener);

    /**
     * This method will get a group conversation for the given ContactMethod.
     * @param conversation The <code>Conversation</code> to get the group for.
     */
    void getGroupConversation(Conversation conversation, ContactMethod from);

    // ----------------------------------------------------
    // Listener interfaces for MessageWrapper
    // ----------------------------------------------------

    /**
     * Allows a user to add listeners that will be called on their specific tasks.
     * @param listener The object implementing the <code>MessageWrapperListener</code> interface.
     */
    void addListener(MessageWrapperListener listener);

    /**
     * Allows a user to remove listeners that will be called on their specific tasks.
     * @param listener The object implementing the <code>MessageWrapperListener</code> interface.
     */
    void removeListener(MessageWrapperListener listener);

    // ----------------------------------------------------
    // Network Monitor Functions
    // ----------------------------------------------------

    /**
     * Back office and launcher may send a message that the network has connected and that
     * the xmpp client is ready to connect. This will bypass any waits on the reconnection
     * thread create by the connection listener.
     * @param networkStatus boolean true if the device has an active network connection else false.
     */
    void setNetworkConnected(boolean networkStatus);

    /**
     * This will return true if we are successfully connected to the xmpp
     * server. A success indicates an XMPPConnection authenticate() success else it is false.
     * @return boolean True if connected else false.
     */
    boolean isConnected();

    /**
     * Setting the server used internally to create the connection string.
     * @param address String ip address of the server.
     * @param port int port address of the server.
     */
    void setAddressAndPort(String address, int port);

    /**
     * Sets the typing composing state of the chat.
     * @param conversation The conversation object to indicate state for.
     * @param currentlyTyping True if the user is currently typing.
     */
    void typingChanged(Conversation conversation, boolean currentlyTyping);
}
