/*
 * Factory helpers for Mutex: createMutex returns a MutexImpl starting in the given locked state.
 */
package app.sync;

import internal.Symbol;

public abstract class MutexKt {
    private static final Symbol NO_OWNER = new Symbol("NO_OWNER");
    private static final Symbol ALREADY_LOCKED_BY_OWNER = new Symbol("ALREADY_LOCKED_BY_OWNER");

    public static final Mutex createMutex(boolean locked) {
        return new MutexImpl(locked);
    }

    /**
     * Bit 0 of mask set means the caller left locked out, so it defaults to false; marker is
     * ignored.
     */
    public static Mutex createMutex$default(boolean locked, int mask, Object marker) {
        if ((mask & 1) != 0) {
            locked = false;
        }
        return createMutex(locked);
    }

    public static final Symbol getNoOwner() {
        return NO_OWNER;
    }
}
