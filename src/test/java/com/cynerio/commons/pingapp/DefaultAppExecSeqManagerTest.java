/*
 * Checks active/standby election between two DefaultAppExecSeqManager beans from ping.xml, which
 * ping each other over UDP on loopback using the server list in the test.ping.servers property.
 * The first test shows the primary active at once and the standby staying inactive while the
 * primary answers, then taking over once the primary stops. The second test checks start rules
 * without a context. Test methods run in name order so the context test goes first.
 */
package com.cynerio.commons.pingapp;

import static com.cynerio.commons.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerio.commons.TestSupport;
import com.cynerio.commons.pingapp.factory.ActiveServerInfoFactory;
import com.cynerio.commons.pingapp.manager.support.DefaultAppExecSeqManager;

import java.net.DatagramSocket;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Active/standby ping: two servers of one program on loopback. The context test runs first,
 * since a started manager keeps the JVM's shared instance.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class DefaultAppExecSeqManagerTest {

    @Test
    void standbyBecomesActiveOncePrimaryStopsAnswering() throws Exception {
        int primaryPort = TestSupport.freeUdpPort();
        // Two free UDP ports on loopback, primary first. primaryPort is kept so the test can later
        // confirm the port was released.
        System.setProperty("test.ping.servers", "127.0.0.1:" + primaryPort + ",127.0.0.1:" + TestSupport.freeUdpPort());
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("context/ping.xml")) {
            DefaultAppExecSeqManager primary = ctx.getBean("primary", DefaultAppExecSeqManager.class);
            DefaultAppExecSeqManager standby = ctx.getBean("standby", DefaultAppExecSeqManager.class);
            // Only the first manager in a JVM starts from afterPropertiesSet.
            standby.startMonitor();

            // The first server in the list is active right after start.
            assertTrue(primary.isCanActive());
            // Gives the standby time to ping, and the primary answers.
            Thread.sleep(3500);
            assertFalse(standby.isCanActive(), "primary answers within recoveryTime");

            primary.stopMonitor();
            // Binding and closing a socket on the primary's port shows stopMonitor released it; a
            // port still in use would make this line throw.
            new DatagramSocket(primaryPort).close();
            // The stopped responder's port is free; the next ping waits out the 10 s receive timeout.
            assertTrue(await(standby::isCanActive, 20000));
        }
    }

    @Test
    void startRulesAndDisabledPing() {
        // With ping turned off, startMonitor makes the manager active without any server list.
        DefaultAppExecSeqManager off = new DefaultAppExecSeqManager();
        off.setUseAppPing(false);
        off.startMonitor();
        assertTrue(off.isCanActive());

        DefaultAppExecSeqManager noServers = new DefaultAppExecSeqManager();
        // No active servers are configured, so start refuses.
        assertThrows(RuntimeException.class, noServers::startMonitor);

        // A server list but no own index or hostnames, so start refuses.
        DefaultAppExecSeqManager noIndex = new DefaultAppExecSeqManager();
        noIndex.setActiveServers("127.0.0.1:1");
        assertThrows(RuntimeException.class, noIndex::startMonitor);

        DefaultAppExecSeqManager unknownHost = new DefaultAppExecSeqManager();
        unknownHost.setActiveServers("127.0.0.1:1");
        // With hostname matching on, start refuses when given these unknown host names.
        unknownHost.setUseHostname(true);
        unknownHost.setHostnames("no-such-host-a,no-such-host-b");
        assertThrows(RuntimeException.class, unknownHost::startMonitor);

        // An entry without ":port" is rejected when the list is parsed.
        assertThrows(RuntimeException.class, () -> ActiveServerInfoFactory.createActiveServerInfoList("127.0.0.1:1,127.0.0.1"));
    }
}
