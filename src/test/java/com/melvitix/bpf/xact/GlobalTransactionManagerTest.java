/*
 * Tests GlobalTransactionManager against proxy XAResources that log each XA call they receive, so
 * each test checks the order of calls. Commit runs prepare, then a two-phase commit. Rollback and
 * rollback-only skip prepare. Suspend detaches a transaction that resume reattaches once. A
 * timeout rolls back by itself. A thread that dies with an exception has its transaction rolled
 * back.
 */
package com.melvitix.bpf.xact;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.transaction.InvalidTransactionException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.junit.Test;

public class GlobalTransactionManagerTest {

    /** An XAResource that appends the name of each XA call to log. */
    static XAResource recorder(final StringBuffer log) {
        return (XAResource) Proxy.newProxyInstance(GlobalTransactionManagerTest.class.getClassLoader(),
                new Class<?>[] {XAResource.class}, new InvocationHandler() {
                    // Object methods such as equals and hashCode run on the handler itself, so
                    // they are not logged.
                    public Object invoke(Object p, Method m, Object[] a) throws Exception {
                        if (m.getDeclaringClass() == Object.class) {
                            return m.invoke(this, a);
                        }
                        log.append(m.getName()).append(' ');
                        // a[1] is commit's onePhase flag. Throwing on true fails the test if the
                        // manager commits in one phase after preparing.
                        if (m.getName().equals("commit") && Boolean.TRUE.equals(a[1])) {
                            throw new XAException(XAException.XAER_PROTO); // one-phase after prepare
                        }
                        // Returning XA_OK from prepare votes to commit; the other calls return
                        // null.
                        return m.getName().equals("prepare") ? Integer.valueOf(XAResource.XA_OK) : null;
                    }
                });
    }

    @Test
    public void commitAndRollbackDriveResources() throws Exception {
        GlobalTransactionManager tm = new GlobalTransactionManager();
        StringBuffer a = new StringBuffer(), b = new StringBuffer(), c = new StringBuffer();
        tm.begin();
        tm.getTransaction().enlistResource(recorder(a));
        tm.commit();
        // 'start end' shows the resource was started on enlistment and ended before prepare.
        assertEquals("start end prepare commit ", a.toString());
        assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());

        tm.begin();
        tm.getTransaction().enlistResource(recorder(b));
        tm.rollback();
        assertEquals("start end rollback ", b.toString());
        assertNull(tm.getTransaction());

        // rollback-only: commit rolls back, then fails
        tm.begin();
        tm.getTransaction().enlistResource(recorder(c));
        tm.setRollbackOnly();
        try {
            tm.commit();
            fail();
        } catch (RollbackException expected) {
        }
        // No prepare or commit is logged: with rollback-only set, commit goes straight to rollback
        // and then throws.
        assertEquals("start end rollback ", c.toString());
    }

    @Test
    public void suspendAndResume() throws Exception {
        GlobalTransactionManager tm = new GlobalTransactionManager();
        StringBuffer log = new StringBuffer();
        assertNull(tm.suspend()); // no transaction
        tm.begin();
        tm.getTransaction().enlistResource(recorder(log));
        Transaction tx = tm.suspend();
        assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
        try {
            // A GlobalTransaction that is not the suspended one is refused.
            tm.resume(new GlobalTransaction(5));
            fail();
        } catch (InvalidTransactionException expected) {
        }
        tm.resume(tx);
        assertSame(tx, tm.getTransaction());
        tm.commit();
        assertEquals("start end prepare commit ", log.toString());
        try {
            tm.resume(tx); // only once
            fail();
        } catch (InvalidTransactionException expected) {
        }
    }

    @Test
    public void timedOutTransactionIsRolledBack() throws Exception {
        GlobalTransactionManager tm = new GlobalTransactionManager();
        StringBuffer log = new StringBuffer();
        // The timeout is one second. The loop waits up to 60 times 100 ms, about six seconds, for
        // the status to reach ROLLEDBACK.
        tm.setTransactionTimeout(1);
        tm.begin();
        tm.getTransaction().enlistResource(recorder(log));
        for (int i = 0; i < 60 && tm.getStatus() != Status.STATUS_ROLLEDBACK; i++) {
            Thread.sleep(100);
        }
        assertEquals("start end rollback ", log.toString());
        try {
            tm.commit();
            fail();
        } catch (RollbackException expected) {
        }
    }

    @Test
    public void uncaughtExceptionRollsBack() throws Exception {
        final GlobalTransactionManager tm = new GlobalTransactionManager();
        final StringBuffer log = new StringBuffer();
        // Begins and enlists on its own thread, then throws, so the transaction is still open when
        // the thread dies.
        Thread t = new Thread() {
            public void run() {
                try {
                    tm.begin();
                    tm.getTransaction().enlistResource(recorder(log));
                } catch (Exception e) {
                    return;
                }
                throw new IllegalStateException("expected by the test");
            }
        };
        t.start();
        // join waits at most five seconds. The log then shows that the manager rolled back the
        // dead thread's transaction.
        t.join(5000);
        assertEquals("start end rollback ", log.toString());
    }
}
