/*
 * Runs a native runtime from the "phoenix" library on its own thread and exposes start, stop,
 * reload and config testing. Start, stop, shutdown requests and occupancy checks all run under
 * RuntimeOwner's lock. Each start takes a fresh generation from RuntimeOwner, so later shutdown
 * and stop calls can check whether this instance still owns the runtime. The run thread stores
 * nativeRun's return code in runResult and then passes its generation to onExit. Meanwhile
 * startRuntime polls nativeRuntimeExists to learn whether native start-up succeeded.
 */
package com.star;

import unnamed.CodedErrors;
import unnamed.DefaultMarker;
import unnamed.RuntimeErrors;
import unnamed.RuntimeOwner;
import unnamed.UnaryCallback;
import unnamed.UnitResult;

public final class PhoenixCore {
    public static final Companion Companion = new Companion(null);
    public static final int ERR_OK = 0;
    /**
     * Used both as the start-up polling limit and as the join limit when stopping or abandoning a
     * start.
     */
    private static final long START_TIMEOUT_MS = 5000L;
    private final UnaryCallback socketProtector;
    private final UnaryCallback onExit;
    /**
     * These fields are volatile because the run thread writes runResult while other threads read
     * these fields.
     */
    private volatile Thread runThread;
    private volatile int runResult;
    /**
     * Stays 0 until the first start; stopRuntime treats 0 as never started.
     */
    private volatile long ownedGeneration;

    public PhoenixCore(UnaryCallback socketProtector, UnaryCallback onExit) {
        this.socketProtector = socketProtector;
        this.onExit = onExit;
    }

    public final boolean isOccupied() {
        return RuntimeOwner.INSTANCE.withLock(() -> {
            return checkOccupied(PhoenixCore.this);
        });
    }

    public final int reload() {
        return nativeReload();
    }

    public final boolean requestShutdown() {
        return RuntimeOwner.INSTANCE.withLock(() -> {
            return requestOwnedShutdown(PhoenixCore.this);
        });
    }

    public final boolean runtimeExists() {
        return nativeRuntimeExists();
    }

    public final void start(String config) {
        RuntimeOwner.INSTANCE.withLock(() -> {
            return startRuntime(PhoenixCore.this, config);
        });
    }

    public final boolean stop() {
        return RuntimeOwner.INSTANCE.withLock(() -> {
            return stopRuntime(PhoenixCore.this);
        });
    }

    public final int testConfig(String config) {
        return nativeTestConfig(config);
    }

    /**
     * The callback's result is cast to Boolean, so socketProtector must return a Boolean for any
     * descriptor it receives.
     */
    private final boolean protectSocket(int socketFd) {
        return (Boolean) socketProtector.invoke(socketFd);
    }

    private final native boolean nativeSetProtectSocketCallback();

    private final native int nativeRun(String configJson);

    private final native int nativeReload();

    private final native int nativeTestConfig(String configJson);

    private final native boolean nativeShutdown();

    private final native boolean nativeRuntimeExists();

