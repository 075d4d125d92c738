/*
 * Runs a MINA text-line server on a free loopback port and connects a client session through
 * MinaUtil. The tests check a synchronous request and reply, closing, and a failed connect, and
 * also check NetworkUtil's address parsing. The server answers each line with "echo:" followed by
 * that line. The reply therefore passes through both codec directions in UTF-8, including
 * non-ASCII text. TestSupport supplies the free port and a polling await.
 */
package com.cynerio.commons.util;

import static com.cynerio.commons.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerio.commons.TestSupport;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.jupiter.api.Test;

/**
 * TCP sessions: a MINA echo server and a client session on loopback.
 */
class MinaUtilTest {

    @Test
    void syncSendMessageReturnsEchoedReplyAndCloseDisposesConnector() throws Exception {
        int port = TestSupport.freeTcpPort();
        NioSocketAcceptor server = MinaUtil.createServer(new TextLineCodecFactory(StandardCharsets.UTF_8),
                new IoHandlerAdapter() {
                    @Override
                    public void messageReceived(IoSession session, Object message) {
                        session.write("echo:" + message);
                    }
                }, port);
        try {
            // The client's handler is a bare adapter. The reply comes back as the return value of
            // syncSendMessage, which is given 5000 as its wait limit.
            IoSession session = MinaUtil.createConnectSession("127.0.0.1", port, new IoHandlerAdapter(),
                    new TextLineCodecFactory(StandardCharsets.UTF_8));

            assertEquals("echo:안녕", MinaUtil.syncSendMessage(session, "안녕", 5000));
            // A second send on the same session returns the second reply, so the session stays
            // usable after a synchronous call.
            assertEquals("echo:two", MinaUtil.syncSendMessage(session, "two", 5000));

            // Closing the session is expected to dispose its connector. Disposal can follow the
            // close after a delay, so the state is polled for up to 5000 ms instead of checked
            // once.
            session.closeNow().awaitUninterruptibly();
            assertTrue(await(() -> session.getService().isDisposed(), 5000));
        } finally {
            // The acceptor is disposed in finally, so its port is released even when an assert
            // fails.
            server.dispose();
        }
    }

    @Test
    void connectingToClosedPortThrows() throws Exception {
        // A port just reported free has no listener, so the connect attempt ends in a
        // RuntimeIoException.
        int closedPort = TestSupport.freeTcpPort();
        assertThrows(RuntimeIoException.class, () -> MinaUtil.createConnectSession("127.0.0.1", closedPort,
                new IoHandlerAdapter(), new TextLineCodecFactory(StandardCharsets.UTF_8)));
    }

    @Test
    void networkUtilReadsIpv6SocketAddress() {
        // The IPv6 loopback "::1" comes back in full, uncompressed form.
        InetSocketAddress address = new InetSocketAddress("::1", 8080);
        assertEquals("0:0:0:0:0:0:0:1", NetworkUtil.extractIp(address));
        assertEquals(8080, NetworkUtil.extractPort(address));
    }
}
