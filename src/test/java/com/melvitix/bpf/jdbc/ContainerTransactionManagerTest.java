/*
 * Checks that ContainerTransactionManager.getFromContainer returns a transaction manager bound at
 * "java:comp/UserTransaction" in JNDI, and null while nothing is bound there. URLContextFactory is
 * installed as the initial context factory through a system property, which is restored
 * afterwards.
 */
package com.melvitix.bpf.jdbc;

import static org.junit.Assert.*;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Test;

import com.melvitix.bpf.jndi.URLContextFactory;
import com.melvitix.bpf.xact.GlobalTransactionManager;

public class ContainerTransactionManagerTest {

    @Test
    public void managerBoundAtUserTransaction() throws Exception {
        // Saved so the JVM-wide property can be put back, or cleared if it was unset before.
        String old = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, URLContextFactory.class.getName());
        InitialContext ctx = new InitialContext();
        try {
            assertNull(ContainerTransactionManager.getFromContainer());
            ctx.createSubcontext("java:comp");
            GlobalTransactionManager tm = new GlobalTransactionManager();
            ctx.bind("java:comp/UserTransaction", tm);
            assertSame(tm, ContainerTransactionManager.getFromContainer());
        } finally {
            // Destroying the subcontext drops the binding, so later code again sees no
            // "java:comp".
            ctx.destroySubcontext("java:comp");
            if (old == null) {
                System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
            } else {
                System.setProperty(Context.INITIAL_CONTEXT_FACTORY, old);
            }
        }
    }
}
