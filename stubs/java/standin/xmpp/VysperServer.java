package standin.xmpp;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.StanzaLoggingFilter;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountCreationException;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.cryptography.TLSContextFactory;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Not a stand-in: starts Apache Vysper 0.7, the served XMPP server that XmppWrapper talks to in runs
 * and tests, in this process on 127.0.0.1 (a free port, or the one given). Accounts live in memory
 * with what a run or test adds, as do messages kept for offline users (XEP-0160); rosters and
 * XMPP ping (XEP-0199) are on; markDisplayed passes a read mark on to a message's author. StartTLS
 * uses the JVM's default key store (javax.net.ssl.keyStore).
 * Stopping and starting again keeps the accounts and the port.
 */
public final class VysperServer {

    private final String domain;
    private final OpenStorageProviderRegistry storage = new MemoryStorageProviderRegistry();
    private XMPPServer server;
    private int port;

    public VysperServer(String domain) {
        this.domain = domain;
        storage.add(new MemoryOfflineStorageProvider());
    }

    /** Creates the account localpart@domain. */
    public void addUser(String localpart, String password) {
        try {
            ((AccountManagement) storage.retrieve(AccountManagement.class))
                    .addUser(new EntityImpl(localpart, domain, null), password);
        } catch (AccountCreationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hands the author of a message the reader's chat marker for it (XEP-0333 "displayed", as the
     * reader's client would send it); kept while the author is offline.
     */
    public synchronized void markDisplayed(String readerJid, String authorJid, String messageId) {
        Stanza marker = StanzaBuilder.createMessageStanza(EntityImpl.parseUnchecked(readerJid),
                EntityImpl.parseUnchecked(authorJid), null, null)
                .startInnerElement("displayed", "urn:xmpp:chat-markers:0").addAttribute("id", messageId)
                .endInnerElement().build();
        try {
            server.getServerRuntimeContext().getStanzaRelay().relay(EntityImpl.parseUnchecked(authorJid), marker,
                    IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
        } catch (DeliveryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts listening on 127.0.0.1 at the given port, or a free one for 0; returns the port. */
    public synchronized int start(int requestedPort) throws Exception {
        port = requestedPort;
        server = new XMPPServer(domain);
        server.setStorageProviderRegistry(storage);
        server.setTLSCertificateInfo(new File(System.getProperty("javax.net.ssl.keyStore")),
                System.getProperty("javax.net.ssl.keyStorePassword"));
        server.addEndpoint(new LoopbackEndpoint());
        server.start();
        final DefaultServerRuntimeContext context = (DefaultServerRuntimeContext) server.getServerRuntimeContext();
        final SSLContext tls = context.getSslContext();
        context.setTlsContextFactory(new TLSContextFactory() {
            @Override
            public SSLContext getSSLContext() {
                return tls12(tls);
            }
        });
        server.addModule(new XmppPingModule());
        return port;
    }

    public synchronized int getPort() {
        return port;
    }

    /** Stops listening; connected clients lose their connection. */
    public synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Vysper's SSL context with its engines held to TLS 1.2: the TLS filter of its MINA 2.0.2
     * predates TLS 1.3 and stalls in a 1.3 handshake.
     */
    private static SSLContext tls12(final SSLContext context) {
        return new SSLContext(new SSLContextSpi() {
            @Override
            protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
                context.init(km, tm, random);
            }

            @Override
            protected SSLSocketFactory engineGetSocketFactory() {
                return context.getSocketFactory();
            }

            @Override
            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return context.getServerSocketFactory();
            }

            @Override
            protected SSLEngine engineCreateSSLEngine() {
                return tls12(context.createSSLEngine());
            }

            @Override
            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                return tls12(context.createSSLEngine(host, port));
            }

            @Override
            protected SSLSessionContext engineGetServerSessionContext() {
                return context.getServerSessionContext();
            }

            @Override
            protected SSLSessionContext engineGetClientSessionContext() {
                return context.getClientSessionContext();
            }
        }, context.getProvider(), "TLSv1.2") {
        };
    }

    private static SSLEngine tls12(SSLEngine engine) {
        engine.setEnabledProtocols(new String[] {"TLSv1.2"});
        return engine;
    }

    /** Vysper's TCP endpoint, bound to the loopback address instead of every address. */
    private final class LoopbackEndpoint implements Endpoint {
        private ServerRuntimeContext context;
        private NioSocketAcceptor acceptor;

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext serverRuntimeContext) {
            context = serverRuntimeContext;
        }

        @Override
        public void start() throws java.io.IOException {
            acceptor = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
            chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            chain.addLast("loggingFilter", new StanzaLoggingFilter());
            acceptor.setFilterChainBuilder(chain);
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
            handler.setServerRuntimeContext(context);
            acceptor.setHandler(handler);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            port = acceptor.getLocalAddress().getPort();
        }

        @Override
        public void stop() {
            acceptor.unbind();
            acceptor.dispose();
        }
    }
}
