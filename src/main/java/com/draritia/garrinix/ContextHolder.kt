package com.draritia.garrinix

import android.content.Context

class ContextHolder(val context: Context) {
    /**
     * Each call fetches IoScheduler.io() anew; the holder stores no scheduler.
     */
    fun getIoScheduler(): Scheduler = IoScheduler.io()
}
