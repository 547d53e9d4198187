/*
 * An immutable holder of one integer speed, set at construction.
 */
package com.draritia.garrinix

class RecordingStoppedEvent constructor(val speed: Int)
