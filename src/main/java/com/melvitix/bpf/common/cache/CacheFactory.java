/*
 * Registers persistence backends and looks up caches by name.
 */
package com.melvitix.bpf.common.cache;

public interface CacheFactory {
    void addBackend(PeristenceBackend backend);

    Cache getCache(String name);
}
