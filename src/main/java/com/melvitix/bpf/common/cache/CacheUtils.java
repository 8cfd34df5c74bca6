/*
 * Registers a persistence backend with the shared DefaultCacheFactory instance.
 */
package com.melvitix.bpf.common.cache;

@SuppressWarnings("all")
public abstract class CacheUtils {

    public static void registerBackend(PeristenceBackend back) {
        DefaultCacheFactory.getInstance().addBackend(back);
    }
}
