/*
 * Tests cluster messaging over loopback UDP with a Spring context built from context/cluster.xml
 * once for the whole class. start() picks free UDP ports and publishes them as system properties
 * before the context is created. ChatData is the message type: it carries a type id and a text and
 * writes both through its externalization methods. ChatListener collects what arrives. One test
 * sends from bean clusterA and waits for listenerB to receive the message. The other checks
 * existDeadCluster for a reachable peer, for a type with no servers and for a bean whose peer is
 * silent.
 */
package com.cynerio.commons.clustering;

import static com.cynerio.commons.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerio.commons.TestSupport;
import com.cynerio.commons.util.NetworkUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Cluster messaging: two ClusterManager beans on loopback, each naming the other as its peer.
 */
class ClusterManagerTest {

    /** A cluster message: type id 7 and one text field. */
    public static class ChatData extends ClusteringData {
        public static final int TYPE_ID = 7;
        private String text;

        public ChatData() {
            // The text constructor calls this(), so every ChatData carries type id 7 in the
            // inherited typeId field, including one built empty before readExternal fills it.
            typeId = TYPE_ID;
        }

        public ChatData(String text) {
            this();
            this.text = text;
        }

        public String getText() {
            return text;
        }

        @Override
        public void readExternal(DataInputStream in) throws IOException {
            // The base fields are read first, in the same order writeExternal writes them, so the
            // UTF text is read from where it follows them in the stream.
            super.readExternal(in);
            text = in.readUTF();
        }

        @Override
        public void writeExternal(DataOutputStream out) throws IOException {
            super.writeExternal(out);
            out.writeUTF(text);
        }
    }

    /** The program's listener: keeps what arrives. */
    public static class ChatListener implements ClustReceivedDataListener {
        /**
         * A copy-on-write list, so the test thread can poll its size and read entries while
         * arrivals are added to it.
         */
        public final List<ClusteringData> received = new CopyOnWriteArrayList<>();

        @Override
        public void receivedData(ClusteringData data) {
            received.add(data);
        }

        @Override
        public void setClustDataSender(ClustDataSender sender) {
        }
    }

    private static ClassPathXmlApplicationContext ctx;
    private static int portB;

    @BeforeAll
    static void start() throws Exception {
        // Each port was free a moment before and is stored as a system property before the context
        // starts. portB is also kept in a field for the reachability checks and for stop().
        System.setProperty("test.cluster.portA", String.valueOf(TestSupport.freeUdpPort()));
        portB = TestSupport.freeUdpPort();
        System.setProperty("test.cluster.portB", String.valueOf(portB));
        System.setProperty("test.cluster.portC", String.valueOf(TestSupport.freeUdpPort()));
        System.setProperty("test.cluster.deadPort", String.valueOf(TestSupport.freeUdpPort()));
        ctx = new ClassPathXmlApplicationContext("context/cluster.xml");
    }

    @AfterAll
    static void stop() throws Exception {
        ctx.close();
        // Binding portB again throws if closing the context left that port bound, so the class
        // fails in that case.
        new DatagramSocket(portB).close();
    }

    @Test
    void sentDataReachesPeerListener() throws Exception {
        ClusterManager a = ctx.getBean("clusterA", ClusterManager.class);
        ChatListener listenerB = ctx.getBean("listenerB", ChatListener.class);
        // Waits up to 3000 ms for peer B's port to answer before sending, so the message is not
        // sent before the receiver is listening.
        assertTrue(await(() -> NetworkUtil.isUdpConnected("127.0.0.1", portB, null), 3000));

        a.sendClustData(new ChatData("안녕 cluster"));

        // Expects exactly one arrival within 5000 ms. The cast expects the received item to be a
        // ChatData again, carrying the original non-ASCII text unchanged.
        assertTrue(await(() -> listenerB.received.size() == 1, 5000));
        assertEquals("안녕 cluster", ((ChatData) listenerB.received.get(0)).getText());
    }

    @Test
    void deadClusterWhenPeerIsSilentOrTypeHasNoServers() throws Exception {
        ClusterManager a = ctx.getBean("clusterA", ClusterManager.class);
        // Once the peer answers within 3000 ms, type 7 must stop counting as dead. Type 99 has no
        // servers at all and counts as dead.
        assertTrue(await(() -> !a.existDeadCluster(ChatData.TYPE_ID), 3000));
        assertTrue(a.existDeadCluster(99));

        ClusterManager lonely = ctx.getBean("clusterDeadPeer", ClusterManager.class);
        // The bean clusterDeadPeer names a peer that never answers, so type 7 is dead from its
        // point of view.
        assertTrue(lonely.existDeadCluster(ChatData.TYPE_ID));
        // A port that was free a moment ago has no listener, so the UDP reachability check must
        // report false.
        assertFalse(NetworkUtil.isUdpConnected("127.0.0.1", TestSupport.freeUdpPort(), null));
    }
}
