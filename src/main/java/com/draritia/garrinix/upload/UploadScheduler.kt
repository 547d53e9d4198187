/*
 * A WorkManager worker that asks UploadManager to upload all videos and reports success once that
 * call returns.
 */
package com.draritia.garrinix.upload

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.draritia.garrinix.UploadManager

class UploadScheduler(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        UploadManager.uploadAllVideos()
        return Result.success()
    }
}
