package com.melvitix.bpf.cache;

/**
 * Base of the bounded caches: keeps the capacity and the default expire time, and leaves storage
 * and eviction to subclasses.
 */
public abstract class AbstractCache<K, V> implements Cache<K, V> {

    private final int capacity;

    /**
     * Default expire time in milliseconds, used by the two-argument put.
     */
    protected final long defaultExpire;

    public AbstractCache(int capacity, long defaultExpire) {
        this.capacity = capacity;
        this.defaultExpire = defaultExpire;
    }

    public int capacity() {
        return capacity;
    }

    public long getDefaultExpire() {
        return defaultExpire;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean isFull() {
        return size() >= capacity;
    }

    public int eliminate() {
        return evict();
    }

    /**
     * Evicts some entries.
     *
     * @return the number of evicted entries.
     */
    protected abstract int evict();
}
