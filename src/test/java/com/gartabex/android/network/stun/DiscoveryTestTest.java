/*
 * Runs the STUN discovery test over loopback UDP, once against a StunServer that answers and once
 * against a bound socket that never replies.
 */
package com.gartabex.android.network.stun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import standin.StunServer;

public class DiscoveryTestTest {

    private final InetAddress loopback = InetAddress.getLoopbackAddress();

    @Test
    public void theServerTellsThePublicAddress() throws Exception {
        try (StunServer server = new StunServer()) {
            // Port 0 lets the system pick a free local port; the server is reached on the port it
            // chose. Seen from a loopback server, the public address is the loopback address.
            DiscoveryInfo info = new DiscoveryTest(loopback, 0, "127.0.0.1", server.getPort()).test();

            assertEquals(loopback, info.getPublicIP());
        }
    }

    @Test
    public void aServerThatNeverAnswersMeansBlockedUdpAndNoAddress() throws Exception {
        // Bound but never read, so every request goes unanswered and discovery has to give up.
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress(loopback, 0))) {
            DiscoveryInfo info = new DiscoveryTest(loopback, 0, "127.0.0.1", silent.getLocalPort()).test();

            assertTrue(info.isBlockedUDP());
            assertNull(info.getPublicIP());
        }
    }
}
