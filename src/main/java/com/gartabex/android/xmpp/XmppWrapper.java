/*
 * Runs one Smack XMPP session for a persona. Connection work is done on a single-thread worker:
 * connect stores the credentials and schedules login. login builds a TLS-required session,
 * attaches a message listener and a drop listener, and publishes it in connection. A failure or
 * drop calls retryLater, which schedules the next login with a doubling delay, while shutOff and
 * networkConnected block any scheduling. Sending reads connection without a lock and sends one
 * chat stanza per member. onMessage turns incoming stanzas into receipts, acknowledgements and
 * Message objects, and every listener call is posted through the UIHandler.
 */
package com.gartabex.android.xmpp;

import android.content.Context;

import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.android.R;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.XmppContactMethod;
import com.gartabex.messaging.MessageWrapper;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.ConfigurationResponseData;
import com.gartabex.network.responses.XmppSettings;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.google.gson.Gson;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.SimpleIQ;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.util.XmppDateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * MessageWrapper on Smack: one XMPP session for the logged-in persona. Connects to the domain and
 * port UrlHelper gives (or the address and port set), logs in with the persona's JID and the
 * ticket as password, sends and receives chat and group messages, chat states, delivery and read
 * receipts and presence (a medium arrives as a MultiMediaMessage with the URL, MIME and asset type
 * of the extra data), and reconnects after a drop with the delays of the saved configuration's
 * xmpp_settings. Connection work runs on its own thread; listeners are called through the
 * UIHandler.
 */
public class XmppWrapper implements MessageWrapper {
    private static final String TAG = "XmppWrapper";

    /**
     * Namespace of both the delivery-receipt request and the received answer.
     */
    private static final String RECEIPTS = "urn:xmpp:receipts";
    private static final String CHAT_STATES = "http://jabber.org/protocol/chatstates";
    /**
     * Namespace of the displayed marker, read as a read receipt.
     */
    private static final String CHAT_MARKERS = "urn:xmpp:chat-markers:0";
    /**
     * Namespace of the delay element whose stamp dates stored messages.
     */
    private static final String DELAY = "urn:xmpp:delay";
    /**
     * Namespace of the app's own extra, game and group elements.
     */
    private static final String EXTRA = "urn:gartabex:message";

    /** Status of a message that arrived and is not read yet. */
    private static final int STATUS_RECEIVED_UNREAD = 4;

    private final Context context;
    private final StorageWrapper storage;
    private final NPAnalyticsWrapper analytics;
    private final UrlHelper urlHelper;
    private final UIHandler uiHandler;
    private GartaBexAPI gartaBexAPI;

    private final List<MessageWrapperListener> listeners = new CopyOnWriteArrayList<>();
    private final List<NetworkListener> networkListeners = new CopyOnWriteArrayList<>();
    private final List<XmppMonitorListener> monitorListeners = new CopyOnWriteArrayList<>();
    /**
     * A single thread, so logins and closes run one at a time in the order they were queued.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    /**
     * Volatile because send, isConnected and isOnline read it from any thread without the lock.
     */
    private volatile XMPPTCPConnection connection;
    /**
     * A null address uses the XMPP domain as host, and a port of 0 or less uses UrlHelper's port.
     */
    private String address;
    private int port;
    private Persona persona;
    private String password;
    /** Set by disconnect and destroy: no reconnect until the next connect. */
    private volatile boolean shutOff = true;
    /**
     * Starts true so connect works before any network report arrives.
     */
    private volatile boolean networkConnected = true;
    /**
     * At most one login waits at a time: scheduleConnect cancels the previous one first.
     */
    private ScheduledFuture<?> pendingReconnect;
    /**
     * The exponent of the retry back-off. A successful login and reconnectNow both reset it to 0.
     */
    private int failedAttempts;

    public XmppWrapper(Context context, StorageWrapper storage, NPAnalyticsWrapper analytics, UrlHelper urlHelper,
                       UIHandler uiHandler) {
        this.context = context;
        this.storage = storage;
        this.analytics = analytics;
        this.urlHelper = urlHelper;
        this.uiHandler = uiHandler;
    }

    /** The API gives the contacts that authors of incoming messages are matched with. */
    public void setGartaBexAPI(GartaBexAPI gartaBexAPI) {
        this.gartaBexAPI = gartaBexAPI;
    }

    // ------------------------------------------------------------------ session

