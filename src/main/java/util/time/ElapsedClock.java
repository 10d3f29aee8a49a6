package util.time;

/**
 * A source of elapsed time readings.
 */
public interface ElapsedClock {
    /**
     * Units of the returned value are left to the implementation.
     */
    long elapsedTime();
}
