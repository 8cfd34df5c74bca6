/*
 * Runs tasks on a ThreadPoolExecutor that is built on first use, taking its queue, thread factory,
 * sizes and rejection handler from the fields at that moment. execute wraps each task in a
 * JobHunter; the inner Pool records the worker thread in running and calls every JobListener
 * around each job, and the thread listing, interrupt and stack dump operations read that map.
 * Settings a ThreadPoolExecutor can change live are written to the pool first and then to the
 * field, under the object's lock. The name, queue type and daemon flag only matter before the pool
 * is built.
 */
package com.melvitix.bpf.executors;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Named thread pool that runs every task wrapped in a {@link JobHunter} and tells its
 * {@link JobListener listeners} before and after each job. It is set up through its setters and
 * starts on first use with the settings it has then; the {@link ExecutorMBean} setters retune it
 * while it runs.
 */
public class JobExecutor extends AbstractExecutorService implements ExecutorMBean {

    /**
     * Higher priority first, then the earlier timestamp. Queued tasks are always JobHunters.
     */
    private static final Comparator<Runnable> PRIORITY_ORDER = new Comparator<Runnable>() {
        // Example: priorities 7 and 3 put 7 first; at equal priority, timestamps 100 and 250 put
        // 100 first.
        public int compare(Runnable first, Runnable second) {
            Job x = (Job) first;
            Job y = (Job) second;
            if (x.getPriority() != y.getPriority()) {
                return (x.getPriority() > y.getPriority()) ? -1 : 1;
            }
            return (x.getTimestamp() == y.getTimestamp()) ? 0 : ((x.getTimestamp() < y.getTimestamp()) ? -1 : 1);
        }
    };

    private String name = "default";

    private int corePoolSize = 5;

    private int maximumPoolSize = 20;

    private long keepAliveTime = 60000;

    private String queueType = "linked";

    /**
     * Volatile because the bounded queues read it on every offer from submitting threads while the
     * MBean setter may change it.
     */
    private volatile int queueCapacity = 1000;

    private String rejectedPolicy = "AbortPolicy";

    private boolean threadDaemon = false;

    private boolean allowCoreThreadTimeout = false;

    /**
     * Copy-on-write, so a listener added while jobs run never disturbs the loops in beforeExecute
     * and afterExecute.
     */
    private final List<JobListener> listeners = new CopyOnWriteArrayList<JobListener>();

    /**
     * The threads running a job now, by thread id.
     */
    private final Map<Long, Thread> running = new ConcurrentHashMap<Long, Thread>();

    /**
     * Null until the first call of pool(); volatile so the double-checked creation publishes a
     * fully set up executor.
     */
    private volatile ThreadPoolExecutor pool;

    /**
     * Read only when the pool is built, as the prefix of its thread names; a later change has no
     * effect.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * "linked" and "priority" queues hold at most queueCapacity tasks; "synchronous" hands each
     * task directly to a thread.
     */
    public void setQueueType(String queueType) {
        // Null or any other text throws, leaving the queue type unchanged.
        if (!"linked".equals(queueType) && !"priority".equals(queueType) && !"synchronous".equals(queueType)) {
            throw new IllegalArgumentException("Unknown queue type: " + queueType);
        }
        this.queueType = queueType;
    }

    public void setThreadDaemon(boolean threadDaemon) {
        this.threadDaemon = threadDaemon;
    }

    /**
     * Synchronized like the creation block in pool(): either the pool is not built yet and will
     * read the field, or it exists and is updated here.
     */
    public synchronized void allowCoreThreadTimeout(boolean value) {
        if (pool != null) {
            pool.allowCoreThreadTimeOut(value);
        }
        allowCoreThreadTimeout = value;
    }

    public void addJobListener(JobListener listener) {
        listeners.add(listener);
    }

    /**
     * Each task is wrapped before it reaches the pool, so the queue, the comparator and the
     * listeners see only JobHunters.
     */
    public void execute(Runnable command) {
        pool().execute(new JobHunter(command));
    }

    /**
     * Before any task, this builds the pool just to shut it down, so isShutdown then returns true.
     */
    public void shutdown() {
        pool().shutdown();
    }

    public List<Runnable> shutdownNow() {
        return pool().shutdownNow();
    }

    /**
     * False before first use, since no pool exists yet.
     */
    public boolean isShutdown() {
        return pool != null && pool.isShutdown();
    }

