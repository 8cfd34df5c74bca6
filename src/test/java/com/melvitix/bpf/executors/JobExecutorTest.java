/*
 * Tests JobExecutor directly on one-thread pools. Listeners run in order around each job and see
 * it wrapped in a JobHunter along with the job's exception, and a "priority" queue orders jobs by
 * priority, then by timestamp. Unknown policy or queue names are refused. Through an
 * AnnotatedMBean the running pool can be read, resized and retuned, with thread stacks printed and
 * threads interrupted by id. Task records its name in the shared log and can hold its thread on a
 * latch so later tasks queue behind it.
 */
package com.melvitix.bpf.executors;

import static org.junit.Assert.*;

import com.melvitix.bpf.jmx.AnnotatedMBean;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class JobExecutorTest {

    /**
     * Events from pool threads arrive here in order; tests read them with next.
     */
    private final BlockingQueue<String> log = new LinkedBlockingQueue<String>();

    /** Logs its name when run; waits on gate if set; "boom" throws. */
    class Task implements Job {
        final String name;
        final int priority;
        final long timestamp;
        CountDownLatch gate;

        Task(String name, int priority, long timestamp) {
            this.name = name;
            this.priority = priority;
            this.timestamp = timestamp;
        }

        public void run() {
            log.add(name);
            try {
                // Waits at most five seconds for the test to open the gate; a timeout or an
                // interrupt is logged so the test can tell which one ended the wait.
                if (gate != null && !gate.await(5, TimeUnit.SECONDS)) {
                    log.add("timeout");
                }
            } catch (InterruptedException e) {
                log.add("interrupted");
            }
            // Thrown after the name is logged and any gate is passed, so a "boom" task still shows
            // up in the log.
            if (name.equals("boom")) {
                throw new IllegalStateException(name);
            }
        }

        public int getPriority() {
            return priority;
        }

        public long getTimeout() {
            return 0;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getId() {
            return null;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * One core and one maximum thread make execution follow queue order and give every thread a
     * name ending in "-1".
     */
    private static JobExecutor executor(String name) {
        JobExecutor ex = new JobExecutor();
        ex.setName(name);
        ex.setCorePoolSize(1);
        ex.setMaximumPoolSize(1);
        ex.setThreadDaemon(true);
        return ex;
    }

    private String next() throws InterruptedException {
        return log.poll(2, TimeUnit.SECONDS);
    }

    /**
     * The gate keeps the single worker busy until countDown, so every job executed meanwhile waits
     * in the queue.
     */
    private Task blocker() {
        Task task = new Task("blocker", 5, 0);
        task.gate = new CountDownLatch(1);
        return task;
    }

    @Test
    public void listenersAroundWrappedJob() throws Exception {
        JobExecutor ex = executor("j12l");
        // Two listeners tagged "1" and "2" show the order in which listeners are called.
        for (final String n : new String[] {"1", "2"}) {
            ex.addJobListener(new JobListener() {
                public void beforeExecute(Thread thread, Job job) {
                    log.add(n + " before " + thread.getName() + " " + job.getName());
                }

                public void afterExecute(Job job, Throwable t) {
                    log.add(n + " after " + (job instanceof JobHunter) + " " + t);
                }
            });
        }
        try {
            ex.execute(new Task("boom", 5, 0));
            assertEquals("1 before j12l-1 boom", next());
            assertEquals("2 before j12l-1 boom", next());
            assertEquals("boom", next());
            // afterExecute receives the JobHunter wrapper rather than the Task, with the job's
            // exception as t; listeners run in registration order both before and after.
            assertEquals("1 after true java.lang.IllegalStateException: boom", next());
            assertEquals("2 after true java.lang.IllegalStateException: boom", next());
        } finally {
            ex.shutdownNow();
        }
    }

    @Test
    public void priorityQueueTakesHigherThenOlderFirst() throws Exception {
        JobExecutor ex = executor("j12p");
        ex.setQueueType("priority");
        Task blocker = blocker();
        try {
            ex.execute(blocker);
            // Waiting for "blocker" makes sure the worker has taken it, so the next four jobs all
            // sit in the queue.
            assertEquals("blocker", next());
            ex.execute(new Task("low", 1, 1));
            ex.execute(new Task("high-late", 9, 5));
            ex.execute(new Task("mid", 5, 3));
            ex.execute(new Task("high-early", 9, 2));
            blocker.gate.countDown();
            // The two priority-9 jobs come first, timestamp 2 before 5, then priority 5, then
            // priority 1.
            for (String name : new String[] {"high-early", "high-late", "mid", "low"}) {
                assertEquals(name, next());
            }
        } finally {
            ex.shutdownNow();
        }
    }

    @Test
    public void refusesUnknownPolicyAndQueueType() {
        JobExecutor ex = new JobExecutor();
        try {
            ex.setRejectedPolicy("Nope");
            fail();
        } catch (IllegalArgumentException e) {
        }
        try {
            ex.setQueueType("fifo");
            fail();
        } catch (IllegalArgumentException e) {
        }
        // The refused set call leaves the default "AbortPolicy" in place.
        assertEquals("AbortPolicy", ex.getRejectedPolicy());
    }

    @Test
    public void mbeanShowsAndRetunesRunningPool() throws Exception {
        JobExecutor ex = executor("j12m");
        // Capacity 1: with the worker blocked, "a" fills the queue and "b" is rejected.
        ex.setQueueCapacity(1);
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        ObjectName on = new ObjectName("test:name=j12m");
        mbs.registerMBean(new AnnotatedMBean(ex, ExecutorMBean.class), on);
        try {
            ex.execute(blocker());
            assertEquals("blocker", next());
            ex.execute(new Task("a", 5, 0));
            Task b = new Task("b", 5, 0);
            try {
                ex.execute(b);
                fail("queue full, AbortPolicy");
            } catch (RejectedExecutionException e) {
            }
            // ActiveCount 1 is the blocker's thread, and QueueSize 1 is "a".
            assertEquals(1, mbs.getAttribute(on, "ActiveCount"));
            assertEquals(1, mbs.getAttribute(on, "QueueSize"));
            // Raising the capacity on the running pool lets b in; then, under DiscardPolicy, c is
            // dropped silently because the queue is full again, so QueueSize is 2.
            mbs.setAttribute(on, new Attribute("QueueCapacity", 2));
            ex.execute(b);
            mbs.setAttribute(on, new Attribute("RejectedPolicy", "DiscardPolicy"));
            ex.execute(new Task("c", 5, 0));
            assertEquals(2, mbs.getAttribute(on, "QueueSize"));

            String threads = (String) mbs.getAttribute(on, "ActiveThreads");
            // ActiveThreads gives one "id name" line per busy thread, here only the blocker's.
            assertTrue(threads, threads.matches("\\d+ j12m-1\n"));
            Long id = Long.valueOf(threads.substring(0, threads.indexOf(' ')));
            String[] sig = {"long"};
            String stack = (String) mbs.invoke(on, "printStackTrace", new Object[] {id}, sig);
            assertTrue(stack, stack.contains("JobExecutorTest$Task.run"));
            // The test's own thread is not a pool thread, so printStackTrace gives null.
            assertNull(mbs.invoke(on, "printStackTrace", new Object[] {Thread.currentThread().getId()}, sig));

            // a second core thread takes the queue while the blocker still waits
            mbs.setAttribute(on, new Attribute("MaximumPoolSize", 2));
            // Maximum is raised before core, keeping core no larger than maximum at each step.
            mbs.setAttribute(on, new Attribute("CorePoolSize", 2));
            assertEquals("a", next());
            assertEquals("b", next());
            // Interrupting the blocker's thread by id ends its latch wait, which logs
            // "interrupted".
            mbs.invoke(on, "interrupt", new Object[] {id}, sig);
            assertEquals("interrupted", next());
        } finally {
            ex.shutdownNow();
        }
    }
}
