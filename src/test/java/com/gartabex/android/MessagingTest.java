/*
 * Runs the messaging paths of the started app against a local XMPP server and a backend. Before
 * each test, alice signs up and her client connects, and bob comes online through his own
 * XmppWrapper, whose received messages fill a queue. Tests send from bob or carol and then check
 * what the app stored, the notifications it posted, and the services behind those notifications'
 * actions. The helpers drive the main looper while they wait, because the app posts its work
 * there. Every peer, the app's connection and both servers are torn down after each test.
 */
package com.gartabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.services.BackgroundMessagingService;
import com.gartabex.android.services.BackgroundQuickReplyService;
import com.gartabex.android.services.DirectReplyService;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.impl.PendingMultiMediaMessage;
import com.gartabex.messaging.impl.MessageServiceImpl;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.Response;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;

import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.services.BackgroundNotificationService;
import com.gartabex.android.xmpp.XmppWrapper;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.Persona;
import com.gartabex.data.Tptn;
import com.gartabex.data.impl.ConversationImpl;
import com.gartabex.data.impl.XmppContactMethod;
import com.gartabex.messaging.MessageService;
import com.gartabex.messaging.MessageWrapper;
import com.gartabex.network.UrlHelper;
import com.gartabex.storage.StorageWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;
import standin.xmpp.VysperServer;

