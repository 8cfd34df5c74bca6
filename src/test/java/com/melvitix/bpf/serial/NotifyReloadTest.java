/*
 * Starts a JMX node that serves a SerialManager and points admin-urls at it. It checks that
 * notifyReload restarts the node's SerialGenerator counter, that a dead URL makes the call throw,
 * and that ignore-notify-err lets the call go on past the dead URL.
 */
package com.melvitix.bpf.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melvitix.bpf.JmxNode;

import javax.management.remote.JMXConnectorServer;

import org.junit.Test;

public class NotifyReloadTest {

    @Test
    public void notifyReloadRestartsTheCounterOfEachNode() throws Exception {
        JMXConnectorServer node = JmxNode.start(new SerialManager(), SerialManagerMBean.OBJECT_NAME);
        // After a reload, the first number is today's date followed by counter 1.
        String first = new NonceGenerator().getDate() + "1";
        try {
            SerialGenerator.take();
            SerialGenerator.take();
            System.setProperty("admin-urls", node.getAddress().toString());
            SerialManager.notifyReload();
            assertEquals(first, SerialGenerator.take());

            // URLs are separated by '|'. The dead URL comes first, so the live node is reached
            // only when errors are ignored.
            System.setProperty("admin-urls", JmxNode.deadUrl() + "|" + node.getAddress());
            try {
                SerialManager.notifyReload();
                fail("a dead node stops the loop");
            } catch (RuntimeException expected) {
            }
            System.setProperty("ignore-notify-err", "true");
            SerialManager.notifyReload();
            assertEquals(first, SerialGenerator.take());
        } finally {
            System.clearProperty("admin-urls");
            System.clearProperty("ignore-notify-err");
            node.stop();
        }
    }
}
