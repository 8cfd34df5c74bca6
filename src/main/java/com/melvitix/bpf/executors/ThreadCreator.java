/*
 * Creates pool threads numbered from 1 in creation order under one shared prefix, each with the
 * daemon flag given at construction.
 */
package com.melvitix.bpf.executors;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory of a named pool: its threads are named "name-1", "name-2", ...
 */
public class ThreadCreator implements ThreadFactory {

    private final String name;

    private final boolean daemon;

    /**
     * Atomic, so threads made at the same time still get distinct numbers.
     */
    private final AtomicInteger count = new AtomicInteger();

    /**
     * Threads are non-daemon by default.
     */
    public ThreadCreator(String name) {
        this(name, false);
    }

    public ThreadCreator(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }

}
