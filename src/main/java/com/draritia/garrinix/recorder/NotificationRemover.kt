/*
 * WorkManager job that clears the notification posted under id 39188. SaveVideoService enqueues it
 * ten seconds after each post, and it removes whatever notification holds that id when it runs.
 */
package com.draritia.garrinix.recorder

import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters

class NotificationRemover(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Same id as the notification posted by SaveVideoService
        notificationManager.cancel(39188)
        return Result.success()
    }
}
