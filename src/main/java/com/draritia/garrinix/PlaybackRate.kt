/*
 * Enumerates playback speeds from a quarter to double, plus UNKNOWN.
 */
package com.draritia.garrinix

enum class PlaybackRate {
    UNKNOWN,
    RATE_0_25,
    RATE_0_5,
    RATE_1,
    RATE_1_5,
    RATE_2
}