    public static UnitResult startRuntime(PhoenixCore core, String config) {
        try {
            Thread previousThread = core.runThread;
            // A previous run thread that has finished is forgotten, so it does not block a new
            // start.
            if (previousThread != null && !previousThread.isAlive()) {
                core.runThread = null;
            }
            if (core.runThread != null) {
                RuntimeErrors.report("Phoenix runtime thread already exists");
                return null;
            } else if (core.nativeRuntimeExists()) {
                RuntimeErrors.report("Phoenix runtime already registered");
                return null;
            } else if (!core.nativeSetProtectSocketCallback()) {
                RuntimeErrors.report("Failed to register Phoenix socket protector");
                return null;
            } else {
                // Cleared before the thread starts so a failure report cannot show an earlier
                // run's code.
                core.runResult = 0;
                // The generation is recorded before the thread exists, so onExit always receives
                // the generation this start claimed.
                long generation = RuntimeOwner.INSTANCE.nextGeneration();
                core.ownedGeneration = generation;
                Thread thread = new Thread(() -> runRuntime(core, config, generation), "phoenix-runtime");
                core.runThread = thread;
                thread.start();
                long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;

                while(true) {
                    // Native registration is the only success signal; polling every 20 ms until
                    // the deadline.
                    if (core.nativeRuntimeExists()) {
                        return UnitResult.INSTANCE;
                    }

                    // The thread died before registering, so runResult already holds nativeRun's
                    // return code.
                    if (!thread.isAlive()) {
                        core.runThread = null;
                        CodedErrors.report("Phoenix failed to start, error=", core.runResult);
                        return null;
                    }

                    long now = System.currentTimeMillis();
                    // On timeout the runtime is told to shut down and joined for up to another
                    // 5000 ms. A failed start can therefore block about 10 s while holding the
                    // owner lock. runThread is kept if the thread is still alive.
                    if (now >= deadline) {
                        core.nativeShutdown();
                        thread.join(START_TIMEOUT_MS);
                        if (!thread.isAlive()) {
                            core.runThread = null;
                        }

                        RuntimeErrors.report("Timed out waiting for Phoenix runtime");
                        return null;
                    }

                    Thread.sleep(20L);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows InterruptedException from sleep or join without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    private static final void runRuntime(PhoenixCore core, String config, long generation) {
        try {
            core.runResult = core.nativeRun(config);
        } finally {
            // Runs even when nativeRun throws, so onExit always sees the generation.
            core.onExit.invoke(generation);
        }
    }

    /**
     * Also true when no live thread exists here but a native runtime is registered, for example
     * one started elsewhere.
     */
    public static boolean checkOccupied(PhoenixCore core) {
        Thread thread = core.runThread;
        if (thread != null && thread.isAlive()) {
            return true;
        } else {
            return core.nativeRuntimeExists();
        }
    }

    public static boolean requestOwnedShutdown(PhoenixCore core) {
        if (!RuntimeOwner.INSTANCE.isOwner(core.ownedGeneration)) {
            return false;
        } else {
            return core.nativeShutdown();
        }
    }

    /**
     * Shutdown is still attempted when this instance never started. It is refused only when this
     * instance started and its generation has been superseded.
     */
    public static boolean stopRuntime(PhoenixCore core) {
        try {
            if (core.ownedGeneration != 0L && !RuntimeOwner.INSTANCE.isOwner(core.ownedGeneration)) {
                return false;
            } else {
                core.nativeShutdown();
                Thread thread = core.runThread;
                if (thread != null) {
                    // If the thread outlives the 5000 ms join, runThread is left set and false is
                    // returned.
                    thread.join(START_TIMEOUT_MS);
                    if (thread.isAlive()) {
                        RuntimeErrors.report("Timed out waiting for Phoenix runtime to stop");
                        return false;
                    }
                }

                // runThread is cleared only once the native side confirms nothing is registered.
                if (!core.nativeRuntimeExists()) {
                    core.runThread = null;
                    return true;
                } else {
                    RuntimeErrors.report("Phoenix runtime still registered after shutdown");
                    return false;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static UnitResult ignoreExit(long generation) {
        return UnitResult.INSTANCE;
    }

    static {
        System.loadLibrary("phoenix");
    }

    // Default-argument constructor: bit 2 set means onExit was omitted.
    public PhoenixCore(UnaryCallback socketProtector, UnaryCallback onExit, int defaultsMask, DefaultMarker marker) {
        // For example, a defaultsMask of 2 swaps the given onExit for a callback that unboxes the
        // Long generation and discards it. A mask of 0 keeps the passed onExit.
        this(socketProtector, (defaultsMask & 2) != 0 ? (generation -> ignoreExit((Long) generation)) : onExit);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultMarker marker) {
            this();
        }
    }
}
