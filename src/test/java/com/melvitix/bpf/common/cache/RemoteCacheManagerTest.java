/*
 * Starts a JMX node serving a CacheManager and points RemoteCacheManager at it through the
 * "admin-urls" system property. It checks that clearing a cache over JMX makes the local cache
 * reload. An unreachable URL listed first ends the run with an exception, and setting
 * "remote-cache-ignore-err" lets the run go on to the later nodes.
 */
package com.melvitix.bpf.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melvitix.bpf.JmxNode;

import javax.management.remote.JMXConnectorServer;

import org.junit.Test;

public class RemoteCacheManagerTest {

    /**
     * Backend load counter; each cached value is the count at load time, so the value read for "k"
     * shows how many flushes reached this JVM.
     */
    private int loads;

    @Test
    public void flushesLiveNodesAndStopsOrSkipsAtADeadOne() throws Exception {
        CacheUtils.registerBackend(new SampleBackEnd() {
            public String getName() {
                return "remote";
            }

            public Object getFromPersitence(String key) {
                return ++loads;
            }
        });
        Cache cache = DefaultCacheFactory.getInstance().getCache("remote");
        JMXConnectorServer node = JmxNode.start(new CacheManager(), CacheManagerMBean.MBEAN_NAME);
        String live = node.getAddress().toString();
        try {
            cache.get("k");
            System.setProperty("admin-urls", live);
            new RemoteCacheManager().clearCache("remote");
            // 2 means the remote clear flushed the local "remote" cache and forced a second load.
            assertEquals(2, cache.get("k"));

            // URLs are separated by "|" with spaces around it; the dead one comes first, so the
            // live node is reached only if the error is skipped.
            System.setProperty("admin-urls", JmxNode.deadUrl() + " | " + live);
            try {
                new RemoteCacheManager().clearCache("remote");
                fail("a dead node stops the loop");
            } catch (Exception expected) {
            }
            // Still 2: the exception came before the live node was flushed.
            assertEquals(2, cache.get("k"));

            System.setProperty("remote-cache-ignore-err", "true");
            new RemoteCacheManager().clearCache("remote");
            assertEquals(3, cache.get("k"));
        } finally {
            System.clearProperty("admin-urls");
            System.clearProperty("remote-cache-ignore-err");
            node.stop();
        }
    }
}
