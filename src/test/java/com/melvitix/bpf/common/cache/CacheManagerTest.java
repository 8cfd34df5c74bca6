/*
 * Drives CacheManager through a real MBeanServer proxy against a registered SampleBackEnd. It
 * checks that reads are cached and that flushCache forces new objects. It also checks that an
 * unknown cache name reads as null.
 */
package com.melvitix.bpf.common.cache;

import static org.junit.Assert.*;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import org.junit.Test;

public class CacheManagerTest {

    @Test
    public void readFlushReadThroughMBeanServer() throws Exception {
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName name = new ObjectName(CacheManagerMBean.MBEAN_NAME);
        server.registerMBean(new CacheManager(), name);
        // The proxy routes every call through JMX operation dispatch instead of direct method
        // calls, so the CacheManagerMBean interface itself is exercised.
        CacheManagerMBean manager = MBeanServerInvocationHandler.newProxyInstance(server, name,
                CacheManagerMBean.class, false);
        // The backend gets a name of its own so it does not collide with other tests that register
        // SampleBackEnd subclasses.
        CacheUtils.registerBackend(new SampleBackEnd() {
            public String getName() {
                return "CacheManagerTest";
            }
        });

        Object value = manager.getFromCache("CacheManagerTest", "k");
        assertNotNull(value);
        assertSame(value, manager.getFromCache("CacheManagerTest", "k"));
        manager.flushCache("CacheManagerTest");
        Object fresh = manager.getFromCache("CacheManagerTest", "k");
        assertNotSame(value, fresh);

        assertNull(manager.getFromCache("CacheManagerTest-none", "k"));
        // flushing an unknown cache still rebuilds the global context
        manager.flushCache("CacheManagerTest-none");
        // The comparison is against fresh: flushing a name with no cache behind it still makes the
        // next read of the real cache return a new object.
        assertNotSame(fresh, manager.getFromCache("CacheManagerTest", "k"));
    }
}
