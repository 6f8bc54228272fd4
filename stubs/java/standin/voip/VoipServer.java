package standin.voip;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the SIP server (registrar and proxy) that the VoIP engine under LinphoneCallStack
 * registers with: an in-process registrar started at an address; it keeps the engines registered
 * there by user and finds the callee of an invite among them. No network, no SIP messages.
 */
public final class VoipServer {

    private static final Map<String, VoipServer> SERVERS = new HashMap<>();

    private final String address;
    private final Map<String, VoipEngine> registered = new HashMap<>();

    private VoipServer(String address) {
        this.address = address;
    }

    /** Starts a server at the address (e.g. "sip.example:5060"), or returns the one running there. */
    public static synchronized VoipServer start(String address) {
        VoipServer server = SERVERS.get(address);
        if (server == null) {
            server = new VoipServer(address);
            SERVERS.put(address, server);
        }
        return server;
    }

    /** Stops the server; engines registered with it stay unreachable until they register elsewhere. */
    public void stop() {
        synchronized (VoipServer.class) {
            SERVERS.remove(address);
        }
        synchronized (this) {
            registered.clear();
        }
    }

    static synchronized VoipServer at(String address) {
        return address == null ? null : SERVERS.get(address);
    }

    /** The user part of a SIP address: "sip:alice@host" and "alice" both give "alice". */
    static String userOf(String sipAddress) {
        String user = sipAddress.startsWith("sip:") ? sipAddress.substring(4) : sipAddress;
        int at = user.indexOf('@');
        return at < 0 ? user : user.substring(0, at);
    }

    synchronized void register(String identity, VoipEngine engine) {
        registered.put(userOf(identity), engine);
    }

    synchronized void unregister(String identity, VoipEngine engine) {
        registered.remove(userOf(identity), engine);
    }

    /** The engine registered for the address's user, or null. */
    public synchronized VoipEngine find(String sipAddress) {
        return registered.get(userOf(sipAddress));
    }
}
