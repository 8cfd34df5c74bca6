/*
 * Wraps a Runnable as a Job. When the runnable is itself a Job, priority, timeout, timestamp, id
 * and name come from it; otherwise fixed defaults are returned. run executes the task and then,
 * even if it throws, calls clear from ThreadContext and empties the log4j MDC table. As a result,
 * values set during a job do not stay on the pooled thread.
 */
package com.melvitix.bpf.executors;

import com.melvitix.bpf.cache.ThreadContext;

import java.util.Hashtable;

import org.apache.log4j.MDC;

/**
 * Default job delegate for a runnable, which can be prioritized,
 * timeoutable and identified. 
 */
public class JobHunter extends ThreadContext implements Job {

    private final Runnable runnable;

    /**
     * Zero means not yet set. The first getTimestamp call on a plain Runnable records the current
     * time, and later calls return that same value.
     */
    private long timestamp = 0;
    
    public JobHunter(Runnable runnable) {
    	if (runnable == null) {
    		throw new NullPointerException("Runnable is null");
    	}
        this.runnable = runnable;
    }

    public int getPriority() {
    	if (runnable instanceof Job) {
    		return ((Job)runnable).getPriority();
    	}
    	return 5;
    }

    public long getTimeout() {
    	if (runnable instanceof Job) {
    		return ((Job)runnable).getTimeout();
    	}
        return 0;
    }

    public long getTimestamp() {
    	if (runnable instanceof Job) {
    		return ((Job)runnable).getTimestamp();
    	}
    	return timestamp > 0 ? timestamp : (timestamp = System.currentTimeMillis());
    }

    public String getId() {
    	if (runnable instanceof Job) {
    		return ((Job)runnable).getId();
    	}
        return null;
    }
    
    public String getName() {
    	if (runnable instanceof Job) {
    		return ((Job)runnable).getName();
    	}
        return null;
    }

    /**
     * The cleanup sits in finally so it also runs when the task throws.
     */
    public void run() {
        try {
            runnable.run();
        } finally {
			clear();
			@SuppressWarnings("rawtypes")
			Hashtable table = MDC.getContext();
			if (table != null) {
				table.clear();
			}
        }
    }

}
