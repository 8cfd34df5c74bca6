/*
 * Builds JobExecutor pools in two ways and checks their settings and listeners. ExecutorFactory
 * reads META-INF/executors.xml, resolves a dotted name such as "pay.online.query" to the same pool
 * as "pay.online", falls back to a default pool for unconfigured prefixes, and registers pools as
 * MBeans. JobExecutorFactory builds a pool from a JNDI ResourceRef's string addresses and refuses
 * bad ones. Recorder writes each job's thread name, daemon flag and MDC value into a static queue
 * that the tests poll.
 */
package com.melvitix.bpf.executors;

import static org.junit.Assert.*;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.log4j.MDC;
import org.apache.naming.ResourceRef;
import org.junit.Test;

public class ExecutorFactoryTest {

    /** Named in META-INF/executors.xml and in the reference below. */
    public static class Recorder implements JobListener {
        /**
         * Static because pools create Recorder from its class name, so the test never holds the
         * instance; each test clears the queue first.
         */
        static final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();

        public void beforeExecute(Thread thread, Job job) {
            seen.add(thread.getName() + " " + thread.isDaemon() + " " + MDC.get("k"));
        }

        public void afterExecute(Job job, Throwable t) {
            // Leaving "k" in the MDC after each job shows whether something clears it before the
            // thread's next job: a later beforeExecute would read "v" instead of null.
            MDC.put("k", "v"); // left on the thread for its next job
            seen.add("after");
        }
    }

    private static final Runnable NOOP = new Runnable() {
        public void run() {
        }
    };

    private static String next() throws InterruptedException {
        // Polls with a timeout so a missing event gives null and a failed assertion instead of a
        // hung test.
        return Recorder.seen.poll(2, TimeUnit.SECONDS);
    }

    @Test
    public void poolsFromExecutorsXml() throws Exception {
        Recorder.seen.clear();
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        // The factory registers its pools with this throwaway server; it is reset to null in
        // finally so later tests do not use it.
        ExecutorFactory.setMBeanServer(mbs);
        JobExecutor online = null;
        try {
            online = (JobExecutor) ExecutorFactory.getExecutor("pay.online.query");
            // Looking up the longer name first and then its prefix yields one and the same pool.
            assertSame(online, ExecutorFactory.getExecutor("pay.online"));
            Executor pay = ExecutorFactory.getExecutor("pay.other");
            JobExecutor dflt = (JobExecutor) ExecutorFactory.getExecutor("zz.top");
            assertSame(dflt, ExecutorFactory.getExecutor("zz"));
            assertNotSame(online, pay);
            assertNotSame(pay, dflt);
            // root attributes set the default pool
            assertEquals(2, dflt.getCorePoolSize());
            assertEquals("CallerRunsPolicy", dflt.getRejectedPolicy());
            assertEquals(900, online.getKeepAliveTime());
            // The pattern leaves the domain and other key properties open, pinning only Type and
            // Name.
            Set<ObjectName> names = mbs.queryNames(new ObjectName("*:Type=Executor,Name=pay.online,*"), null);
            assertEquals(1, names.size());
            assertEquals(1, mbs.getAttribute(names.iterator().next(), "CorePoolSize"));
            // the unknown listener class is skipped, Recorder still sees the job
            online.execute(NOOP);
            // Reads as the thread name built from the pool name plus a counter, a daemon thread,
            // and no MDC value for "k" at the job's start.
            assertEquals("pay.online-1 true null", next());
            assertEquals("after", next());
        } finally {
            ExecutorFactory.setMBeanServer(null);
            if (online != null) {
                online.shutdown();
            }
        }
    }

    @Test
    public void poolFromResourceRef() throws Exception {
        Recorder.seen.clear();
        // No factory address is set; JobExecutorFactory is called directly below.
        ResourceRef ref = new ResourceRef(JobExecutor.class.getName(), null, null, null, false);
        ref.add(new StringRefAddr("corePoolSize", "1"));
        ref.add(new StringRefAddr("keepAliveTime", "700"));
        ref.add(new StringRefAddr("threadDaemon", "true"));
        // Listener class names form a comma-separated list; the space after the comma is
        // tolerated.
        ref.add(new StringRefAddr("listeners", ThreadCleaner.class.getName() + ", " + Recorder.class.getName()));
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        JobExecutorFactory.setMBeanServer(mbs);
        JobExecutor ex;
        try {
            // The JNDI name "pool/j11" becomes the pool name, seen both in the ObjectName and in
            // the thread names.
            ex = (JobExecutor) new JobExecutorFactory().getObjectInstance(ref, new CompositeName("pool/j11"), null, null);
        } finally {
            JobExecutorFactory.setMBeanServer(null);
        }
        try {
            assertEquals(1, mbs.queryNames(new ObjectName("*:Type=Executor,Name=pool/j11,*"), null).size());
            assertEquals(700, ex.getKeepAliveTime());
            // one core thread; ThreadCleaner, first, clears what Recorder left in MDC
            for (int i = 0; i < 2; i++) {
                ex.execute(NOOP);
                // Both runs report thread pool/j11-1 with null, so one thread is reused and the
                // "v" that Recorder left after the first job was gone before the second.
                assertEquals("pool/j11-1 true null", next());
                assertEquals("after", next());
            }
        } finally {
            ex.shutdown();
        }
    }

    @Test
    public void resourceRefRefusals() throws Exception {
        JobExecutorFactory factory = new JobExecutorFactory();
        Name name = new CompositeName("pool/bad");
        // A plain Reference, not a ResourceRef, gets null, the JNDI way for a factory to decline.
        assertNull(factory.getObjectInstance(new Reference(JobExecutor.class.getName()), name, null, null));
        // Each pair must be refused with a NamingException: an unknown property, "activeCount", an
        // unsupported queue type, and a listener class that cannot be found.
        String[][] bad = {{"colour", "red"}, {"activeCount", "1"}, {"queueType", "fifo"}, {"listeners", "no.Such"}};
        for (String[] pair : bad) {
            ResourceRef ref = new ResourceRef(JobExecutor.class.getName(), null, null, null, false);
            ref.add(new StringRefAddr(pair[0], pair[1]));
            try {
                factory.getObjectInstance(ref, name, null, null);
                fail(pair[0]);
            } catch (NamingException e) {
            }
        }
    }
}
