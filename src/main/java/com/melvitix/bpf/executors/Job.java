package com.melvitix.bpf.executors;

/**
 * 
 * The interface of executor thread pool job, represents a task which can be
 * prioritized, timeoutable and identified. 
 */
public interface Job extends Runnable {

    /**
     * JobHunter reports 5 when the wrapped runnable is not a Job.
     */
    public int getPriority();

    public long getTimeout();

    public long getTimestamp();

    public String getId();

    public String getName();

}
