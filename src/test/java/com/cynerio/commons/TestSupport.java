package com.cynerio.commons;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * Waits and free ports for the tests that run threads and sockets.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Polls the condition every 50 ms until it holds or the time runs out; returns its last value. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked at least once, even with a timeout of 0.
        while (!condition.getAsBoolean()) {
            // No final recheck follows: past the deadline this returns false at once.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** A TCP port that was free on loopback a moment ago. */
    public static int freeTcpPort() throws IOException {
        // Port 0 lets the OS pick a free port. The socket closes before return, so the caller
        // binds it later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A UDP port that was free a moment ago. */
    public static int freeUdpPort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
