/*
 * Holds the settings of one named pool as plain bean properties with defaults: five core and
 * twenty maximum threads, a one-minute keep-alive, a linked queue of 1000 tasks, the aborting
 * rejection handler and non-daemon threads. The names and defaults match the fields of
 * JobExecutor, but nothing here checks a value: an unknown queue type or policy is kept as given.
 * toString lists every field on one line.
 */
package com.melvitix.bpf.executors;

/**
 * Settings of a named pool, filled from the attributes of executors.xml by bean-property name.
 */
public class ExecutorConfig {

    /**
     * Each default stays in place when executors.xml gives no attribute for it.
     */
    private String name = "default";

    private int corePoolSize = 5;

    private int maximumPoolSize = 20;

    /**
     * In milliseconds.
     */
    private long keepAliveTime = 60000;

    /**
     * "linked", "priority" or "synchronous".
     */
    private String queueType = "linked";

    /**
     * Counts only for the "linked" and "priority" queue types; a "synchronous" queue holds no
     * tasks.
     */
    private int queueCapacity = 1000;

    /**
     * The simple name of a ThreadPoolExecutor handler, such as "CallerRunsPolicy".
     */
    private String rejectedPolicy = "AbortPolicy";

    /**
     * When true, the pool's threads do not keep the JVM alive.
     */
    private boolean threadDaemon = false;

    /**
     * When true, even core threads end after keepAliveTime idle; a keepAliveTime of zero or less
     * cannot be combined with true in a ThreadPoolExecutor.
     */
    private boolean allowCoreThreadTimeout = false;

    /**
     * Comma-separated JobListener class names.
     */
    private String listeners;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public void setMaximumPoolSize(int maximumPoolSize) {
        this.maximumPoolSize = maximumPoolSize;
    }

    public long getKeepAliveTime() {
        return keepAliveTime;
    }

    public void setKeepAliveTime(long keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
    }

    public String getQueueType() {
        return queueType;
    }

    public void setQueueType(String queueType) {
        this.queueType = queueType;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public void setQueueCapacity(int queueCapacity) {
        this.queueCapacity = queueCapacity;
    }

    public String getRejectedPolicy() {
        return rejectedPolicy;
    }

    public void setRejectedPolicy(String rejectedPolicy) {
        this.rejectedPolicy = rejectedPolicy;
    }

    public boolean isThreadDaemon() {
        return threadDaemon;
    }

    public void setThreadDaemon(boolean threadDaemon) {
        this.threadDaemon = threadDaemon;
    }

    public boolean isAllowCoreThreadTimeout() {
        return allowCoreThreadTimeout;
    }

    public void setAllowCoreThreadTimeout(boolean allowCoreThreadTimeout) {
        this.allowCoreThreadTimeout = allowCoreThreadTimeout;
    }

    public String getListeners() {
        return listeners;
    }

    /**
     * Kept as the raw text, commas included.
     */
    public void setListeners(String listeners) {
        this.listeners = listeners;
    }

    @Override
    public String toString() {
        // Unset listeners print as null.
        return "ExecutorConfig[name=" + name + ", corePoolSize=" + corePoolSize
                + ", maximumPoolSize=" + maximumPoolSize + ", keepAliveTime=" + keepAliveTime
                + ", queueType=" + queueType + ", queueCapacity=" + queueCapacity
                + ", rejectedPolicy=" + rejectedPolicy + ", threadDaemon=" + threadDaemon
                + ", allowCoreThreadTimeout=" + allowCoreThreadTimeout
                + ", listeners=" + listeners + "]";
    }

}
