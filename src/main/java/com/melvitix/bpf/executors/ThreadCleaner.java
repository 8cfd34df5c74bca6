package com.melvitix.bpf.executors;

import com.melvitix.bpf.cache.ThreadContext;
import com.melvitix.bpf.common.cache.ThreadLocalCache;

import java.util.Hashtable;

import org.apache.log4j.MDC;

/**
 * <p>A cleaner listener for cleaning thread local data before and after a job execution:
 * <ul>
 * <li>clear bpf {@link ThreadContext thread context}
 * <li>clear log4j {@link MDC thread context}
 * </ul>
 */
public class ThreadCleaner extends ThreadContext implements JobListener {

    /**
     * MDC is cleared before the job so it never sees values left by an earlier job on the same
     * thread.
     */
    public void beforeExecute(Thread thread, Job job) {
        @SuppressWarnings("rawtypes")
		Hashtable table = MDC.getContext();
        if (table != null) {
            table.clear();
        }
    }

    /**
     * Clears ThreadLocalCache and the inherited thread context; MDC is left for beforeExecute of
     * the next job.
     */
    public void afterExecute(Job job, Throwable t) {
    	ThreadLocalCache.clear();
        clear();
    }

}
