/*
 * Checks caches from DefaultCacheFactory against a counting backend. A key loads once from the
 * backend until flushAll, and entries stored with put skip loading. Each cache name keeps its own
 * entries, an unknown name yields no cache, and a null load surfaces as NoSuchObjectException.
 */
package com.melvitix.bpf.common.cache;

import static org.junit.Assert.*;

import org.junit.Test;

public class OSCacheTest {

    static class Backend extends SampleBackEnd {
        final String name;
        int loads;

        Backend(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * The load count is folded into the value, so the first load of "k" in "OSCacheTest" gives
         * "OSCacheTestk1" and the load after a flush gives "OSCacheTestk2"; "none" returns null to
         * drive the missing-object path.
         */
        public Object getFromPersitence(String key) {
            loads++;
            return "none".equals(key) ? null : name + key + loads;
        }
    }

    @Test
    public void loadsOnceUntilFlushed() throws Exception {
        Backend back = new Backend("OSCacheTest");
        CacheUtils.registerBackend(back);
        Cache cache = DefaultCacheFactory.getInstance().getCache("OSCacheTest");
        Object first = cache.get("k");
        assertEquals("OSCacheTestk1", first);
        assertSame(first, cache.get("k"));
        cache.put("p", "put");
        assertEquals("put", cache.get("p"));
        // One load in total: the repeated get of "k" and the get of the put key never reached the
        // backend.
        assertEquals(1, back.loads);

        // the same key in another cache is its own entry
        Backend other = new Backend("OSCacheTest2");
        CacheUtils.registerBackend(other);
        assertEquals("OSCacheTest2k1", DefaultCacheFactory.getInstance().getCache("OSCacheTest2").get("k"));

        cache.flushAll();
        assertEquals("OSCacheTestk2", cache.get("k"));
        assertNull(DefaultCacheFactory.getInstance().getCache("OSCacheTest-none"));
        try {
            cache.get("none");
            fail();
        } catch (NoSuchObjectException expected) {
        }
    }
}
