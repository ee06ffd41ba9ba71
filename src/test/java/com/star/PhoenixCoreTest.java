/*
 * Tests PhoenixCore through two recording callbacks: the protector adds each fd it receives to
 * protectedFds and returns a fixed verdict, and the exit callback queues each generation into
 * exits. The tests cover config validation, start and stop, start failures reported through the
 * exit callback instead of thrown, reload only while running, and ownership by the newest
 * generation, checked through the process-wide RuntimeOwner.INSTANCE. That singleton is shared by
 * every test in the JVM, so a newer start outdates any earlier core.
 */
package com.star;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.Test;
import unnamed.RuntimeOwner;

public final class PhoenixCoreTest {
    private final List<Object> protectedFds = new CopyOnWriteArrayList<>();
    /**
     * A blocking queue lets tests wait up to five seconds for an exit callback that may arrive on
     * another thread.
     */
    private final BlockingQueue<Object> exits = new LinkedBlockingQueue<>();

    private PhoenixCore core(boolean protect) {
        return new PhoenixCore(fd -> {
            protectedFds.add(fd);
            return protect;
        }, generation -> exits.add(generation));
    }

    @Test
    public void testConfigAcceptsOnlyJsonObjects() {
        PhoenixCore core = core(true);
        // Surrounding whitespace around a JSON object is accepted, while empty and non-JSON text
        // are rejected.
        assertEquals(PhoenixCore.ERR_OK, core.testConfig(" {\"log\": {}}\n"));
        assertNotEquals(PhoenixCore.ERR_OK, core.testConfig(""));
        assertNotEquals(PhoenixCore.ERR_OK, core.testConfig("plain text"));
    }

    @Test
    public void startThenStop() throws Exception {
        PhoenixCore core = core(true);
        core.start("{}");
        assertTrue(core.runtimeExists());
        assertTrue(core.isOccupied());
        assertEquals(1, protectedFds.size());
        assertTrue((Integer) protectedFds.get(0) >= 0);
        assertTrue(core.stop());
        assertFalse(core.runtimeExists());
        // No later start took a generation, so the one passed to the exit callback is still the
        // newest.
        assertTrue(RuntimeOwner.INSTANCE.isOwner((Long) exits.poll(5, SECONDS)));
    }

    @Test
    public void startFailuresAreReportedNotThrown() throws Exception {
        PhoenixCore badConfig = core(true);
        badConfig.start("plain text");
        assertFalse(badConfig.isOccupied());
        assertNotNull(exits.poll(5, SECONDS));

        PhoenixCore refused = core(false);
        refused.start("{}");
        // Bad config never reached protection, while the refusing protector was still asked once,
        // so the count is one.
        assertEquals(1, protectedFds.size());
        assertFalse(refused.isOccupied());

        PhoenixCore running = core(true);
        running.start("{}");
        running.start("{}");
        core(true).start("{}");
        // Only running's first start reached protection, so the repeat and the fresh core's start
        // added nothing and the count goes from one to two.
        assertEquals(2, protectedFds.size());
        // Still the newest owner, so neither second start took a generation.
        assertTrue(running.stop());
    }

    @Test
    public void reloadOnlyWhileRunning() {
        PhoenixCore core = core(true);
        core.start("{}");
        assertEquals(PhoenixCore.ERR_OK, core.reload());
        assertTrue(core.stop());
        assertNotEquals(PhoenixCore.ERR_OK, core.reload());
    }

    @Test
    public void onlyTheNewestStartOwnsTheRuntime() throws Exception {
        PhoenixCore older = core(true);
        PhoenixCore newer = core(true);
        older.start("{}");
        assertTrue(older.stop());
        newer.start("{}");
        exits.clear();
        // A core that never started holds no generation, and newer's start outdated older's, so
        // both are refused.
        assertFalse(core(true).requestShutdown());
        assertFalse(older.stop());
        assertFalse(older.requestShutdown());
        assertTrue(newer.runtimeExists());
        assertTrue(newer.requestShutdown());
        assertNotNull(exits.poll(5, SECONDS));
        assertFalse(newer.runtimeExists());
    }

    @Test
    public void defaultsConstructorRunsWithoutOnExit() {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // Any throw on another thread lands in this handler, so an empty list means no thread
        // failed without an exit callback.
        Thread.setDefaultUncaughtExceptionHandler((thread, thrown) -> uncaught.add(thrown));
        try {
            PhoenixCore core = new PhoenixCore(fd -> true, null, 2, null);
            core.start("{}");
            assertTrue(core.runtimeExists());
            assertTrue(core.stop());
            assertTrue(uncaught.isEmpty());
        } finally {
            // Clears the handler so later tests do not record into this list.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