    @Override
    public synchronized void connect(Persona profile, String password) {
        this.persona = profile;
        this.password = password;
        // Cleared before reconnectNow, because scheduleConnect refuses while shut off.
        shutOff = false;
        reconnectNow();
    }

    @Override
    public synchronized void disconnect() {
        shutOff = true;
        cancelReconnect();
        // Cleared at once so senders stop using the session. The close itself is queued on the
        // worker, behind any login that is still running.
        final XMPPTCPConnection closing = connection;
        connection = null;
        if (closing != null) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    closing.disconnect();
                    notifyDisconnected();
                }
            });
        }
    }

    @Override
    public void destroy() {
        // The close is queued before shutdown, and shutdown still runs tasks already queued, so
        // the session is closed.
        disconnect();
        worker.shutdown();
        listeners.clear();
    }

    @Override
    public boolean isConnected() {
        XMPPTCPConnection current = connection;
        // Only an authenticated session counts as connected, not a bare TCP link.
        return current != null && current.isAuthenticated();
    }

    @Override
    public synchronized void setAddressAndPort(String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public synchronized void setNetworkConnected(boolean networkStatus) {
        networkConnected = networkStatus;
        // Losing the network cancels a waiting retry but leaves the session alone. Regaining it
        // retries at once with the back-off reset.
        if (!networkStatus) {
            cancelReconnect();
        } else if (!isConnected()) {
            reconnectNow();
        }
    }

    @Override
    public synchronized void resetReconnectTimer(String mdn) {
        // When the session is down, this restarts the back-off from zero and tries immediately.
        if (!isConnected()) {
            reconnectNow();
        }
    }

    /** A new ticket is the password of the next login; a session that is down retries with it. */
    @Override
    public synchronized void onServiceTicketChanged(String ticket) {
        password = ticket;
        if (!isConnected()) {
            reconnectNow();
        }
    }

    private synchronized void reconnectNow() {
        // Resetting means a failure of this attempt waits only the base frequency.
        failedAttempts = 0;
        scheduleConnect(0);
    }

    private synchronized void scheduleConnect(long delaySeconds) {
        cancelReconnect();
        // Nothing is scheduled while shut off, offline, or without a persona. It also skips a
        // shut-down worker, which would reject the task.
        if (shutOff || !networkConnected || persona == null || worker.isShutdown()) {
            return;
        }
        pendingReconnect = worker.schedule(new Runnable() {
            @Override
            public void run() {
                login();
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    private synchronized void cancelReconnect() {
        if (pendingReconnect != null) {
            // cancel(false) does not interrupt a login that is already running.
            pendingReconnect.cancel(false);
            pendingReconnect = null;
        }
    }

    /** Runs on the worker: opens a new session, replacing any earlier one. */
    private void login() {
        // An authenticated session is kept, so repeated triggers open no second session. A
        // connected but unauthenticated one is closed before replacing it.
        XMPPTCPConnection old = connection;
        if (old != null && old.isAuthenticated()) {
            return;
        }
        if (old != null && old.isConnected()) {
            old.disconnect();
        }
        notifyNetwork(Event.EVALUATING);
        XMPPTCPConnection session = null;
        try {
            // Only the local part of the persona's JID becomes the username. The domain always
            // comes from UrlHelper.
            String jid = JidUtil.getJid(persona.getJidContactMethod());
            String domain = urlHelper.getXmppServerDomain();
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(domain)
                    .setHost(address != null ? address : domain)
                    .setPort(port > 0 ? port : urlHelper.getXmppPort())
                    .setUsernameAndPassword(JidCreate.entityBareFrom(jid).getLocalpart(), password)
                    .setResource(context.getString(R.string.xmpp_resource))
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .build();
            session = new XMPPTCPConnection(config);
            session.setReplyTimeout(context.getResources().getInteger(R.integer.xmpp_reply_timeout_ms));
            // Smack's own reconnection is turned off, so only retryLater schedules new attempts.
            ReconnectionManager.getInstanceFor(session).disableAutomaticReconnection();
            // The filter lets only message stanzas through, so the cast holds. A sync listener
            // handles them one after another.
            session.addSyncStanzaListener(new StanzaListener() {
                @Override
                public void processStanza(Stanza stanza) {
                    onMessage((org.jivesoftware.smack.packet.Message) stanza);
                }
            }, StanzaTypeFilter.MESSAGE);
            // The drop listener captures this session, so onConnectionLost can ignore drops of
            // sessions that have since been replaced.
            final XMPPTCPConnection opened = session;
            session.addConnectionListener(new AbstractConnectionListener() {
                @Override
                public void connectionClosedOnError(Exception e) {
                    Logger.error(TAG, "connection lost", e);
                    onConnectionLost(opened);
                }
            });
            // Published before connecting, so a disconnect during the login can clear and close
            // this session.
            connection = session;
            session.connect().login();
            // shutOff was set while connect and login blocked, so the new session is closed
            // instead of being announced.
            if (shutOff) {
                // disconnect() came while this login ran.
                session.disconnect();
                return;
            }
            failedAttempts = 0;
            // The ping's quality is posted before the CONNECTED event.
            notifyQuality(pingServer(session));
            notifyNetwork(Event.CONNECTED);
        } catch (Exception e) {
            Logger.error(TAG, "login failed", e);
            HashMap<String, String> parameters = new HashMap<>();
            // Only the exception's class name goes to analytics, as reason.
            parameters.put("reason", e.getClass().getSimpleName());
            analytics.buildLogEvent("xmppConnectionFailed", parameters);
            // A partly opened session is closed before the retry.
            if (session != null) {
                session.disconnect();
            }
            retryLater();
        }
    }

    private void onConnectionLost(XMPPTCPConnection lost) {
        // A drop of a session that is no longer current is ignored.
        if (connection != lost) {
            return;
        }
        notifyDisconnected();
        retryLater();
    }

    /** The next try waits retry_frequency seconds, doubled after each failure up to retry_cap. */
    private synchronized void retryLater() {
        // Defaults come from resources. A saved configuration with a positive retry frequency
        // overrides both values, and the cap is never less than the frequency.
        long frequency = context.getResources().getInteger(R.integer.xmpp_retry_frequency_seconds);
        long cap = context.getResources().getInteger(R.integer.xmpp_retry_cap_seconds);
        String saved = storage.getSavedConfiguration();
        if (saved != null) {
            ConfigurationResponseData configuration = new Gson().fromJson(saved, ConfigurationResponseData.class);
            XmppSettings settings = configuration == null ? null : configuration.getXmppSettings();
            if (settings != null && settings.getRetryFrequency() > 0) {
                frequency = settings.getRetryFrequency();
                cap = Math.max(settings.getRetryCap(), frequency);
            }
        }
        // With frequency 5 and cap 60, successive failures wait 5, 10, 20, 40, then 60, because 80
        // is capped. The shift stops at 20, so frequency times 2 to the 20 still fits in a long.
        long delay = Math.min(cap, frequency << Math.min(failedAttempts, 20));
        failedAttempts++;
        scheduleConnect(delay);
    }

    /** True when the server answers a ping within the time of a good link. */
    private boolean pingServer(XMPPTCPConnection session) {
        // Times the round trip from before sending until the answer. A timeout or any non-XMPP
        // error returns false.
        long start = System.currentTimeMillis();
        try {
            session.createStanzaCollectorAndSend(new Ping(session.getXMPPServiceDomain())).nextResultOrThrow();
        } catch (XMPPException.XMPPErrorException e) {
            // An error answer still measures the round trip.
        } catch (Exception e) {
            return false;
        }
        // A good link answers within the xmpp_good_ping_ms resource.
        return System.currentTimeMillis() - start <= context.getResources().getInteger(R.integer.xmpp_good_ping_ms);
    }

    // ------------------------------------------------------------------ presence

    @Override
    public void isForeground(boolean isOnScreen) {
        // Always type available. Leaving the screen only changes the mode to away.
        Presence presence = new Presence(Presence.Type.available, null, 0,
                isOnScreen ? Presence.Mode.available : Presence.Mode.away);
        send(presence);
    }

    @Override
    public Boolean isOnline(String contact) {
        XMPPTCPConnection current = connection;
        if (current == null || !current.isAuthenticated()) {
            return false;
        }
        try {
            // Reads presence from the roster. Any exception, such as a malformed contact JID,
            // yields false.
            return Roster.getInstanceFor(current).getPresence(JidCreate.bareFrom(contact)).isAvailable();
        } catch (Exception e) {
            Logger.error(TAG, "isOnline", e);
            return false;
        }
    }

    // ------------------------------------------------------------------ sending

    @Override
    public void sendMessage(Conversation conversation, Message message, HashMap<String, String> messageExtraData) {
        // One stanza per member, each carrying the same stanza id. sentReceiptReceived fires for
        // each successful send, so a two-member conversation can confirm the same id twice.
        for (String to : recipients(conversation)) {
            org.jivesoftware.smack.packet.Message stanza = newMessage(conversation, message, to);
            addExtra(stanza, "extra", messageExtraData);
            sendAndConfirm(stanza, message.getId());
        }
    }

    /** There is no group chat room: the message goes to each member with the members listed. */
    @Override
    public void sendGroupMessage(Conversation conversation, Message message, ContactMethod from,
                                 HashMap<String, String> messageExtraData) {
        // Comma-separated JIDs, for example a@d,b@d, with no trailing comma.
        StringBuilder members = new StringBuilder();
        for (ContactMethod member : conversation.getContactMethods()) {
            members.append(members.length() > 0 ? "," : "").append(JidUtil.getJid(member));
        }
        String sender = JidUtil.getJid(from);
        for (String to : recipients(conversation)) {
            // The author gets no copy. The comparison is on the exact JID string.
            if (to.equals(sender)) {
                continue;
            }
            org.jivesoftware.smack.packet.Message stanza = newMessage(conversation, message, to);
            stanza.addExtension(StandardExtensionElement.builder("group", EXTRA)
                    .addAttribute("members", members.toString()).build());
            addExtra(stanza, "extra", messageExtraData);
            sendAndConfirm(stanza, message.getId());
        }
    }

    @Override
    public void sendGameMessage(Conversation conversation, GameMessage gameMessage) {
        // Only non-null fields become attributes. If every field is null, addExtra adds no game
        // element.
        HashMap<String, String> game = new HashMap<>();
        putIfSet(game, "imageUrl", gameMessage.getImageUrl());
        putIfSet(game, "mediaKey", gameMessage.getMediaKey());
        putIfSet(game, "receiverUrl", gameMessage.getReceiverUrl());
        putIfSet(game, "receiverKey", gameMessage.getReceiverKey());
        for (String to : recipients(conversation)) {
            org.jivesoftware.smack.packet.Message stanza = newMessage(conversation, gameMessage, to);
            addExtra(stanza, "game", game);
            sendAndConfirm(stanza, gameMessage.getId());
        }
    }

    @Override
    public void setChatState(Conversation conversation, State state) {
        // COMPOSING becomes composing and IN_CHAT becomes active; any other state becomes paused.
        // These stanzas carry no receipt request and trigger no confirmation.
        String element = state == State.COMPOSING ? "composing" : state == State.IN_CHAT ? "active" : "paused";
        for (String to : recipients(conversation)) {
            org.jivesoftware.smack.packet.Message stanza = new org.jivesoftware.smack.packet.Message();
            stanza.setTo(jid(to));
            stanza.setType(org.jivesoftware.smack.packet.Message.Type.chat);
            stanza.setThread(conversation.getId());
            stanza.addExtension(StandardExtensionElement.builder(element, CHAT_STATES).build());
            send(stanza);
        }
    }

    @Override
    public void typingChanged(Conversation conversation, boolean currentlyTyping) {
        // NOT_TYPING maps to paused.
        setChatState(conversation, currentlyTyping ? State.COMPOSING : State.NOT_TYPING);
    }

    /**
     * The server keeps no message archive to query: history comes from the backend over HTTP.
     */
    @Override
    public void getConversation(Conversation conversation) {
        Logger.debug(TAG, "no XMPP archive for " + conversation.getId());
    }

    @Override
    public void getConversation(UUID conversationId, List<ContactMethod> members) {
        Logger.debug(TAG, "no XMPP archive for " + conversationId);
    }

    /** A group is its member list, so it is open as soon as it is asked for. */
    @Override
    public void getGroupConversation(Conversation conversation, ContactMethod from) {
        // groupOpened is posted to each listener at once, with no server round trip.
        for (final MessageWrapperListener listener : listeners) {
            uiHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.groupOpened();
                }
            });
        }
    }

    private List<String> recipients(Conversation conversation) {
        List<String> recipients = new ArrayList<>();
        for (ContactMethod member : conversation.getContactMethods()) {
            recipients.add(JidUtil.getJid(member));
        }
        return recipients;
    }

    private org.jivesoftware.smack.packet.Message newMessage(Conversation conversation, Message message, String to) {
        org.jivesoftware.smack.packet.Message stanza = new org.jivesoftware.smack.packet.Message();
        // jid throws IllegalArgumentException on a malformed address, and it reaches the caller of
        // the send method.
        stanza.setTo(jid(to));
        stanza.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        // The stanza id is the app's message id, so receipts that echo it match back to the
        // message.
        stanza.setStanzaId(message.getId());
        // The thread carries the conversation id, which onMessage reads back as the conversation
        // on arrival.
        stanza.setThread(conversation.getId());
        if (message.getContent() != null) {
            stanza.setBody(message.getContent().getText());
        }
        // Every chat message asks the recipient for a delivery receipt.
        stanza.addExtension(StandardExtensionElement.builder("request", RECEIPTS).build());
        return stanza;
    }

    private static void addExtra(org.jivesoftware.smack.packet.Message stanza, String name, Map<String, String> values) {
        // A null or empty map adds no element.
        if (values != null && !values.isEmpty()) {
            stanza.addExtension(StandardExtensionElement.builder(name, EXTRA).addAttributes(values).build());
        }
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /** Once the stanza is handed to the server, the message counts as sent. */
    private void sendAndConfirm(Stanza stanza, final String messageId) {
        // Sent means handed to an authenticated session. When offline, or when sending throws, no
        // confirmation is posted.
        if (send(stanza)) {
            for (final MessageWrapperListener listener : listeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.sentReceiptReceived(messageId);
                    }
                });
            }
        }
    }

    private boolean send(Stanza stanza) {
        // A local copy, so a concurrent disconnect cannot null the field between the check and the
        // send.
        XMPPTCPConnection current = connection;
        if (current == null || !current.isAuthenticated()) {
            Logger.debug(TAG, "not connected, not sent: " + stanza.getStanzaId());
            return false;
        }
        try {
            current.sendStanza(stanza);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "send failed", e);
            return false;
        }
    }

    private static Jid jid(String address) {
        try {
            return JidCreate.from(address);
        } catch (Exception e) {
            throw new IllegalArgumentException(address, e);
        }
    }

    // ------------------------------------------------------------------ receiving

    private void onMessage(org.jivesoftware.smack.packet.Message stanza) {
        // Receipts are handled first. A stanza that carries only a receipt has no body and stops
        // at the check below.
        StandardExtensionElement received = extension(stanza, "received", RECEIPTS);
        StandardExtensionElement displayed = extension(stanza, "displayed", CHAT_MARKERS);
        if (received != null) {
            notifyReceipt(received.getAttributeValue("id"), false);
        } else if (displayed != null) {
            notifyReceipt(displayed.getAttributeValue("id"), true);
        }
        StandardExtensionElement extra = extension(stanza, "extra", EXTRA);
        String mediaUrl = extra == null ? null : extra.getAttributeValue("mediaUrl");
        // Stanzas without a body and without a mediaUrl, such as receipts and chat states, go no
        // further. So do stanzas with no sender and error stanzas.
        if ((stanza.getBody() == null && mediaUrl == null) || stanza.getFrom() == null
                || stanza.getType() == org.jivesoftware.smack.packet.Message.Type.error) {
            return;
        }
        String from = stanza.getFrom().asBareJid().toString();
        // An acknowledgement goes out only when the sender asked for one and the stanza has an id.
        // It echoes that id, which the sender matches to its own message.
        if (extension(stanza, "request", RECEIPTS) != null && stanza.getStanzaId() != null) {
            org.jivesoftware.smack.packet.Message ack = new org.jivesoftware.smack.packet.Message();
            ack.setTo(stanza.getFrom());
            ack.addExtension(StandardExtensionElement.builder("received", RECEIPTS)
                    .addAttribute("id", stanza.getStanzaId()).build());
            send(ack);
        }
        // A MultiMediaMessage is built only when the extra element has a mediaUrl. Its MIME and
        // asset type may be null.
        final Message message = mediaUrl == null ? new Message() : new MultiMediaMessage();
        if (mediaUrl != null) {
            ((MultiMediaMessage) message).setMediaUrl(mediaUrl);
            ((MultiMediaMessage) message).setMimeType(extra.getAttributeValue("mimeType"));
            ((MultiMediaMessage) message).setAssetType(extra.getAttributeValue("assetType"));
        }
        // A missing stanza id is replaced by a random UUID, so every message has an id.
        message.setId(stanza.getStanzaId() != null ? stanza.getStanzaId() : UUID.randomUUID().toString());
        message.setContent(new Message.Content(stanza.getBody() != null ? stanza.getBody() : ""));
        message.setAuthor(author(from));
        // Without a thread, the sender's bare JID serves as the conversation id.
        message.setConversationId(stanza.getThread() != null ? stanza.getThread() : from);
        message.setMessageStatus(STATUS_RECEIVED_UNREAD);
        message.setTimestamp(timestamp(stanza));
        for (final MessageWrapperListener listener : listeners) {
            uiHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.messageReceived(message);
                }
            });
        }
    }

    private ContactMethod author(String from) {
        if (gartaBexAPI != null && gartaBexAPI.getContactsService() != null) {
            // The author is resolved through the contacts service when one is set, and otherwise
            // built on its own.
            return gartaBexAPI.getContactsService().getAndAddContactMethod(null, from,
                    ContactMethod.ContactMethodType.JID, null, null);
        }
        return new XmppContactMethod(from, ContactMethod.ContactMethodType.JID, null, null);
    }

    /** When the server kept the message for us, the time it first got it; else now. */
    private static long timestamp(org.jivesoftware.smack.packet.Message stanza) {
        StandardExtensionElement delay = extension(stanza, "delay", DELAY);
        if (delay != null && delay.getAttributeValue("stamp") != null) {
            try {
                // The stamp is an XEP-0082 date. If it cannot be parsed, the error is logged and
                // the current time is used.
                return XmppDateTime.parseXEP0082Date(delay.getAttributeValue("stamp")).getTime();
            } catch (Exception e) {
                Logger.error(TAG, "delay stamp", e);
            }
        }
        return System.currentTimeMillis();
    }

    private static StandardExtensionElement extension(Stanza stanza, String element, String namespace) {
        ExtensionElement extension = stanza.getExtension(element, namespace);
        // Only StandardExtensionElement is returned. An extension parsed into any other type
        // counts as absent.
        return extension instanceof StandardExtensionElement ? (StandardExtensionElement) extension : null;
    }

    private void notifyReceipt(final String messageId, final boolean read) {
        for (final MessageWrapperListener listener : listeners) {
            uiHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (read) {
                        listener.readReceiptReceived(messageId);
                    } else {
                        listener.receivedReceiptReceived(messageId);
                    }
                }
            });
        }
    }

    // ------------------------------------------------------------------ listeners

    private enum Event { EVALUATING, CONNECTED, DISCONNECTED }

    private void notifyDisconnected() {
        notifyNetwork(Event.DISCONNECTED);
    }

    /**
     * One posted task per event. NetworkListeners get all three events, while XmppMonitorListeners
     * get only connected and disconnected.
     */
    private void notifyNetwork(final Event event) {
        uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (NetworkListener listener : networkListeners) {
                    if (event == Event.EVALUATING) {
                        listener.onEvaluatingConnection();
                    } else if (event == Event.CONNECTED) {
                        listener.onConnected();
                    } else {
                        listener.onDisconnected();
                    }
                }
                for (XmppMonitorListener listener : monitorListeners) {
                    if (event == Event.CONNECTED) {
                        listener.onNetworkConnected();
                    } else if (event == Event.DISCONNECTED) {
                        listener.onNetworkDisconnected();
                    }
                }
            }
        });
    }

    private void notifyQuality(final boolean good) {
        uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (NetworkListener listener : networkListeners) {
                    listener.onQualityChange(good);
                }
            }
        });
    }

    @Override
    public void addNetworkListener(XmppMonitorListener networkListener) {
        // There is no duplicate check, unlike addListener, so a listener added twice is notified
        // twice.
        monitorListeners.add(networkListener);
    }

    @Override
    public void addNetworkListener(NetworkListener networkListener) {
        networkListeners.add(networkListener);
    }

    @Override
    public void removeNetworkListener(XmppMonitorListener networkListener) {
        monitorListeners.remove(networkListener);
    }

    @Override
    public void addListener(MessageWrapperListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(MessageWrapperListener listener) {
        listeners.remove(listener);
    }

    /** XMPP ping (XEP-0199). */
    private static final class Ping extends SimpleIQ {
        /**
         * A get IQ sent to the server's domain. Any reply ends the wait in pingServer.
         */
        Ping(Jid to) {
            super("ping", "urn:xmpp:ping");
            setTo(to);
            setType(Type.get);
        }
    }
}
