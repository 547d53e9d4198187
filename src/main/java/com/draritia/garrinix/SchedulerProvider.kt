package com.draritia.garrinix

import android.content.Context

class SchedulerProvider(val context: Context) {
    /**
     * A getter, so every access calls IoScheduler.io() again.
     */
    val ioScheduler: Scheduler
        get() = IoScheduler.io()
}
