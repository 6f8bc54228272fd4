package standin.voip;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the VoIP engine under LinphoneCallStack (Linphone's SIP core, media and audio
 * device: not served, and they can't run here). A plain in-process engine: it registers an
 * identity with the VoipServer at an address and calls engines registered with the same server
 * (the callee rings, accept connects both ends, either end hangs up). No audio: the mic mute flag
 * and the DTMF digits a call receives are recorded. Events reach the listener on the calling
 * thread.
 */
public final class VoipEngine {

    public interface Listener {
        void registrationChanged(VoipEngine engine, boolean registered, String message);

        void callStateChanged(Call call);
    }

    public enum State {
        OUTGOING, RINGING, INCOMING, CONNECTED, RELEASED
    }

    /** One end of a call. */
    public static final class Call {
        private final VoipEngine engine;
        private final String remoteAddress;
        private final String callId;
        private final boolean incoming;
        private final StringBuilder dtmfReceived = new StringBuilder();
        private volatile State state;
        private volatile String reason;
        private Call peer;

        Call(VoipEngine engine, String remoteAddress, String callId, boolean incoming) {
            this.engine = engine;
            this.remoteAddress = remoteAddress;
            this.callId = callId;
            this.incoming = incoming;
        }

        public String getRemoteAddress() {
            return remoteAddress;
        }

        public String getCallId() {
            return callId;
        }

        public boolean isIncoming() {
            return incoming;
        }

        public State getState() {
            return state;
        }

        /** Why the call was released ("declined", "hung up", "not found"), null while it lasts. */
        public String getReason() {
            return reason;
        }

        public synchronized String getDtmfReceived() {
            return dtmfReceived.toString();
        }

        void setState(State newState, String why) {
            if (state == newState || state == State.RELEASED) {
                return;
            }
            state = newState;
            if (newState == State.RELEASED) {
                reason = why;
                engine.calls.remove(this);
            }
            engine.listener.callStateChanged(this);
        }
    }

    private final Listener listener;
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private VoipServer server;
    private String identity;
    private volatile boolean micMuted;

    public VoipEngine(Listener listener) {
        this.listener = listener;
    }

    /** Registers the identity with the server at the address; false if no server runs there. */
    public boolean register(String identity, String serverAddress) {
        VoipServer found = VoipServer.at(serverAddress);
        if (found == null) {
            listener.registrationChanged(this, false, "no SIP server at " + serverAddress);
            return false;
        }
        unregister();
        found.register(identity, this);
        server = found;
        this.identity = identity;
        listener.registrationChanged(this, true, "registered at " + serverAddress);
        return true;
    }

    public void unregister() {
        if (server != null) {
            server.unregister(identity, this);
            server = null;
            listener.registrationChanged(this, false, "unregistered");
        }
    }

    public boolean isRegistered() {
        return server != null && server.find(identity) == this;
    }

    /** Calls the address; the call is released at once ("not found") if nobody there is registered. */
    public Call invite(String address, String callId) {
        Call call = new Call(this, address, callId, false);
        calls.add(call);
        call.setState(State.OUTGOING, null);
        VoipEngine callee = isRegistered() ? server.find(address) : null;
        if (callee == null || callee == this) {
            call.setState(State.RELEASED, "not found");
            return call;
        }
        Call other = new Call(callee, identity, callId, true);
        call.peer = other;
        other.peer = call;
        callee.calls.add(other);
        call.setState(State.RINGING, null);
        other.setState(State.INCOMING, null);
        return call;
    }

    public void accept(Call call) {
        if (call.state == State.INCOMING) {
            call.setState(State.CONNECTED, null);
            call.peer.setState(State.CONNECTED, null);
        }
    }

    public void decline(Call call) {
        release(call, "declined");
    }

    public void terminate(Call call) {
        release(call, "hung up");
    }

    private void release(Call call, String why) {
        call.setState(State.RELEASED, why);
        if (call.peer != null) {
            call.peer.setState(State.RELEASED, why);
        }
    }

    /** The digit reaches the other end of a connected call. */
    public void sendDtmf(Call call, char digit) {
        if (call.state == State.CONNECTED && call.peer != null) {
            synchronized (call.peer) {
                call.peer.dtmfReceived.append(digit);
            }
        }
    }

    public void setMicMuted(boolean muted) {
        micMuted = muted;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public List<Call> getCalls() {
        return new ArrayList<>(calls);
    }
}
