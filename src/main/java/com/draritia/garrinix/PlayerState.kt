package com.draritia.garrinix

enum class PlayerState {

    /**
     * UNKNOWN comes first, so reordering constants shifts every ordinal.
     */
    UNKNOWN,
    /**
     * This constant corresponds to the unstarted state.
     */
    UNSTARTED,
    /**
     * This constant corresponds to the ended state.
     */
    ENDED,
    /**
     * This constant corresponds to the playing state.
     */
    PLAYING,
    /**
     * This constant corresponds to the paused state.
     */
    PAUSED,
    /**
     * This constant corresponds to the buffering state.
     */
    BUFFERING,
    /**
     * This constant corresponds to the video cued state.
     */
    VIDEO_CUED
}