/**
 * Messaging as the started app runs it: alice logs in through the app (backend stand-in, Vysper
 * with her service ticket as password), bob talks to her through a second XmppWrapper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MessagingTest {
    /**
     * The domain part matches the domain the XMPP server is started with.
     */
    private static final String BOB = "bob@localhost";
    private static final String CAROL = "carol@localhost";

    private final HostApp app = (HostApp) RuntimeEnvironment.getApplication();
    private VysperServer vysper;
    private BackendServer backend;
    /**
     * Every wrapper made by online is kept here so stopServers can destroy it.
     */
    private final List<XmppWrapper> peers = new ArrayList<>();
    private XmppWrapper bob;
    /**
     * Filled from bob's listener on the XMPP client's side and read here with poll and a timeout.
     */
    private final BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
    private MessageService messages;
    private NotificationManager notifications;

    @Before
    public void startServersAndLogIn() throws Exception {
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        messages = app.getGartaBexAPI().getMessageService();
        vysper = new VysperServer("localhost");
        System.setProperty("gartabex.xmpp_domain", "localhost");
        // start(0) lets the server pick a free port; the port it returns is published for the app
        // before sign-up. Both properties are cleared after the test so they do not leak into the
        // next one.
        System.setProperty("gartabex.xmpp_port", String.valueOf(vysper.start(0)));
        BackendServer server = new BackendServer("localhost");
        // Each service ticket the backend issues becomes an XMPP user, so alice's client can log
        // in with that ticket as password.
        server.serviceTicketListener = vysper::addUser;
        // Read marks the app reports to the backend are passed on to the XMPP server as displayed
        // markers.
        server.readMarkListener = vysper::markDisplayed;
        // a login the XMPP server drops is tried again a second later
        server.setXmppSettings(1, 1);
        server.start("https://gartabex-api.example");
        // Assigned only after start succeeds, so stopServers never stops a backend that was not
        // started.
        backend = server;
        AppRun.signUp(app, "alice");
        waitFor(messages::isConnected);
        bob = online(BOB, "bob-pass", bobInbox);
    }

    @After
    public void stopServers() {
        // Peers are destroyed before the app's client disconnects, and both before the server
        // stops.
        for (XmppWrapper peer : peers) {
            peer.destroy();
        }
        messages.disconnect();
        if (backend != null) {
            backend.stop();
        }
        vysper.stop();
        System.clearProperty("gartabex.xmpp_domain");
        System.clearProperty("gartabex.xmpp_port");
    }

    @Test
    public void aTextFromBobIsStoredAndNotifiedAndItsActionsOpenAndMarkTheConversation() throws Exception {
        sendFromBob("b1", "hi alice");
        Notification notification = awaitNotification(NotificationHandler.MESSAGE_NOTIFICATION);

        Conversation conversation = conversationWith(BOB);
        // One incoming text gives exactly one unread message.
        assertEquals(1, conversation.getNrOfUnreadConversationMessages());
        assertEquals("hi alice", messages.getMessageById("b1").getContent().getText());
        // An exact class check: a plain text must be stored as Message, not as a subclass such as
        // MultiMediaMessage.
        assertEquals(Message.class, messages.getMessageById("b1").getClass());
        // The order matters below: index 0 is Reply and index 1 is mark as read.
        assertEquals(2, notification.actions.length);
        assertEquals(app.getString(R.string.notification_reply), notification.actions[0].title.toString());
        assertEquals(app.getString(R.string.mark_as_read_text), notification.actions[1].title.toString());
        Intent tap = tapOf(NotificationHandler.MESSAGE_NOTIFICATION);
        assertEquals(ConversationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(conversation.getId(), tap.getStringExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID"));
        // the screen it opens lists the message as the database keeps it
        ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class, tap).setup().get();
        // Takes the second child of the first view under the content root as the message list, so
        // this depends on ConversationActivity's layout.
        ListView lines = (ListView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // The item's text is also the failure message; the line must end with ": hi alice".
        assertTrue(String.valueOf(lines.getAdapter().getItem(0)), String.valueOf(lines.getAdapter().getItem(0)).endsWith(": hi alice"));

        // without quick reply, Reply opens the conversation
        runService(BackgroundQuickReplyService.class, notification.actions[0].actionIntent);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(conversation.getId(), opened.getStringExtra(ConversationActivity.BUNDLE_CONVERSATION_ID));

        runService(BackgroundNotificationService.class, notification.actions[1].actionIntent);
        // Polls the stored message until its status is 5, then expects no unread messages and no
        // message notification.
        waitFor(() -> messages.getMessageById("b1").getMessageStatus() == 5);
        assertEquals(0, messages.findConversationById(conversation.getId()).getNrOfUnreadConversationMessages());
        assertNull(shadowOf(notifications).getNotification(NotificationHandler.MESSAGE_NOTIFICATION));
    }

    @Test
    public void withQuickReplyTheReplyTypedIntoTheNotificationReachesBob() throws Exception {
        // The backend checks receipt signatures with the public key, so only a receipt signed with
        // this pair's private key is accepted.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        backend.setReceiptKey(keys.getPublic());
        backend.addProduct("quick_reply", "inapp", "QUICK_REPLY");
        String receipt = "{\"productId\":\"quick_reply\",\"orderId\":\"order-1\"}";
        // SHA1withRSA over the UTF-8 bytes of the receipt JSON; the signature is sent
        // Base64-encoded next to that same receipt text.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(receipt.getBytes(StandardCharsets.UTF_8));
        JsonObject purchase = new JsonObject();
        purchase.addProperty("user_id", app.getGartaBexAPI().getUserService().getLoggedInUser().getUserId());
        purchase.addProperty("product_id", "quick_reply");
        purchase.addProperty("receipt_data", receipt);
        purchase.addProperty("receipt_signature", Base64.getEncoder().encodeToString(signature.sign()));
        backendCall(app.getUrlHelper().getRegisterPurchaseUrl(), UrlHelper.HTTP_POST, purchase);
        // Fetches the user again so the app's copy reflects the purchase before bob's message is
        // notified.
        app.getGartaBexAPI().getUserService().fetchUserSync(null);

        sendFromBob("b2", "are you there?");
        Notification.Action reply = awaitNotification(NotificationHandler.MESSAGE_NOTIFICATION).actions[0];
        // The intent the Reply action would start; it has to target DirectReplyService once quick
        // reply is bought.
        Intent typed = shadowOf(reply.actionIntent).getSavedIntent();
        assertEquals(DirectReplyService.class.getName(), typed.getComponent().getClassName());
        Bundle text = new Bundle();
        text.putCharSequence(DirectReplyService.KEY_TEXT_REPLY, "yes, here");
        // Attaches the typed text to the intent under the reply key, as the system does when the
        // user answers in the notification.
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        // handleIntent runs the service's work on this thread, so the reply has been sent when it
        // returns.
        Robolectric.buildIntentService(DirectReplyService.class, typed).create().handleIntent();

        // Waits up to 20 seconds; null means nothing reached bob, and the next line fails.
        Message received = bobInbox.poll(20, TimeUnit.SECONDS);
        assertNotNull(received);
        assertEquals("yes, here", received.getContent().getText());
        assertEquals(aliceJid(), received.getAuthor().getAddress());
        assertNull(shadowOf(notifications).getNotification(NotificationHandler.MESSAGE_NOTIFICATION));
    }

    @Test
    public void textsFromTwoConversationsStackIntoOneNotificationThatOpensTheList() throws Exception {
        XmppWrapper carol = online(CAROL, "carol-pass", new LinkedBlockingQueue<>());
        sendFromBob("b3", "one");
        awaitNotification(NotificationHandler.MESSAGE_NOTIFICATION);
        send(carol, "c1", "two", null);
        waitFor(() -> messages.getMessageById("c1") != null);
        // After a second conversation gets a message, the notification's tap target is expected to
        // switch from the conversation screen to HomeActivity.
        waitFor(() -> HomeActivity.class.getName().equals(tapOf(NotificationHandler.MESSAGE_NOTIFICATION).getComponent().getClassName()));

        Intent list = tapOf(NotificationHandler.MESSAGE_NOTIFICATION);
        // Defaults to 0, so a missing extra fails the check.
        assertEquals(1, list.getIntExtra("com.android.gartabex.NAVIGATE", 0));
    }

    @Test
    public void mediaWithoutContentIsStillNotified() throws Exception {
        // A media message with no URL or MIME type, handed directly to the notification handler
        // without any XMPP traffic.
        MultiMediaMessage media = new MultiMediaMessage();
        media.setId("b5");
        media.setAuthor(new XmppContactMethod(BOB, ContactMethod.ContactMethodType.JID, null, null));
        app.getGartaBexAPI().getNotificationHandler().createUnknownMediaMessageNotification(conversationWith(BOB), media);

        assertNotNull(shadowOf(notifications).getNotification(NotificationHandler.MESSAGE_NOTIFICATION));
    }

    @Test
    public void aMessageFromABlockedUserIsDropped() throws Exception {
        XmppWrapper carol = online(CAROL, "carol-pass", new LinkedBlockingQueue<>());
        JsonObject block = new JsonObject();
        block.addProperty("jid", CAROL);
        backendCall(app.getUrlHelper().getBlockingUrl(), UrlHelper.HTTP_POST, block);

        // Carol's message goes out first; bob's b4 is then the marker the test waits for before it
        // checks that c2 was never stored.
        send(carol, "c2", "let me in", null);
        sendFromBob("b4", "after carol");
        waitFor(() -> messages.getMessageById("b4") != null);

        assertNull(messages.getMessageById("c2"));
        assertEquals(0, conversationWith(CAROL).getNrOfUnreadConversationMessages());
    }

    @Test
    public void textsThatCannotGoOutAreAllNotifiedAndResendDeliversEachOnceTheLinkIsBack() throws Exception {
        BlockingQueue<Message> carolInbox = new LinkedBlockingQueue<>();
        XmppWrapper carol = online(CAROL, "carol-pass", carolInbox);
        // The port is kept so the server can restart on the same address the clients already use.
        int port = vysper.getPort();
        vysper.stop();
        waitFor(() -> !messages.isConnected());

        messages.sendMessage(conversationWith(BOB), "did you get this?");
        awaitNotification(NotificationHandler.DELIVERY_FAILED_NOTIFICATION);
        messages.sendMessage(conversationWith(CAROL), "and you?");
        // the second failure's notification lists both
        String both = app.getString(R.string.delivery_failed_multiple_conversations);
        // The delivery-failed notification is replaced in place; the wait ends when its title is
        // the text for several conversations.
        waitFor(() -> both.equals(String.valueOf(shadowOf(notifications).getNotification(
                NotificationHandler.DELIVERY_FAILED_NOTIFICATION).extras.getCharSequence(Notification.EXTRA_TITLE))));
        // This notification's action is used after the link is back, so it must be the one
        // covering both messages.
        Notification failure = shadowOf(notifications).getNotification(NotificationHandler.DELIVERY_FAILED_NOTIFICATION);
        vysper.start(port);
        // All three clients must reconnect first, or the resend would fail again.
        waitFor(() -> messages.isConnected() && bob.isConnected() && carol.isConnected());
        Notification.Action resend = failure.actions[0];
        assertEquals(BackgroundMessagingService.ACTION_RESEND, shadowOf(resend.actionIntent).getSavedIntent().getAction());
        // One resend action must deliver both failed texts, each to its own recipient.
        runService(BackgroundMessagingService.class, resend.actionIntent);

        Message received = bobInbox.poll(20, TimeUnit.SECONDS);
        assertNotNull(received);
        assertEquals("did you get this?", received.getContent().getText());
        received = carolInbox.poll(20, TimeUnit.SECONDS);
        assertNotNull(received);
        assertEquals("and you?", received.getContent().getText());
        assertNull(shadowOf(notifications).getNotification(NotificationHandler.DELIVERY_FAILED_NOTIFICATION));
    }

    @Test
    public void anImageIsUploadedWithTheTicketArrivesWithItsUrlAndIsNotifiedAfterItsDownload() throws Exception {
        // A 16 by 16 red PNG in the app's cache directory, used as the attachment.
        File picture = new File(app.getCacheDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        messages.sendMessage(conversationWith(BOB), Collections.singletonList(new PendingMultiMediaMessage(
                picture.getPath(), "image/png", ImageLoaderService.MultiMediaAssetType.ATTACHED_IMAGE)), "look", null);

        Message received = bobInbox.poll(20, TimeUnit.SECONDS);
        assertTrue(received instanceof MultiMediaMessage);
        String mediaUrl = ((MultiMediaMessage) received).getMediaUrl();
        // The uploaded file's URL must lie under the app's media server URL.
        assertTrue(mediaUrl, mediaUrl.startsWith(app.getUrlHelper().getMediaServerURL() + "/"));
        assertEquals("image/png", ((MultiMediaMessage) received).getMimeType());
        assertEquals("look", received.getContent().getText());
        assertEquals("ATTACHED_IMAGE", ((MultiMediaMessage) received).getAssetType());

        // bob sends the picture back: alice's app downloads it before it shows the notification
        HashMap<String, String> media = new HashMap<>();
        media.put("mediaUrl", mediaUrl);
        media.put("mimeType", "image/png");
        media.put("assetType", ImageLoaderService.MultiMediaAssetType.ATTACHED_IMAGE.toString());
        send(bob, "b5", "", media);
        Notification notification = awaitNotification(NotificationHandler.MESSAGE_NOTIFICATION);
        // A picture in the notification shows the image was downloaded before the notification was
        // posted.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(mediaUrl, ((MultiMediaMessage) messages.getMessageById("b5")).getMediaUrl());

        // with the media server gone the upload fails, and so does its message
        backend.stop();
        // Cleared so stopServers does not stop the same backend a second time.
        backend = null;
        messages.sendMessage(conversationWith(BOB), Collections.singletonList(new PendingMultiMediaMessage(
                picture.getPath(), "image/png", ImageLoaderService.MultiMediaAssetType.ATTACHED_IMAGE)), "", null);
        awaitNotification(NotificationHandler.DELIVERY_FAILED_NOTIFICATION);
    }

    @Test
    public void openingAConversationStoresItsNewestHistoryPageFromTheBackend() throws Exception {
        // Two archived messages with timestamps 1000 and 2000: one from bob to alice and one from
        // alice to bob.
        backend.archive("h1", BOB, aliceJid(), null, "older news", 1000L);
        backend.archive("h2", aliceJid(), BOB, null, "my answer", 2000L);
        Conversation conversation = conversationWith(BOB);

        // Asking for the conversation's messages makes the app load the history page; h2 is the
        // message the test waits for.
        messages.getMessagesByConversationId(conversation);
        waitFor(() -> messages.getMessageById("h2") != null);

        assertEquals("older news", messages.getMessageById("h1").getContent().getText());
        // Alice's own archived message is stored as sent.
        assertEquals(MessageServiceImpl.STATUS_SENT, messages.getMessageById("h2").getMessageStatus());
        assertEquals(conversation.getId(), messages.getMessageById("h1").getConversationId());
    }

    // ------------------------------------------------------------------ helpers

    private String aliceJid() {
        return app.getGartaBexAPI().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
    }

    /** A second user's XmppWrapper, logged in; what reaches it goes into the inbox. */
    private XmppWrapper online(String jid, String password, BlockingQueue<Message> inbox) throws Exception {
        // The XMPP user name is the part of the JID before '@'.
        vysper.addUser(jid.substring(0, jid.indexOf('@')), password);
        // Only the domain and port are answered; every other UrlHelper method returns null.
        UrlHelper urlHelper = proxy(UrlHelper.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getXmppServerDomain": return "localhost";
                case "getXmppPort": return vysper.getPort();
                default: return null;
            }
        });
        // Storage answers only getSavedConfiguration, with retry settings of 1 and 1; analytics
        // does nothing, and Runnable::run makes the wrapper run its tasks on the calling thread.
        XmppWrapper wrapper = new XmppWrapper(app, proxy(StorageWrapper.class, (proxy, method, args) ->
                        method.getName().equals("getSavedConfiguration") ? "{\"xmpp_settings\":{\"retry_frequency\":1,\"retry_cap\":1}}" : null),
                proxy(NPAnalyticsWrapper.class, (proxy, method, args) -> null), urlHelper, Runnable::run);
        wrapper.addListener(proxy(MessageWrapper.MessageWrapperListener.class, (proxy, method, args) -> {
            // Any listener call whose first argument is a Message puts that message in the inbox;
            // all other calls are ignored.
            if (args != null && args[0] instanceof Message) {
                inbox.add((Message) args[0]);
            }
            return null;
        }));
        peers.add(wrapper);
        wrapper.connect(persona(jid), password);
        waitFor(wrapper::isConnected);
        return wrapper;
    }

    private void sendFromBob(String id, String text) {
        send(bob, id, text, null);
    }

    private void send(XmppWrapper from, String id, String text, HashMap<String, String> extra) {
        // The conversation's only contact is alice's JID, and the conversation and the message
        // share the given id.
        ConversationImpl conversation = new ConversationImpl();
        conversation.setId(id);
        conversation.setContactMethods(Collections.<ContactMethod>singletonList(
                new XmppContactMethod(aliceJid(), ContactMethod.ContactMethodType.JID, null, null)));
        Message message = new Message();
        message.setId(id);
        message.setContent(new Message.Content(text));
        from.sendMessage(conversation, message, extra);
    }

    private Conversation conversationWith(String jid) {
        return messages.getConversation(new XmppContactMethod(jid, ContactMethod.ContactMethodType.JID, null, null));
    }

    /** A call to the backend as alice, through the app's network service (with her ticket). */
    private JsonObject backendCall(String url, String method, Object body) {
        // Sent through the app's own network service, so the request goes to the backend as alice;
        // the body is parsed as a JsonObject.
        Response response = app.getGartaBexAPI().getNetworkService().send(new GartabexRequest(url, method, body),
                new Response() {
                    @Override
                    public Class<?> getResponseBodyClass() {
                        return JsonObject.class;
                    }
                });
        // Integer division keeps only the status class: for example, 204 / 100 is 2, which passes,
        // and 403 / 100 is 4, which fails with "403".
        assertTrue(String.valueOf(response.getResponseCode()), response.getResponseCode() / 100 == 2);
        return (JsonObject) response.getResponseBody();
    }

    private Notification awaitNotification(int id) throws InterruptedException {
        waitFor(() -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    private Intent tapOf(int notification) {
        return shadowOf(shadowOf(notifications).getNotification(notification).contentIntent).getSavedIntent();
    }

    /** Runs the service a notification action starts, with that action's intent. */
    private static void runService(Class<? extends IntentService> service, PendingIntent action) {
        Robolectric.buildIntentService(service, shadowOf(action).getSavedIntent()).create().handleIntent();
    }

    /** Waits for the condition while the main looper runs what the app posts to it. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round checks the condition, then the 30-second deadline, then runs pending
        // main-looper work and sleeps 20 ms; a missed deadline fails the test with "timed out".
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * A persona with only a JID contact method, no avatar and no Tptns, which is enough for
     * XmppWrapper.connect.
     */
    private static Persona persona(String jid) {
        return new Persona() {
            @Override public String getId() { return jid; }
            @Override public String getAvatarUrl() { return null; }
            @Override public ContactMethod getJidContactMethod() {
                return new XmppContactMethod(jid, ContactMethod.ContactMethodType.JID, null, this);
            }
            @Override public List<Tptn> getTptns() { return Collections.emptyList(); }
        };
    }

    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        // The proxy implements only the given interface, and every call on it goes to the handler.
        return type.cast(Proxy.newProxyInstance(MessagingTest.class.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
