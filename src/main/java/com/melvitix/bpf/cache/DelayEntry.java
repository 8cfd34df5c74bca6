package com.melvitix.bpf.cache;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A cached key and value that expires a given number of nanoseconds after it is made. Entries are
 * ordered by their deadline, and equal only to themselves.
 */
public class DelayEntry<K, V> implements Delayed {

    public final K key;

    public final V value;

    private final long deadline;

    public DelayEntry(K key, V value, long delay) {
        this.key = key;
        this.value = value;
        this.deadline = System.nanoTime() + delay;
    }

    public long getDelay(TimeUnit unit) {
        return unit.convert(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    public int compareTo(Delayed other) {
        long diff = getDelay(TimeUnit.NANOSECONDS) - other.getDelay(TimeUnit.NANOSECONDS);
        return (diff == 0) ? 0 : ((diff < 0) ? -1 : 1);
    }
}
