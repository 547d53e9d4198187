package com.draritia.garrinix

import android.content.Context
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

class ContextHolder(val context: Context) {
    /**
     * Each call fetches Schedulers.io() anew; the holder stores no scheduler.
     */
    fun getIoScheduler(): Scheduler = Schedulers.io()
}
