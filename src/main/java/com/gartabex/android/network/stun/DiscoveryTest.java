/*
 * test() sends one 20-byte binding request, with no attributes and a random 12-byte transaction
 * id, from a socket bound to the local address and port, then reads answers until one passes
 * readHeader. readHeader skips answers to other transactions and throws on any other malformed or
 * unexpected answer. readMappedAddress then walks the attributes of the accepted answer and hands
 * the chosen address value to readAddress, which writes it into the DiscoveryInfo that test()
 * returns. UDP is marked blocked only when no answer is accepted over all four waits; a malformed
 * datagram ends the test with an exception instead.
 */
package com.gartabex.android.network.stun;

import com.gartabex.android.network.stun.attribute.MessageAttributeException;
import com.gartabex.android.network.stun.header.MessageHeaderParsingException;
import com.gartabex.android.network.stun.util.UtilityException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Finds the public address of a local one with a STUN binding request (RFC 5389) over UDP to the
 * given server, sent again with a doubling wait while no answer comes. The answer's
 * XOR-MAPPED-ADDRESS (or the older MAPPED-ADDRESS) is the public address; no answer at all means
 * UDP is blocked.
 */
public class DiscoveryTest {

    private static final int BINDING_REQUEST = 0x0001;
    private static final int BINDING_SUCCESS = 0x0101;
    private static final int MAGIC_COOKIE = 0x2112A442;
    private static final int MAPPED_ADDRESS = 0x0001;
    private static final int XOR_MAPPED_ADDRESS = 0x0020;
    private static final int HEADER_LENGTH = 20;
    /**
     * Each entry is one send followed by receiving for that many milliseconds, so a silent server
     * gets 100+200+400+800 = 1500 ms in all before UDP counts as blocked.
     */
    private static final int[] WAITS_MILLIS = {100, 200, 400, 800};

    private final InetAddress localAddress;
    private final int localPort;
    private final String stunServer;
    private final int stunPort;

    public DiscoveryTest(InetAddress localAddress, int localPort, String stunServer, int stunPort) {
        this.localAddress = localAddress;
        this.localPort = localPort;
        this.stunServer = stunServer;
        this.stunPort = stunPort;
    }

