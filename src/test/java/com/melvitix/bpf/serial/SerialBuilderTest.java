/*
 * Tests SerialBuilder's static take and currentDate. The default builder gives 15-digit numbers
 * with no repeats across many buffered batches. After initialize, a subclass named by the
 * bpf.serial.SerialBuilder property supplies the date, prefix, postfix and batches of counters. A
 * failed initialize keeps the builder already in use.
 */
package com.melvitix.bpf.serial;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class SerialBuilderTest {

    /** A builder named by bpf.serial.SerialBuilder. */
    public static class TestBuilder extends SerialBuilder {
        /**
         * Static, so numbers keep rising across batches and across instances: the first allocate
         * gives 0 to 9, the next gives 10 to 19.
         */
        private static long next;

        protected List<String> allocate() {
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < 10; i++) {
                list.add(String.valueOf(next++));
            }
            return list;
        }
        protected String getDate() { return "D"; }
        protected String getPrefix() { return "P-"; }
        protected String getPostfix() { return "-X"; }
    }

    @Test
    public void defaultBuilderGivesDistinctNumbers() {
        // %tF formats the time as yyyy-MM-dd, the form the default builder's date must take.
        assertEquals(String.format("%tF", System.currentTimeMillis()), SerialBuilder.currentDate());
        Set<String> seen = new HashSet<String>();
        // many batches (surefire sets bpf.serial.buffer=10), some made in one millisecond
        for (int i = 0; i < 5000; i++) {
            String n = SerialBuilder.take();
            assertTrue(n, n.matches("\\d{15}"));
            assertTrue("duplicate " + n, seen.add(n));
        }
    }

    @Test(timeout = 20000)
    public void builderNamedByProperty() throws Exception {
        try {
            System.setProperty("bpf.serial.SerialBuilder", TestBuilder.class.getName());
            SerialBuilder.initialize();
            assertEquals("D", SerialBuilder.currentDate());
            String a = SerialBuilder.take();
            String b = SerialBuilder.take();
            assertTrue(a, a.matches("P-\\d+-X"));
            assertTrue(b, b.matches("P-\\d+-X"));
            assertFalse(a.equals(b));
            // a builder that can't be made leaves the running one in place
            try {
                // Passing SerialBuilder itself makes instantiation fail with
                // InstantiationException, before the running builder is replaced.
                SerialBuilder.initialize(SerialBuilder.class);
                fail();
            } catch (InstantiationException expected) {
            }
            assertTrue(SerialBuilder.take().matches("P-\\d+-X"));
        } finally {
            System.clearProperty("bpf.serial.SerialBuilder");
            // Re-initializing after clearing the property puts the default builder back for the
            // other tests.
            SerialBuilder.initialize();
        }
    }
}
