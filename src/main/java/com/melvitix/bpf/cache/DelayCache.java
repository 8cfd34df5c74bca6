/*
 * Keeps values in a concurrent map and puts a matching delayed entry for each one into a
 * DelayQueue, so entries leave the cache once their delay runs out. Expired entries are dropped
 * only when something takes them from the queue: the daemon thread from the boolean constructor,
 * or callers of poll and take.
 */
package com.melvitix.bpf.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

public class DelayCache<K, V> extends AbstractCache<K, V> {

    private Map<K, DelayEntry<K, V>> map = new ConcurrentHashMap<K, DelayEntry<K, V>>();

    private DelayQueue<DelayEntry<K, V>> queue = new DelayQueue<DelayEntry<K, V>>();

    private Thread daemonThread ;

    public DelayCache(){
        // Defaults are a capacity of 1000 and a default expire of 60*1000 ms, that is 60 seconds.
        this(1000, 60*1000L);
    }

    public DelayCache(boolean daemon){
        this(1000, 60*1000L);

        // With false no thread runs, so expired values stay readable through get until poll, take
        // or remove clears them.
        if(!daemon) return ;

        Runnable daemonTask = new Runnable(){

            @Override
            public void run() {
                daemonCheck();
            }

        };

        daemonThread = new Thread(daemonTask);
        // As a daemon thread it does not keep the JVM alive; it loops in daemonCheck until
        // interrupted.
        daemonThread.setDaemon(true);
        daemonThread.setName("Cache-Daemon");
        daemonThread.start();
    }

    public DelayCache(int capacity, long defaultExpire) {
        super(capacity, defaultExpire);
    }

    // Blocks on the delay queue and drops each expired entry from the map.
    private void daemonCheck(){
        DelayEntry<K, V> delayItem;
        try {
            while (true){
                delayItem = queue.take();
                if(delayItem != null){
                    // Time's up
                    map.remove(delayItem.key, delayItem);
                }
            }
        } catch (InterruptedException e) {
            System.out.println("interrupted");
        }
    }


    @Override
    protected int evict() {
        return 0;
    }

    public void clear() {
        map.clear();
        queue.clear();
    }

    public void put(K key, V value) {
        // The default expire is read as milliseconds: 60000 ms becomes 60,000,000,000 ns in the
        // new entry.
        put(key, value, defaultExpire, TimeUnit.MILLISECONDS);
    }

    public void put(K key, V value, long expire) {
        put(key, value, expire, TimeUnit.MILLISECONDS);
    }

    public void put(K key, V value, long time, TimeUnit unit) {
        long nanoTime = TimeUnit.NANOSECONDS.convert(time, unit);
        DelayEntry<K, V> newItem = new DelayEntry<K, V>(key, value, nanoTime);
        DelayEntry<K, V> oldItem = map.put(key, newItem);
        if (oldItem != null) {
            // Drops the replaced entry from the queue so only the newest entry for this key waits
            // to expire.
            queue.remove(oldItem);
        }

        queue.put(newItem);
    }

    @Override
    public V get(K key) {
        DelayEntry<K, V> item = map.get(key);
        return (item != null ? item.value : null);
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public DelayEntry<K, V> poll() throws InterruptedException {
        DelayEntry<K, V> delayItem = queue.poll();

        if (delayItem != null) {
            // Time's up. Removed only if the key still holds this entry, not one put since.
            map.remove(delayItem.key, delayItem);
        }
        return delayItem;
    }

    public DelayEntry<K, V> take(long timeout) throws InterruptedException {
        // Waits up to timeout milliseconds for an expired entry and returns null if none appears
        // in that time.
        DelayEntry<K, V> delayItem = queue.poll(timeout, TimeUnit.MILLISECONDS);
        if (delayItem != null) {
            // Time's up. Removed only if the key still holds this entry, not one put since.
            map.remove(delayItem.key, delayItem);
        }


        return delayItem;
    }

    @Override
    public V remove(K key) {
        DelayEntry<K, V> item = map.remove(key);
        if (item != null) {
            queue.remove(item);
            return item.value;
        }

        return null;
    }

    @Override
    public int size() {
        return map.size();
    }
}
