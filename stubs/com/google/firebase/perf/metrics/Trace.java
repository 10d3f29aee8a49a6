package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

/**
 * Stand-in for Firebase Performance's Trace: measures the time between start() and stop() and
 * writes it to the device log. A trace stopped without being started, or stopped twice, logs
 * nothing.
 */
public class Trace {
    private final String name;
    private long startTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    /**
     * A second start resets the timer; Firebase ignores it.
     */
    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (startTime >= 0) {
            Log.d("FirebasePerformance", "trace " + name + ": " + (SystemClock.elapsedRealtime() - startTime) + " ms");
            startTime = -1;
        }
    }
}
