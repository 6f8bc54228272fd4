/*
 * Runs XmppWrapper against an in-process XMPP server with two users, using proxies for the
 * configuration, storage and analytics interfaces. Each test builds wrappers with wrapper() and
 * turns a wrapper's listener callbacks into a queue with events(). It reads that queue in order
 * through next(), nextMessage() and awaitConnected(), each wait capped at 20 seconds. The tests
 * cover delivery with receipts, delivery to a user who logs in later, and losing and regaining the
 * server, as seen both by the wrapper and by an AndroidNetworkMonitor.
 */
package com.gartabex.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.android.network.AndroidNetworkMonitor;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Message;
import com.gartabex.data.Persona;
import com.gartabex.data.Tptn;
import com.gartabex.data.impl.ConversationImpl;
import com.gartabex.data.impl.XmppContactMethod;
import com.gartabex.messaging.MessageWrapper;
import com.gartabex.network.NetworkMonitorListener;
import com.gartabex.network.UrlHelper;
import com.gartabex.storage.StorageWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.xmpp.VysperServer;

@RunWith(RobolectricTestRunner.class)
public class XmppWrapperTest {
    private VysperServer server;
    /**
     * Holds every wrapper made by wrapper(), so tearDown can destroy each one before the server
     * stops.
     */
    private final List<XmppWrapper> wrappers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new VysperServer("localhost");
        server.addUser("alice", "ticket-a");
        server.addUser("bob", "ticket-b");
        // Started with port 0. The UrlHelper proxy calls getPort each time it is asked, and the
        // reconnect test restarts the server on that same port.
        server.start(0);
    }

    @After
    public void tearDown() {
        for (XmppWrapper wrapper : wrappers) {
            wrapper.destroy();
        }
        server.stop();
    }

    /** A wrapper as the Application builds it; UrlHelper and storage answer what a run configures. */
    private XmppWrapper wrapper() {
        UrlHelper urlHelper = proxy(UrlHelper.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getXmppServerDomain": return "localhost";
                case "getXmppPort": return server.getPort();
                default: return null;
            }
        });
        // The saved configuration sets both xmpp retry settings to 1; any other storage read
        // returns null.
        StorageWrapper storage = proxy(StorageWrapper.class, (proxy, method, args) ->
                method.getName().equals("getSavedConfiguration")
                        ? "{\"xmpp_settings\":{\"retry_frequency\":1,\"retry_cap\":1}}" : null);
        // Passing Runnable::run as the last argument makes each handed task run at once on the
        // calling thread.
        XmppWrapper wrapper = new XmppWrapper(RuntimeEnvironment.getApplication(), storage,
                proxy(NPAnalyticsWrapper.class, (proxy, method, args) -> null), urlHelper, Runnable::run);
        wrappers.add(wrapper);
        return wrapper;
    }

    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(XmppWrapperTest.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /** Records the network events and the received messages and receipts of a wrapper. */
    private static BlockingQueue<Object> events(XmppWrapper wrapper) {
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        wrapper.addNetworkListener(proxy(MessageWrapper.NetworkListener.class, (proxy, method, args) -> {
            // A network event is queued as the method name, plus the first argument if there is
            // one; for example, onQualityChange(true) is queued as "onQualityChangetrue".
            events.add(args == null ? method.getName() : method.getName() + args[0]);
            return null;
        }));
        wrapper.addListener(proxy(MessageWrapper.MessageWrapperListener.class, (proxy, method, args) -> {
            // A message callback queues the Message itself, while other callbacks queue the method
            // name, a space and the first argument, such as "sentReceiptReceived m1". Every
            // message-listener method reached here must take an argument, since args[0] is read
            // without a check.
            events.add(args[0] instanceof Message ? args[0] : method.getName() + " " + args[0]);
            return null;
        }));
        return events;
    }

    private static Object next(BlockingQueue<Object> events) throws InterruptedException {
        Object event = events.poll(20, TimeUnit.SECONDS);
        // A timeout yields the string "timeout" rather than null, so a failing assertEquals shows
        // that value.
        return event == null ? "timeout" : event;
    }

    /** The next message received, past any other event. */
    private static Message nextMessage(BlockingQueue<Object> events) throws InterruptedException {
        Object event = next(events);
        // Network events and receipts that come before the message are dropped from the queue.
        while (!(event instanceof Message) && !event.equals("timeout")) {
            event = next(events);
        }
        return (Message) event;
    }

    /** Waits for a login: evaluating (again for each failed try), a good link, then connected. */
    private static void awaitConnected(BlockingQueue<Object> events) throws InterruptedException {
        // For example, the sequence onEvaluatingConnection, onEvaluatingConnection,
        // onQualityChangetrue, onConnected passes; any other event after the evaluating ones fails
        // the quality assertion.
        assertEquals("onEvaluatingConnection", next(events));
        Object event = next(events);
        while (event.equals("onEvaluatingConnection")) {
            event = next(events);
        }
        assertEquals("onQualityChangetrue", event);
        assertEquals("onConnected", next(events));
    }

    private static Persona persona(String jid) {
        return new Persona() {
            @Override public String getId() { return jid; }
            @Override public String getAvatarUrl() { return null; }
            @Override public ContactMethod getJidContactMethod() {
                // The contact method names this persona as its owner.
                return new XmppContactMethod(jid, ContactMethod.ContactMethodType.JID, null, this);
            }
            @Override public List<Tptn> getTptns() { return Collections.emptyList(); }
        };
    }

    private static void sendText(XmppWrapper from, String to, String id, String text) {
        ConversationImpl conversation = new ConversationImpl();
        conversation.setId("conversation-" + id);
        // A single JID contact method for the recipient, with no owner persona.
        conversation.setContactMethods(Collections.<ContactMethod>singletonList(
                new XmppContactMethod(to, ContactMethod.ContactMethodType.JID, null, null)));
        Message message = new Message();
        message.setId(id);
        message.setContent(new Message.Content(text));
        from.sendMessage(conversation, message, null);
    }

    @Test
    public void textReachesTheOtherUserWithSenderAndBodyAndItsReceiptComesBack() throws Exception {
        XmppWrapper alice = wrapper();
        XmppWrapper bob = wrapper();
        BlockingQueue<Object> aliceEvents = events(alice);
        BlockingQueue<Object> bobEvents = events(bob);
        alice.connect(persona("alice@localhost"), "ticket-a");
        awaitConnected(aliceEvents);
        bob.connect(persona("bob@localhost"), "ticket-b");
        awaitConnected(bobEvents);

        sendText(alice, "bob@localhost", "m1", "hello bob");

        Message received = nextMessage(bobEvents);
        assertEquals("alice@localhost", received.getAuthor().getAddress());
        assertEquals("hello bob", received.getContent().getText());
        // The conversation id the sender set comes through to the receiver unchanged.
        assertEquals("conversation-m1", received.getConversationId());
        // Alice sees two receipts in this order: the sent one, then the received one once bob has
        // the message.
        assertEquals("sentReceiptReceived m1", next(aliceEvents));
        assertEquals("receivedReceiptReceived m1", next(aliceEvents));
    }

    @Test
    public void messageToAnOfflineUserArrivesOnLogin() throws Exception {
        XmppWrapper alice = wrapper();
        BlockingQueue<Object> aliceEvents = events(alice);
        alice.connect(persona("alice@localhost"), "ticket-a");
        awaitConnected(aliceEvents);
        sendText(alice, "bob@localhost", "m2", "while you were away");
        // The sent receipt arrives while bob is still offline.
        assertEquals("sentReceiptReceived m2", next(aliceEvents));

        XmppWrapper bob = wrapper();
        BlockingQueue<Object> bobEvents = events(bob);
        // There is no awaitConnected here: nextMessage skips bob's connection events and waits for
        // the stored message.
        bob.connect(persona("bob@localhost"), "ticket-b");

        Message received = nextMessage(bobEvents);
        assertEquals("alice@localhost", received.getAuthor().getAddress());
        assertEquals("while you were away", received.getContent().getText());
    }

    @Test
    public void droppedConnectionIsReportedAndRestored() throws Exception {
        XmppWrapper alice = wrapper();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network in the shadow, so the monitor sees the device as online.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The monitor is built over alice's wrapper, and its own listener records only method
        // names.
        AndroidNetworkMonitor monitor = new AndroidNetworkMonitor(RuntimeEnvironment.getApplication(), alice);
        BlockingQueue<Object> events = events(alice);
        List<String> monitorEvents = Collections.synchronizedList(new ArrayList<>());
        monitor.registerListener(proxy(NetworkMonitorListener.class, (proxy, method, args) -> {
            monitorEvents.add(method.getName());
            return null;
        }));
        alice.connect(persona("alice@localhost"), "ticket-a");
        awaitConnected(events);
        assertTrue(monitor.isXmppConnected());

        int port = server.getPort();
        server.stop();
        // Stopping the server drops the link, and both the wrapper and the monitor then report it
        // as gone.
        assertEquals("onDisconnected", next(events));
        assertTrue(!alice.isConnected() && !monitor.isXmppConnected());

        server.start(port);
        // The wrapper reconnects by itself, passing through the same evaluating, quality and
        // connected sequence as the first login.
        awaitConnected(events);
        assertTrue(alice.isConnected() && monitor.isXmppConnected());
        // The monitor's listener saw exactly two callbacks, both onConnected: one for each login,
        // with none recorded for the drop.
        assertEquals(Arrays.asList("onConnected", "onConnected"), monitorEvents);
    }
}
