/*
 * Checks that ThreadContext holds values per thread, and that JobHunter runs a Runnable with the
 * calling thread's values visible. Afterwards JobHunter clears both ThreadContext and the log4j
 * MDC, even when the job throws.
 */
package com.melvitix.bpf.cache;

import static org.junit.Assert.*;

import com.melvitix.bpf.executors.JobHunter;

import org.apache.log4j.MDC;
import org.junit.Test;

public class ThreadContextTest {

    @Test
    public void valuesArePerThreadAndClearedAfterAJob() throws Exception {
        ThreadContext.put("k", "main");
        // A one-element array lets the anonymous thread hand back what it read; "unset" tells
        // "never ran" apart from a null read.
        final Object[] seen = {"unset"};
        Thread other = new Thread(new Runnable() {
            public void run() {
                seen[0] = ThreadContext.get("k");
                ThreadContext.put("k", "other");
            }
        });
        other.start();
        other.join(2000);
        // Null shows the new thread did not inherit the main thread's value, and the next
        // assertion shows its own put did not leak back.
        assertNull(seen[0]);
        assertEquals("main", ThreadContext.get("k"));

        // the job sees the thread's values; they and the MDC are cleared even when it throws
        MDC.put("m", "x");
        try {
            new JobHunter(new Runnable() {
                public void run() {
                    assertEquals("main", ThreadContext.get("k"));
                    throw new IllegalStateException();
                }
            }).run();
            // Reached only if JobHunter swallowed the job's exception instead of passing it on.
            fail();
        } catch (IllegalStateException expected) {
        }
        assertNull(ThreadContext.get("k"));
        assertNull(MDC.get("m"));
    }
}
