/*
 * Four threads each draw 1000 ids from the shared IdGenerator instance. Every id must be unique
 * across all threads, and each thread's own ids must strictly increase.
 */
package com.melvitix.bpf.common.concurrent;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class IdGeneratorTest {

    @Test
    public void idsAreDistinctAndIncreasingAcrossThreads() throws Exception {
        final int[][] ids = new int[4][1000];
        Thread[] threads = new Thread[ids.length];
        for (int t = 0; t < threads.length; t++) {
            final int[] mine = ids[t];
            threads[t] = new Thread(new Runnable() {
                public void run() {
                    for (int i = 0; i < mine.length; i++) {
                        mine[i] = IdGenerator.getInstance().next();
                    }
                }
            });
            threads[t].start();
        }
        Set<Integer> all = new HashSet<Integer>();
        for (int t = 0; t < threads.length; t++) {
            // Join with a timeout so a stuck thread cannot hang the build; its unfilled zeros
            // would then fail the uniqueness check.
            threads[t].join(2000);
            for (int i = 0; i < ids[t].length; i++) {
                // Order is checked only within one thread, since threads interleave their draws.
                assertTrue(i == 0 || ids[t][i] > ids[t][i - 1]);
                // HashSet.add returns false for a repeated id, which fails the test.
                assertTrue(all.add(ids[t][i]));
            }
        }
    }
}
