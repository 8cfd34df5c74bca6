/*
 * Checks DelayCache with timed puts: remove takes an entry out of both the map and the expiry
 * queue, an expired entry can still be read until poll or take drains it, a daemon drainer removes
 * expired entries by itself, and a second put of a key keeps the new value past the old entry's
 * deadline.
 */
package com.melvitix.bpf.cache;

import static org.junit.Assert.*;

import org.junit.Test;

public class DelayCacheTest {

    @Test
    public void putGetRemoveAndDrainAfterExpiry() throws Exception {
        DelayCache<String, String> cache = new DelayCache<String, String>();
        long start = System.nanoTime();
        cache.put("a", "1", 100);
        // The delays are in milliseconds: 100 here is the 100000000 ns checked after take.
        cache.put("b", "2", 10);
        assertEquals("1", cache.get("a"));
        assertEquals("2", cache.remove("b"));
        assertNull(cache.get("b"));
        // Nothing has expired yet, so poll returns null at once.
        assertNull(cache.poll());

        // b left the queue too, so a is the first to expire
        DelayEntry<String, String> entry = cache.take(2000);
        assertEquals("a", entry.key);
        assertTrue(System.nanoTime() - start >= 100000000L);
        assertNull(cache.get("a"));

        // an expired entry stays until drained
        cache.put("c", "3", 10);
        Thread.sleep(30);
        assertEquals("3", cache.get("c"));
        assertEquals("c", cache.poll().key);
        assertEquals(0, cache.size());
    }

    @Test
    public void daemonDrainsAndReplacedKeyOutlivesOldExpiry() throws Exception {
        DelayCache<String, String> cache = new DelayCache<String, String>(true);
        cache.put("k", "old", 30);
        cache.put("k", "new");
        cache.put("gone", "x", 60);
        assertEquals("x", cache.get("gone"));
        // Waits at most about 2 seconds (400 × 5 ms) for the daemon to drop the entry before the
        // check below.
        for (int i = 0; i < 400 && cache.get("gone") != null; i++) {
            Thread.sleep(5);
        }
        assertNull(cache.get("gone"));
        assertEquals("new", cache.get("k"));
    }
}
