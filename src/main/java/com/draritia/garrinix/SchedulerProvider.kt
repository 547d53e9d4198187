package com.draritia.garrinix

import android.content.Context
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

class SchedulerProvider(val context: Context) {
    /**
     * A getter, so every access calls Schedulers.io() again.
     */
    val ioScheduler: Scheduler
        get() = Schedulers.io()
}
