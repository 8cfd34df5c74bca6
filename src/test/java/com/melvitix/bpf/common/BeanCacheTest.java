/*
 * Checks that BeanCache returns metadata only for the exact class it was stored under, and null
 * for any other class.
 */
package com.melvitix.bpf.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class BeanCacheTest {

    @Test
    public void metadataComesBackForItsClassOnly() {
        BeanCache cache = new BeanCache();
        BeanMetaData meta = new BeanMetaData();
        cache.putBeanMetaData(String.class, meta);
        assertSame(meta, cache.getBeanMetaData(String.class));
        assertNull(cache.getBeanMetaData(Integer.class));
    }
}
