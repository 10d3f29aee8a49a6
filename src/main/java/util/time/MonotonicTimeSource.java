package util.time;

/**
 * A time source based on {@code System.nanoTime()}.
 */
public final class MonotonicTimeSource {
    public static final MonotonicTimeSource instance = new MonotonicTimeSource();
    /**
     * Fixed at class load; every reading is relative to this baseline, not to wall-clock time.
     */
    private static final long startNanos = System.nanoTime();

    /**
     * The nanoseconds passed since this class was loaded.
     */
    private final long elapsedNanos() {
        // Subtraction keeps the result valid even if nanoTime values wrap, as long as less than
        // about 292 years have passed.
        return System.nanoTime() - startNanos;
    }

    /**
     * Combines two nanosecond values.
     */
    public final long convertDuration(long duration, long offset) {
        return TimeMath.convert(duration, offset, DurationUnit.NANOSECONDS);
    }

    /**
     * Gets the time elapsed since a given instant.
     */
    public final long elapsedSince(long instant) {
        // The instant is expected to be a value from this same source's nanosecond timeline.
        return TimeMath.elapsed(elapsedNanos(), instant, DurationUnit.NANOSECONDS);
    }

    /**
     * Gets the current reading built from the elapsed nanoseconds.
     */
    public long readElapsed() {
        return TimeReading.Companion.fromNanos(elapsedNanos());
    }

    /**
     * Gets a string representing this clock's source.
     *
     * @return A string representation of this source.
     */
    @Override
    public String toString() {
        return "TimeSource(System.nanoTime())";
    }

    /**
     * Only the shared instance exists.
     */
    private MonotonicTimeSource() {}
}