    public boolean isTerminated() {
        return pool != null && pool.isTerminated();
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return pool().awaitTermination(timeout, unit);
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    /**
     * The pool is set first, so a value ThreadPoolExecutor refuses throws before the field
     * changes.
     */
    public synchronized void setCorePoolSize(int value) {
        if (pool != null) {
            pool.setCorePoolSize(value);
        }
        corePoolSize = value;
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public synchronized void setMaximumPoolSize(int value) {
        if (pool != null) {
            pool.setMaximumPoolSize(value);
        }
        maximumPoolSize = value;
    }

    public long getKeepAliveTime() {
        return keepAliveTime;
    }

    public synchronized void setKeepAliveTime(long value) {
        if (pool != null) {
            pool.setKeepAliveTime(value, TimeUnit.MILLISECONDS);
        }
        keepAliveTime = value;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    /**
     * The queues read the capacity on each offer, so a running pool takes it at once.
     */
    public void setQueueCapacity(int value) {
        // Lowering it below the current queue size removes nothing; offers are refused until the
        // queue drains below the new value.
        queueCapacity = value;
    }

    public String getRejectedPolicy() {
        return rejectedPolicy;
    }

    public synchronized void setRejectedPolicy(String policy) {
        // Built first, so an unknown policy throws before the pool or the field changes.
        RejectedExecutionHandler handler = newHandler(policy);
        if (pool != null) {
            pool.setRejectedExecutionHandler(handler);
        }
        rejectedPolicy = policy;
    }

    public int getActiveCount() {
        // Every statistic reads zero until the pool exists.
        return (pool == null) ? 0 : pool.getActiveCount();
    }

    public int getLargestPoolSize() {
        return (pool == null) ? 0 : pool.getLargestPoolSize();
    }

    public int getPoolSize() {
        return (pool == null) ? 0 : pool.getPoolSize();
    }

    public int getQueueSize() {
        return (pool == null) ? 0 : pool.getQueue().size();
    }

    public long getTaskCount() {
        return (pool == null) ? 0 : pool.getTaskCount();
    }

    public long getCompletedTaskCount() {
        return (pool == null) ? 0 : pool.getCompletedTaskCount();
    }

    /**
     * One line for each thread running a job now: its id and its name.
     */
    public String getActiveThreads() {
        // Gives an empty string when no job is running.
        StringBuilder builder = new StringBuilder();
        for (Thread thread : running.values()) {
            builder.append(thread.getId()).append(' ').append(thread.getName()).append('\n');
        }
        return builder.toString();
    }

    public void interrupt(long id) {
        // An id that is not running a job now is ignored.
        Thread thread = running.get(id);
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Removes cancelled futures from the queue; does nothing before first use.
     */
    public void purge() {
        if (pool != null) {
            pool.purge();
        }
    }

    /**
     * The current stack of a thread running a job, or null when no such thread runs one.
     */
    public String printStackTrace(long id) {
        Thread thread = running.get(id);
        if (thread == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(thread.toString()).append('\n');
        for (StackTraceElement element : thread.getStackTrace()) {
            builder.append("\tat ").append(element).append('\n');
        }
        return builder.toString();
    }

    /**
     * Double-checked: the unlocked read keeps later calls free of the lock, and the second read
     * under the lock stops two threads from each building a pool.
     */
    private ThreadPoolExecutor pool() {
        if (pool == null) {
            synchronized (this) {
                if (pool == null) {
                    BlockingQueue<Runnable> queue;
                    if ("priority".equals(queueType)) {
                        queue = new BoundedPriorityQueue();
                    } else if ("synchronous".equals(queueType)) {
                        queue = new SynchronousQueue<Runnable>();
                    } else {
                        queue = new BoundedLinkedQueue();
                    }
                    ThreadPoolExecutor executor = new Pool(queue);
                    // With the flag true, a keepAliveTime of zero or less makes ThreadPoolExecutor
                    // throw here, and no pool is stored.
                    executor.allowCoreThreadTimeOut(allowCoreThreadTimeout);
                    // Assigned only after setup, so a thread that skips the lock never sees a
                    // half-configured pool.
                    pool = executor;
                }
            }
        }
        return pool;
    }

    /**
     * Maps the simple name of one of the four ThreadPoolExecutor handlers to a new instance; null
     * or any other name throws.
     */
    private static RejectedExecutionHandler newHandler(String policy) {
        if ("AbortPolicy".equals(policy)) {
            return new ThreadPoolExecutor.AbortPolicy();
        } else if ("CallerRunsPolicy".equals(policy)) {
            return new ThreadPoolExecutor.CallerRunsPolicy();
        } else if ("DiscardPolicy".equals(policy)) {
            return new ThreadPoolExecutor.DiscardPolicy();
        } else if ("DiscardOldestPolicy".equals(policy)) {
            return new ThreadPoolExecutor.DiscardOldestPolicy();
        }
        throw new IllegalArgumentException("Unknown rejected policy: " + policy);
    }

    private class Pool extends ThreadPoolExecutor {

        Pool(BlockingQueue<Runnable> queue) {
            // Reads the outer fields now; bad sizes throw from here, such as a maximumPoolSize
            // below corePoolSize.
            super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, queue,
                    new ThreadCreator(name, threadDaemon), newHandler(rejectedPolicy));
        }

        protected void beforeExecute(Thread thread, Runnable task) {
            // Runs on the worker thread before the job; the entry stays until afterExecute removes
            // it.
            running.put(thread.getId(), thread);
            for (JobListener listener : listeners) {
                listener.beforeExecute(thread, (Job) task);
            }
        }

        protected void afterExecute(Runnable task, Throwable t) {
            // afterExecute runs on the same worker thread, also when the job threw, so this id
            // matches the key put in beforeExecute.
            running.remove(Thread.currentThread().getId());
            for (JobListener listener : listeners) {
                listener.afterExecute((Job) task, t);
            }
        }
    }

    /**
     * Takes a task only while fewer than queueCapacity wait.
     */
    private class BoundedLinkedQueue extends LinkedBlockingQueue<Runnable> {

        /**
         * A false return makes the pool add threads up to the maximum, then reject; with 5 core,
         * 20 maximum and capacity 1000, the sixth task waits, and past 1000 waiting, threads 6 to
         * 20 start. The lock keeps concurrent offers from passing the size check together.
         */
        public synchronized boolean offer(Runnable task) {
            return size() < queueCapacity && super.offer(task);
        }
    }

    private class BoundedPriorityQueue extends PriorityBlockingQueue<Runnable> {

        BoundedPriorityQueue() {
            // 11 is only the starting array size; offer sets the bound and the comparator sets the
            // order.
            super(11, PRIORITY_ORDER);
        }

        public synchronized boolean offer(Runnable task) {
            return size() < queueCapacity && super.offer(task);
        }
    }

}
