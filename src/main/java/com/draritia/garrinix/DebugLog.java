package com.draritia.garrinix;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Timing traces for debug builds: begin and end with the same label log the time between them.
 */
public final class DebugLog {
    private static final Map<String, Long> started = new HashMap<>();

    private DebugLog() {
    }

    public static synchronized void begin(String label) {
        started.put(label, SystemClock.elapsedRealtime());
    }

    public static synchronized void end(String label) {
        Long start = started.remove(label);
        if (start != null) {
            Logger2.debug("DebugLog", label + ": " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
