package com.melvitix.bpf.cache;

/**
 * Contract for a bounded, expiring key-value cache. In DelayCache the two-argument put uses
 * getDefaultExpire(), and the expire argument is in milliseconds.
 */
public interface Cache<K, V> {

    /**
     * Method returns Cache current size.
     *
     * @return an int representing Cache current size.
     */
    public int size();

    /**
     * Method returns Cache capacity.
     *
     * @return an int representing Cache capacity.
     */
    public int capacity();

    /**
     * Method returns Cache default expire time.
     *
     * @return an long representing Cache default expire time.
     */
    public long getDefaultExpire();

    /**
     * Method tells whether Cache is empty.
     *
     * @return an boolean representing whether Cache is empty.
     */
    public boolean isEmpty();

    /**
     * Method tells whether Cache is full.
     *
     * @return an boolean representing whether Cache is full.
     */
    public boolean isFull();

    /**
     * Method evict some cache entries.
     *
     * @return an int representing evict entries.
     */
    public int eliminate();

    /**
     * Method put a Map.Entry into Cache.
     *
     * @param key
     * @param value
    */
    public void put(K key, V value);

    /**
     * Method put a Map.Entry into Cache.
     *
     * @param key
     * @param value
     * @param expire
     */
    public void put(K key, V value, long expire);

    /**
     * Method returns a cache Entry.
     *
     * @param key
     * @return an object.
     */
    public V get(K key);

    /**
     * Method removes and returns the value cached under a key.
     *
     * @param key
     * @return the removed value.
     */
    public V remove(K key);

    /**
     * Method clears the Cache.
     */
    public void clear();
}
