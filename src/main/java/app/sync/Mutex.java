package app.sync;

import kotlin.coroutines.Continuation;

/**
 * Mutual exclusion lock for coroutines.
 */
public interface Mutex {
    /**
     * Returns `true` if this mutex is locked.
     */
    boolean isLocked();

    /**
     * Locks the mutex for the given [owner].
     */
    Object lock(Object owner, Continuation action);

    /**
     * Unlocks this mutex for the given [owner].
     */
    void unlock(Object owner);

    /**
     * Static helpers that carry default-argument handling for the interface methods.
     */
    abstract class DefaultImpls {
        // Applies the default owner (null) when the first bit of the mask is set.
        public static void unlock$default(Mutex mutex, Object owner, int mask, Object handler) {
            // Only a null handler is accepted; anything else throws.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            }
            mutex.unlock((mask & 1) != 0 ? null : owner);
        }
    }
}
