/*
 * Formats durations and writes trace lines through the registry's logger at FINE level.
 */
package com.draritia.garrinix

object TraceLog {
    fun logMessage(entry: LogEntry, level: LogLevel, name: String) {
        writeLogLine(entry, level, name)
    }

    fun formatNanos(nanos: Long): String {
        // Rounds half away from zero and switches unit once the rounded value would reach 1000:
        // 999499 ns gives 999 µs, 999500 gives 1 ms; the trailing space on seconds keeps units two
        // characters wide.
        val out = when {
            nanos <= -999500000 -> "${(nanos - 500000000) / 1000000000} s "
            nanos <= -999500 -> "${(nanos - 500000) / 1000000} ms"
            nanos <= 0 -> "${(nanos - 500) / 1000} µs"
            nanos < 999500 -> "${(nanos + 500) / 1000} µs"
            nanos < 999500000 -> "${(nanos + 500000) / 1000000} ms"
            else -> "${(nanos + 500000000) / 1000000000} s "
        }
        return "%6s".format(out)
    }

    /**
     * Logs the level label, the padded name and the entry's description at FINE level
     */
    fun writeLogLine(entry: LogEntry, level: LogLevel, name: String) {
        val logger = LogRegistry.Companion.logger()
        logger.fine("${level.label()} ${"%-22s".format(name)}: ${entry.description()}")
    }
}
