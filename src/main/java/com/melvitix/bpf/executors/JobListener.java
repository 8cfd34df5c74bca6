package com.melvitix.bpf.executors;

/**
 * The interface can be used by {@link java.util.concurrent.ThreadPoolExecutor
 * ThreadPoolExecutor} before or after a task execution for monitoring purpose.
 */
public interface JobListener {

	/**
	 * Both executor factories create listeners reflectively, so implementations need an accessible
	 * no-arg constructor.
	 */
	public void beforeExecute(Thread thread, Job job);
	
	public void afterExecute(Job job, Throwable t);
	
}
