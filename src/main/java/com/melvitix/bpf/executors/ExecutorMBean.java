/*
 * Lists what ExecutorFactory and JobExecutorFactory publish over JMX when they wrap a JobExecutor
 * in an AnnotatedMBean with this interface. It exposes pool sizes, counters and shutdown state to
 * read, and lets pool sizes, keep-alive, queue capacity and rejection policy be changed. It also
 * offers interrupt, purge and stack-trace operations.
 */
package com.melvitix.bpf.executors;

/**
 * Management interface of an executor thread pool.
 */
public interface ExecutorMBean {

    public int getCorePoolSize();

    public int getMaximumPoolSize();

    public int getQueueCapacity();
    
    public int getActiveCount();
    
    public int getLargestPoolSize();

    public int getPoolSize();

    public int getQueueSize();

    public long getTaskCount();

    public long getCompletedTaskCount();

    public long getKeepAliveTime();

    public String getActiveThreads();

    public String getRejectedPolicy();
    
    public boolean isShutdown();

    public boolean isTerminated();

    public void setCorePoolSize(int value);

    public void setKeepAliveTime(long value);

    public void setMaximumPoolSize(int value);

    public void setQueueCapacity(int value);

    public void setRejectedPolicy(String policy);

    public void interrupt(long id);

    public void purge();

    public String printStackTrace(long id);

}
