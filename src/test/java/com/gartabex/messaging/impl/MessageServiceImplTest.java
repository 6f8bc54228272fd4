/*
 * Runs two users' MessageServiceImpl instances against a local backend server and an embedded
 * Vysper XMPP server. Proxy StorageWrapper and DatabaseWrapper objects record what each service
 * keeps. start() launches both servers and links them: granted tickets become XMPP passwords, and
 * read marks go to the XMPP server's markDisplayed. side() wires one user's network, user,
 * blocking and message services on a single-thread executor, registers the user and waits for the
 * XMPP connection. Tests send through with() and take arrivals from each side's notified queue
 * with next(). stop() destroys the wrappers, shuts down executors and servers, and clears the
 * system properties.
 */
package com.gartabex.messaging.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.android.R;
import com.gartabex.android.network.UrlHelperImpl;
import com.gartabex.android.xmpp.XmppWrapper;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.XmppContactMethod;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.network.JsonNetwork;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.impl.NetworkServiceImpl;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.Response;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.impl.BlockingServiceImpl;
import com.gartabex.user.impl.UserServiceImpl;
import com.gartabex.util.JidUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;
import standin.xmpp.VysperServer;

/**
 * Two users, each with a MessageServiceImpl on XmppWrapper, talking through Vysper; accounts,
 * tickets and blocks from the backend replacement; storage and database record what is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceImplTest {

    private BackendServer backend;
    private VysperServer xmpp;
    UrlHelper urlHelper;
    private final List<ExecutorService> executors = new ArrayList<>();
    private final List<XmppWrapper> wrappers = new ArrayList<>();

    /** One user's services and what they recorded. */
    static final class Side {
        /**
         * Filled by storage(). A key is the member name without its get, set or save prefix,
         * followed by a persona JID or by the getter's argument.
         */
        final Map<String, Object> stored = new HashMap<>();
        /**
         * Appended to by the database proxy on service threads while the test thread reads and
         * polls it, so each call goes through the synchronized wrapper.
         */
        final List<String> saved = Collections.synchronizedList(new ArrayList<>());
        /**
         * Each element is {conversation, message} from the notification listener; next() takes
         * them in arrival order.
         */
        final BlockingQueue<Object[]> notified = new LinkedBlockingQueue<>();
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        NetworkServiceImpl networkService;
        MessageServiceImpl messageService;
        /**
         * Set to name@localhost by side() once registration has run.
         */
        String jid;
    }

    @Before
    public void setUp() throws Exception {
        start();
    }

    /** Starts the backend replacement and Vysper (XMPP domain localhost, on the port the app is given). */
    void start() throws Exception {
        System.setProperty("gartabex.xmpp_domain", "localhost");
        backend = new BackendServer("localhost");
        // The backend listens at the LIVE endpoint from the app's resources, and UrlHelperImpl is
        // set to LIVE, so the app's requests reach this backend.
        backend.start(RuntimeEnvironment.getApplication().getString(R.string.backend_LIVE));
        urlHelper = new UrlHelperImpl();
        urlHelper.setServerEndpoint(UrlHelper.Environments.LIVE);
        xmpp = new VysperServer("localhost");
        // start(0) leaves the port choice to the server, and the port it returns is published as a
        // system property.
        System.setProperty("gartabex.xmpp_port", String.valueOf(xmpp.start(0)));
        // each ticket the backend grants is the user's XMPP password
        backend.serviceTicketListener = xmpp::addUser;
        // read marks reach the messages' authors over XMPP
        backend.readMarkListener = xmpp::markDisplayed;
    }

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Clients are torn down before the servers they talk to, and the system properties are cleared
     * last so a later test starts without them.
     */
    void stop() {
        for (XmppWrapper wrapper : wrappers) {
            wrapper.destroy();
        }
        for (ExecutorService executor : executors) {
            executor.shutdownNow();
        }
        xmpp.stop();
        backend.stop();
        System.clearProperty("gartabex.xmpp_domain");
        System.clearProperty("gartabex.xmpp_port");
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // type.cast turns the proxy into the one interface it implements without an unchecked
        // cast.
        return type.cast(Proxy.newProxyInstance(MessageServiceImplTest.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /** Tickets kept by persona JID; a quick XMPP retry; other members do nothing. */
    static StorageWrapper storage(Side side) {
        // Checks run in order: the configuration getter first, then any getter with arguments,
        // then a set or save member given a Persona and a value; every other call returns a
        // default.
        return proxy(StorageWrapper.class, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("getSavedConfiguration")) {
                return "{\"xmpp_settings\":{\"retry_frequency\":1,\"retry_cap\":1}}";
            }
            if (name.startsWith("get") && args != null) {
                // getX(a) reads the key "X" followed by a. It finds what saveX(persona, v) or
                // setX(persona, v) stored when a equals that persona's JID.
                return side.stored.get(name.substring(3) + args[0]);
            }
            if (args != null && args.length > 1 && args[0] instanceof Persona) {
                side.stored.put(name.replaceFirst("^(set|save)", "") + JidUtil.getJid(((Persona) args[0]).getJidContactMethod()), args[1]);
            }
            // Defaults by return type: false for boolean, 0 for int, null otherwise. A proxy
            // cannot return null for a primitive return type.
            return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
        });
    }

    /** Records each save as "method conversation-id [text status]"; unread counts kept per conversation. */
    private static DatabaseWrapper database(Side side) {
        // Unread counts live in this map, one map per database proxy, keyed by conversation id.
        Map<String, Integer> unread = new HashMap<>();
        return proxy(DatabaseWrapper.class, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("saveConversation")) {
                side.saved.add(name + " " + ((Conversation) args[0]).getId());
            } else if (name.equals("saveMessage")) {
                Message message = (Message) args[0];
                side.saved.add(name + " " + ((Conversation) args[1]).getId() + " " + message.getContent().getText()
                        + " " + message.getMessageStatus());
            } else if (name.equals("incrementConversationUnreadMessageCount")) {
                // merge returns the new count: the first increment for a conversation gives 1, the
                // second 2.
                return unread.merge(((Conversation) args[0]).getId(), 1, Integer::sum);
            }
            // Any other member answers true if it returns boolean, 0 if int, and null otherwise,
            // so every lookup finds nothing.
            return method.getReturnType() == boolean.class ? true : method.getReturnType() == int.class ? 0 : null;
        });
    }

    /** Registers the user at the backend, gives it an XMPP account with its ticket and waits for the login. */
    private Side side(String name) throws Exception {
        Side side = new Side();
        return side(name, side, storage(side), database(side));
    }

    /**
     * Package-visible so the database test can pass a real StorageImpl and DatabaseImpl. The
     * executor is registered for shutdown before any service can use it.
     */
    Side side(String name, Side side, StorageWrapper storage, DatabaseWrapper database) throws Exception {
        executors.add(side.executor);
        side.networkService = new NetworkServiceImpl(JsonNetwork.wrapper(null), storage, urlHelper, null);
        // Callbacks run inline on the calling thread, while background work goes to the side's
        // executor.
        UserServiceImpl userService = new UserServiceImpl(null, side.networkService, storage, Runnable::run,
                side.executor, null, null, urlHelper, null, null, null);
        side.networkService.setUserService(userService);
        XmppWrapper wrapper = new XmppWrapper(RuntimeEnvironment.getApplication(), storage,
                proxy(NPAnalyticsWrapper.class, (proxy, method, args) -> null), urlHelper, Runnable::run);
        wrappers.add(wrapper);
        NotificationHandlerWrapper notifications = proxy(NotificationHandlerWrapper.class, (proxy, method, args) -> null);
        side.messageService = new MessageServiceImpl(storage, database, side.networkService, userService, null,
                null, wrapper, side.executor, Runnable::run, null, urlHelper, notifications, null, null, null,
                new BlockingServiceImpl(side.networkService, urlHelper, Runnable::run));
        side.messageService.addNotificationListener((conversation, message) -> side.notified.add(new Object[] {conversation, message}));
        userService.registerUser(name, "secret-" + name, null, "en", "USD", 0, "android", null, false);
        // An empty task on the single-thread executor completes only after tasks queued before it,
        // such as registration's, have run.
        side.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        side.jid = name + "@localhost";
        // Connects to the Vysper port, then polls up to 200 times at 100 ms, about 20 seconds,
        // before asserting.
        side.messageService.setAddressAndPort("localhost", xmpp.getPort());
        for (int i = 0; i < 200 && !side.messageService.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertTrue(name + " connected", side.messageService.isConnected());
        return side;
    }

    static Conversation with(Side from, Side to) {
        // Builds a JID contact method for the receiver on each call and asks the sender's service
        // for the matching conversation.
        return from.messageService.getConversation(new XmppContactMethod(to.jid, ContactMethod.ContactMethodType.JID, null, null));
    }

    static Object[] next(Side side) throws InterruptedException {
        // Waits up to 20 seconds. On timeout it returns {null, null} rather than null, so callers
        // index without a check and the failure surfaces in their assertion or cast use.
        Object[] notified = side.notified.poll(20, TimeUnit.SECONDS);
        return notified == null ? new Object[] {null, null} : notified;
    }

    @Test
    public void sentTextArrivesIsStoredUnreadAndReachesTheNotificationListener() throws Exception {
        Side alice = side("alice");
        Side bob = side("bob");

        alice.messageService.sendMessage(with(alice, bob), "hello bob");
        alice.messageService.sendMessage(with(alice, bob), "still there?");

        Object[] first = next(bob);
        Object[] second = next(bob);
        Conversation conversation = (Conversation) second[0];
        Message message = (Message) second[1];
        assertEquals("alice@localhost", conversation.getId());
        // The conversation from the second notification already counts both unread texts.
        assertEquals(2, conversation.getNrOfUnreadConversationMessages());
        assertEquals("hello bob", ((Message) first[1]).getContent().getText());
        assertEquals("still there?", message.getContent().getText());
        assertEquals(MessageServiceImpl.STATUS_RECEIVED_UNREAD, message.getMessageStatus());
        // Saved entries read "saveMessage conversation text status", with the status as a raw
        // number: 4 in Bob's record of the incoming text, 0 in Alice's first record of her own.
        assertTrue(bob.saved.toString(), bob.saved.contains("saveMessage alice@localhost still there? 4"));
        assertTrue(alice.saved.toString(), alice.saved.contains("saveMessage bob@localhost hello bob 0"));
        // The sender's copy follows the receipts: handed to the server, then received.
        for (int i = 0; i < 100 && !alice.saved.contains("saveMessage bob@localhost still there? 2"); i++) {
            Thread.sleep(100);
        }
        assertTrue(alice.saved.toString(), alice.saved.contains("saveMessage bob@localhost still there? 2"));
    }

    @Test
    public void messageToABlockedContactIsNotSent() throws Exception {
        Side alice = side("alice");
        Side bob = side("bob");
        Map<String, String> block = Collections.singletonMap("jid", bob.jid);
        // The block runs on Alice's executor and is awaited, so it is in place before the blocked
        // send.
        alice.executor.submit(() -> alice.networkService.send(
                new GartabexRequest(urlHelper.getBlockingUrl(), UrlHelper.HTTP_POST, block), new StatusResponse())).get();

        // Only the text sent after the DELETE reaches Bob, and no save recorded at Alice contains
        // the blocked text.
        alice.messageService.sendMessage(with(alice, bob), "you won't see this");
        alice.executor.submit(() -> alice.networkService.send(new GartabexRequest(
                urlHelper.getBlockingUrl() + "?jid=" + bob.jid, UrlHelper.HTTP_DELETE, new HashMap<String, String>()),
                new StatusResponse())).get();
        alice.messageService.sendMessage(with(alice, bob), "unblocked now");

        assertEquals("unblocked now", ((Message) next(bob)[1]).getContent().getText());
        assertTrue(alice.saved.toString(), !alice.saved.toString().contains("you won't see this"));
    }

    /**
     * Names Object as the body class, so JsonNetwork parses any JSON answer into generic Gson
     * values. The block tests only need the request to complete.
     */
    static final class StatusResponse extends Response {
        @Override
        public Class<?> getResponseBodyClass() {
            return Object.class;
        }
    }
}
