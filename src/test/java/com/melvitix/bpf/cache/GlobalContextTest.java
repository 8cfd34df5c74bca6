/*
 * Exercises GlobalContext as a static, name-keyed store: some names resolve to lazily created
 * beans that stay shared until reset, while put stores any value, which only rebind discards. Both
 * tests share that static state, so they use distinct names, and the second expects "a/list" to
 * come back after rebind.
 */
package com.melvitix.bpf.cache;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class GlobalContextTest {

    @Test
    public void entriesAreSingletonBeansAndResetMakesANewOne() {
        Object list = GlobalContext.get("a/list");
        assertTrue(list instanceof ArrayList);
        assertSame(list, GlobalContext.get("a/list"));
        assertTrue(GlobalContext.get("a/map") instanceof HashMap);
        // A name with no configured bean yields null rather than an exception.
        assertNull(GlobalContext.get("a/none"));

        GlobalContext.reset("a/list");
        Object fresh = GlobalContext.get("a/list");
        assertTrue(fresh instanceof ArrayList);
        // Reset dropped the shared instance, so the next get built a new ArrayList, which is then
        // shared in turn.
        assertNotSame(list, fresh);
        assertSame(fresh, GlobalContext.get("a/list"));
    }

    @Test
    public void putReplacesAndRebindDropsIt() {
        String name = "GlobalContextTest/x/v";
        GlobalContext.put(name, "v1");
        GlobalContext.put(name, "v2");
        assertEquals("v2", GlobalContext.get(name));
        // only names of the file can be reset
        GlobalContext.reset(name);
        assertEquals("v2", GlobalContext.get(name));

        GlobalContext.rebind();
        assertNull(GlobalContext.get(name));
        assertTrue(GlobalContext.get("a/list") instanceof ArrayList);
    }
}
