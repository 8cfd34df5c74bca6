/*
 * Tests Session together with SessionObserver and listeners. Recorder logs each created, expired
 * and destroy callback by session id, so a test can read back the events of one session. Sessions
 * with a positive timeout can be found through SessionObserver until they are closed or expire. A
 * zero timeout, given at creation or set later, keeps a session out. Expiry goes on past a
 * listener that throws.
 */
package com.melvitix.bpf.session;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SessionTest {

    /** Named by bpf.session.listeners in the pom. */
    public static class Recorder implements SessionListener {
        /**
         * Shared by every session and test, so each read and write locks on it. Entries have the
         * form 'event id'.
         */
        static final List<String> EVENTS = new ArrayList<String>();

        public void sessionCreated(Session s) { add("created", s); }
        public void sessionExpired(Session s) {
            add("expired", s);
            if (s.getAttribute("fail") != null) {
                throw new IllegalStateException("expected by the test");
            }
        }
        public void sessionDestroy(Session s) { add("destroy", s); }

        private static void add(String event, Session s) {
            synchronized (EVENTS) {
                EVENTS.add(event + " " + s.getId());
            }
        }

        /**
         * Keeps the entries ending in this session's id and strips the id, so 'created 42' becomes
         * 'created'.
         */
        static List<String> of(Session s) {
            List<String> result = new ArrayList<String>();
            synchronized (EVENTS) {
                for (String e : EVENTS) {
                    if (e.endsWith(" " + s.getId())) {
                        result.add(e.substring(0, e.indexOf(' ')));
                    }
                }
            }
            return result;
        }
    }

    @Test
    public void foundByIdAndRemovedOnClose() {
        Session session = new Session(60000);
        assertSame(session, SessionObserver.getSession(session.getId()));
        session.close();
        assertNull(SessionObserver.getSession(session.getId()));
        assertEquals("[created, destroy]", Recorder.of(session).toString());
        // no timeout: not kept for expiry
        Session untimed = new Session(0);
        assertNull(SessionObserver.getSession(untimed.getId()));
        untimed.close();
        // nor when its timeout is set to zero later
        Session later = new Session(60000);
        later.setTimeout(0);
        assertNull(SessionObserver.getSession(later.getId()));
        later.close();
        assertEquals("[created, destroy]", Recorder.of(later).toString());
    }

    @Test
    public void expiryNotifiesListeners() throws Exception {
        // a listener that fails on one session doesn't stop the expiry of the next
        new Session(10).setAttribute("fail", Boolean.TRUE);
        Session session = new Session(50);
        // Polls up to 200 times at 10 ms, about two seconds, and stops once all three events are
        // in.
        for (int i = 0; i < 200 && Recorder.of(session).size() < 3; i++) {
            Thread.sleep(10);
        }
        assertEquals("[created, expired, destroy]", Recorder.of(session).toString());
        assertNull(SessionObserver.getSession(session.getId()));
    }
}
