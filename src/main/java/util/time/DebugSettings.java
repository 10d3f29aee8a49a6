package util.time;

/**
 * Holds a debug flag, which is disabled, and a fixed set of thread-local slots.
 */
public abstract class DebugSettings {

    /**
     * Always false; set only in the static block.
     */
    private static final boolean debugEnabled;

    private static final ThreadLocal[] threadLocals;

    static {
        debugEnabled = false;
        ThreadLocal[] locals = new ThreadLocal[4];
        for (int i = 0; i < 4; i++) {
            locals[i] = new ThreadLocal<>();
        }
        threadLocals = locals;
    }

    public static final boolean isDebug() {
        return debugEnabled;
    }
}
