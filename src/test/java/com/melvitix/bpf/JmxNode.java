/*
 * Starts a private MBeanServer holding one MBean and exposes it through an RMI JMX connector bound
 * to the loopback address, and also makes URLs that no node answers. Stopping the returned
 * connector is left to the caller.
 */
package com.melvitix.bpf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * A node for the remote commands' tests: one MBean behind a JMX connector server on 127.0.0.1.
 */
public final class JmxNode {

    public static JMXConnectorServer start(Object mbean, String name) throws Exception {
        // A new server, not the platform one, so each call's MBean is kept apart from the JVM's
        // own.
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        server.registerMBean(mbean, new ObjectName(name));
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, new RMIServerSocketFactory() {
            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
            }
        });
        // The URL has no port, so the connector takes a free one; once started, getAddress gives
        // the full address.
        JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi://127.0.0.1"), env, server);
        connector.start();
        return connector;
    }

    /**
     * The URL of a node that is down: nothing listens on its port.
     */
    public static String deadUrl() throws IOException {
        ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        // Closed at once, so nothing listens on that port now, though another socket could take it
        // later.
        socket.close();
        return "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + socket.getLocalPort() + "/jmxrmi";
    }

    /**
     * No instances; only the static helpers are used.
     */
    private JmxNode() {
    }
}
