package com.draritia.garrinix

internal class RecordingStoppedEvent constructor(val speed: Int)
