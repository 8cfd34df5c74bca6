/*
 * Registers a Pool wrapped in AnnotatedMBean and checks that @Description texts on the class, its
 * getters and an operation appear in the MBeanInfo. An attribute without one gets an empty
 * description, and attributes still read through the server.
 */
package com.melvitix.bpf.jmx;

import static org.junit.Assert.*;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class AnnotatedMBeanTest {

    public interface PoolMBean {
        @Description("pool size")
        int getSize();

        @Description("running")
        boolean isRunning();

        String getName();

        @Description("resize the pool")
        void resize(int size);
    }

    @Description("a pool")
    public static class Pool implements PoolMBean {
        public int getSize() { return 3; }
        public boolean isRunning() { return true; }
        public String getName() { return "p"; }
        public void resize(int size) { }
    }

    @Test
    public void descriptionsInMBeanInfo() throws Exception {
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName name = new ObjectName("test:type=Pool");
        server.registerMBean(new AnnotatedMBean(new Pool(), PoolMBean.class), name);
        MBeanInfo info = server.getMBeanInfo(name);
        assertEquals("a pool", info.getDescription());
        for (MBeanAttributeInfo a : info.getAttributes()) {
            // getSize and isRunning surface as "Size" and "Running"; an is-getter counts as a
            // boolean attribute.
            String expected = a.getName().equals("Size") ? "pool size"
                    : a.getName().equals("Running") ? "running" : "";
            assertEquals(a.getName(), expected, a.getDescription());
        }
        // Size, Running and Name; resize is the only operation.
        assertEquals(3, info.getAttributes().length);
        assertEquals("resize the pool", info.getOperations()[0].getDescription());
        assertEquals(3, server.getAttribute(name, "Size"));
    }
}
