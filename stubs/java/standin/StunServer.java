package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * Stand-in for a public STUN server (stun.voip.example): answers each binding request (RFC 5389)
 * on UDP with the address and port it came from, as XOR-MAPPED-ADDRESS. Listens on 127.0.0.1 at a
 * free port.
 */
public class StunServer implements AutoCloseable {
    private static final int MAGIC_COOKIE = 0x2112A442;

    private final DatagramSocket socket;

    public StunServer() throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread thread = new Thread(this::serve, "stun-standin");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                ByteBuffer request = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                if (request.remaining() < 20 || request.getShort() != 0x0001) {
                    continue;
                }
                request.getShort();
                if (request.getInt() != MAGIC_COOKIE) {
                    continue;
                }
                byte[] transactionId = new byte[12];
                request.get(transactionId);
                byte[] address = packet.getAddress().getAddress();
                byte[] mask = ByteBuffer.allocate(16).putInt(MAGIC_COOKIE).put(transactionId).array();
                for (int i = 0; i < address.length; i++) {
                    address[i] ^= mask[i];
                }
                int valueLength = 4 + address.length;
                byte[] answer = ByteBuffer.allocate(20 + 4 + valueLength)
                        .putShort((short) 0x0101).putShort((short) (4 + valueLength))
                        .putInt(MAGIC_COOKIE).put(transactionId)
                        .putShort((short) 0x0020).putShort((short) valueLength)
                        .put((byte) 0).put((byte) (address.length == 4 ? 1 : 2))
                        .putShort((short) (packet.getPort() ^ (MAGIC_COOKIE >>> 16))).put(address)
                        .array();
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a send that failed: the client asks again
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