    public DiscoveryInfo test() throws UtilityException, IOException, MessageAttributeException,
            MessageHeaderParsingException {
        DiscoveryInfo info = new DiscoveryInfo(localAddress);
        // Every resend carries this same id, so an answer to any of the attempts is accepted.
        byte[] transactionId = new byte[12];
        new SecureRandom().nextBytes(transactionId);
        // Header only: type, a length of 0 because no attributes follow, the cookie, then the id,
        // 2+2+4+12 = 20 bytes.
        byte[] request = ByteBuffer.allocate(HEADER_LENGTH).putShort((short) BINDING_REQUEST).putShort((short) 0)
                .putInt(MAGIC_COOKIE).put(transactionId).array();

        // A null localAddress binds the wildcard address and port 0 an ephemeral port;
        // try-with-resources closes the socket on return and on any thrown exception.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(localAddress, localPort))) {
            InetSocketAddress server = new InetSocketAddress(stunServer, stunPort);
            byte[] buffer = new byte[1500];
            for (int wait : WAITS_MILLIS) {
                socket.send(new DatagramPacket(request, request.length, server));
                // Each receive in the inner loop may wait this long again, so a skipped datagram
                // starts the wait over.
                socket.setSoTimeout(wait);
                try {
                    while (true) {
                        DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                        socket.receive(answer);
                        // Wrapping with the received length makes remaining() the datagram's size,
                        // which readHeader compares with the header's length field.
                        ByteBuffer message = ByteBuffer.wrap(answer.getData(), 0, answer.getLength());
                        if (readHeader(message, transactionId)) {
                            readMappedAddress(message, transactionId, info);
                            return info;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // no answer yet: send again
                }
            }
        }
        // Reached only after the last wait expires with no answer accepted.
        info.setBlockedUDP();
        return info;
    }

    /**
     * Reads the header; false for an answer to another transaction (a late one), which is skipped.
     */
    private static boolean readHeader(ByteBuffer message, byte[] transactionId) throws MessageHeaderParsingException {
        if (message.remaining() < HEADER_LENGTH) {
            throw new MessageHeaderParsingException("message of " + message.remaining() + " bytes");
        }
        int type = message.getShort() & 0xffff;
        int length = message.getShort() & 0xffff;
        int cookie = message.getInt();
        byte[] id = new byte[12];
        message.get(id);
        // The length field counts the bytes after the 20-byte header, so a 32-byte datagram must
        // say 12; a mismatch or wrong cookie throws instead of skipping the datagram.
        if (cookie != MAGIC_COOKIE || length != message.remaining()) {
            throw new MessageHeaderParsingException("not a STUN message");
        }
        // Compared before the type, so an error answer to another transaction is skipped while one
        // to this transaction throws.
        if (!Arrays.equals(id, transactionId)) {
            return false;
        }
        if (type != BINDING_SUCCESS) {
            throw new MessageHeaderParsingException("binding answered with message type 0x" + Integer.toHexString(type));
        }
        return true;
    }

    private static void readMappedAddress(ByteBuffer message, byte[] transactionId, DiscoveryInfo info)
            throws MessageAttributeException, UtilityException {
        boolean found = false;
        // Each attribute is a 2-byte type and 2-byte length, then the value; fewer than 4 bytes
        // left ends the walk.
        while (message.remaining() >= 4) {
            int type = message.getShort() & 0xffff;
            int length = message.getShort() & 0xffff;
            if (length > message.remaining()) {
                throw new MessageAttributeException("attribute 0x" + Integer.toHexString(type) + " overruns the message");
            }
            byte[] value = new byte[length];
            message.get(value);
            // Values are padded to a multiple of 4: length 5 skips 3 bytes, length 8 skips 0;
            // capping at the limit lets a last attribute without padding end the loop.
            message.position(Math.min(message.limit(), message.position() + (4 - length % 4) % 4));
            // XOR-MAPPED-ADDRESS wins over MAPPED-ADDRESS, whichever comes first
            if (type == XOR_MAPPED_ADDRESS || (type == MAPPED_ADDRESS && !found)) {
                // Each XOR-MAPPED-ADDRESS overwrites what was set before, while a MAPPED-ADDRESS
                // is used only if nothing was found yet; only the XOR form passes the id, which
                // makes readAddress unmask.
                readAddress(value, type == XOR_MAPPED_ADDRESS ? transactionId : null, info);
                found = true;
            }
        }
        if (!found) {
            throw new MessageAttributeException("no mapped address in the answer");
        }
    }

    /**
     * An address value: reserved byte, family (1 IPv4, 2 IPv6), port, address; XORed with the
     * cookie (and the transaction id for IPv6) when transactionId is given.
     */
    private static void readAddress(byte[] value, byte[] transactionId, DiscoveryInfo info)
            throws MessageAttributeException, UtilityException {
        if (value.length < 4) {
            throw new MessageAttributeException("address attribute of " + value.length + " bytes");
        }
        // Read as a signed byte; anything but 1 or 2 is rejected below, and the value must be
        // exactly 8 bytes for IPv4 or 20 for IPv6.
        int family = value[1];
        int addressLength = family == 1 ? 4 : family == 2 ? 16 : -1;
        if (addressLength < 0 || value.length != 4 + addressLength) {
            throw new UtilityException("address family " + family + " in " + value.length + " bytes");
        }
        int port = ((value[2] & 0xff) << 8) | (value[3] & 0xff);
        byte[] address = Arrays.copyOfRange(value, 4, value.length);
        if (transactionId != null) {
            // The mask is the cookie followed by the id: IPv4 uses only its first 4 bytes, the
            // cookie, and IPv6 uses all 16.
            byte[] mask = ByteBuffer.allocate(16).putInt(MAGIC_COOKIE).put(transactionId).array();
            // The port is masked with the cookie's top half, 0x2112, so an encoded 0x3326 gives
            // port 0x1234.
            port ^= MAGIC_COOKIE >>> 16;
            for (int i = 0; i < address.length; i++) {
                address[i] ^= mask[i];
            }
        }
        try {
            info.setPublic(InetAddress.getByAddress(address), port);
        } catch (UnknownHostException e) {
            throw new UtilityException(e.getMessage());
        }
    }
}
