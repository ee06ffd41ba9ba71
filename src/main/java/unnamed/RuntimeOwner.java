package unnamed;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public final class RuntimeOwner {
    public static final RuntimeOwner INSTANCE = new RuntimeOwner();
    private final Object lock = new Object();
    // Kept apart from the lock: start() holds the lock while an onExit callback may ask isOwner.
    private final AtomicLong newestGeneration = new AtomicLong();

    private RuntimeOwner() {
    }

    public <T> T withLock(Supplier<T> block) {
        synchronized (lock) {
            return block.get();
        }
    }

    public long nextGeneration() {
        return newestGeneration.incrementAndGet();
    }

    public boolean isOwner(long generation) {
        return generation != 0L && generation == newestGeneration.get();
    }
}
