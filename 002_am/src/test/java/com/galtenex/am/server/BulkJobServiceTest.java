/*
 * Checks the thread lifecycle of a BulkJobService. Snapshots of the threads whose names start with
 * AM BulkJobTimer-, taken before and after the constructor runs, isolate the thread that this
 * service started from any started earlier. That thread must be non-daemon, and after stop it must
 * die within the join timeout.
 */
package com.galtenex.am.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A stopped bulk job service leaves no timer thread that would keep the tools' JVM alive.
 */
public class BulkJobServiceTest {

    @Test
    public void stopEndsTheTimerThread() throws Exception {
        J2seServerContext server = StartedServer.context();
        List<Thread> before = timers();
        BulkJobService service = new BulkJobService(server);
        List<Thread> started = timers();
        started.removeAll(before);
        // Exactly one new thread, and not a daemon, so it would keep the JVM running until it
        // ends.
        assertEquals(1, started.size());
        assertFalse(started.get(0).isDaemon());

        service.stop();
        // join returns as soon as the thread dies, so waiting up to 10 seconds allows for a stop
        // that finishes asynchronously.
        started.get(0).join(10000);
        assertFalse(started.get(0).isAlive());
    }

    /**
     * Scans every live thread the JVM reports and keeps those with the timer prefix.
     */
    private static List<Thread> timers() {
        List<Thread> timers = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("AM BulkJobTimer-")) {
                timers.add(t);
            }
        }
        return timers;
    }
}
