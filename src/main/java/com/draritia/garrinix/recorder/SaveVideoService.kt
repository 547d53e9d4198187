/*
 * Finishes a recorded video in the background. startSave caches the video and hands it to this
 * IntentService. The service fills in group id and file size, marks accident clips as kept,
 * finalizes the URI and writes SRT subtitles from stored locations. It then persists the video in
 * the DAO and the VideosManager map, posts a notification and trims storage. All notifications
 * share one id, which NotificationRemover clears ten seconds later. Cleanup has two paths:
 * enforceSizeLimit applies a megabyte cap after each save, while deleteOldestVideoIfLow, run via
 * runCleanupAsync, deletes at most one video when free space looks short.
 */
package com.draritia.garrinix.recorder

import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.draritia.garrinix.App
import com.draritia.garrinix.AutoIntent
import com.draritia.garrinix.ChannelNotifier
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.NotificationChannelType
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.PrefReader
import com.draritia.garrinix.R
import com.draritia.garrinix.StringUtils
import com.draritia.garrinix.UploadManager
import com.draritia.garrinix.VideoCache
import com.draritia.garrinix.model.Video
import com.draritia.garrinix.model.VideoManager
import com.draritia.garrinix.model.VideoUriManager
import com.draritia.garrinix.model.VideosManager
import java.util.concurrent.TimeUnit

class SaveVideoService : IntentService("SaveVideoService") {
    override fun onHandleIntent(intent: Intent?) {
        try {
            // A missing intent or video extra ends the work silently; any exception below is
            // logged and skips every later step, including the notification and size check.
            val video = intent?.getParcelableExtra<Video>(KEY_VIDEO) ?: return
            video.groupId = VideosManager.getGroupIdForVideo(video)

            val fileDescriptor = contentResolver.openFileDescriptor(video.uri, "r")
            video.fileSize = fileDescriptor!!.statSize

            // Accident clips become kept when auto-archive is on, which defaults to true; both
            // deletion paths below pass over kept videos.
            if (video.type == Video.Type.ACCIDENT && PrefReader.getBoolean(PrefKeys.autoArchivePref, true)) {
                video.isKept = true
            }

            VideoUriManager.finishSavingUri(video)
            if (App.isDebug()) Logger2.debug(TAG, "Insert succeeded: $video")
            if (video.hasLocation()) {
                val locations = VideosManager.getLocationsQueryBuilder(video.startAt).list()
                // Locations are sorted in their natural order before being written as subtitles; a
                // null or empty result writes none.
                if (locations != null && !locations.isEmpty()) {
                    locations.sort()
                    VideoUriManager.writeSrtSubtitles(video, locations)
                }
            }
            App.getInstance().daoSession.videoDao.insertOrReplace(video)
            val bitmap = VideoManager.getThumbnail(video)
            VideosManager.addVideo(video)
            postNotification(
                    applicationContext.getString(R.string.toast_video_saved),
                    video.toStringSimple(),
                    R.drawable.ic_folder_24,
                    bitmap,
                    AutoIntent.createVideoIntent(applicationContext, video.startAt)
            )
            enforceSizeLimit()
            if (PrefReader.getBoolean(PrefKeys.autoUploadPref, false)) {
                UploadManager.scheduleUpload(0L)
            }
        } catch (e: Exception) {
            Logger2.error(e)
        }
    }

    fun enforceSizeLimit() {
        val context = App.getInstance().context
        val videos = ArrayList(VideosManager.videoMap.values)
        videos.sort()
        // The preference holds megabytes as a string; the default 8000 becomes 8000 * 1024 * 1024
        // = 8,388,608,000 bytes, multiplied as Long so it does not overflow Int.
        val limit = PrefReader.getString(PrefKeys.videoStorageLimitPref, "8000").toInt().toLong() * 1024 * 1024
        var isSucceeded = false
        if (VideosManager.getVideoSize() > limit) {
            var i = videos.size
            // Pre-decrementing i starts at the last element of the sorted list and stops before
            // index 0, so the first video in sort order is never deleted here; the loop ends once
            // total size is at or under the limit.
            while (VideosManager.getVideoSize() > limit && 0 != --i) {
                val oldestVideo = videos[i]
                if (oldestVideo.isKept) continue
                if (App.isDebug()) Logger2.debug(TAG, "This video will be deleted: " + oldestVideo.toStringSimple())
                // Videos with a YouTube URL lose only their local file; the others are deleted
                // entirely.
                if (!StringUtils.isEmpty(oldestVideo.youtubeUrl)) {
                    VideoManager.deleteFileOnly(oldestVideo)
                } else {
                    VideoManager.deleteAsync(oldestVideo)
                }
            }
            // Set whenever the limit was exceeded on entry, whether or not a video was actually
            // deleted.
            isSucceeded = true
        }
        if (isSucceeded) {
            showSplashNotification(
                    context.getString(R.string.video_reach_size_limit),
                    context.getString(R.string.toast_erase_success),
                    R.drawable.ic_folder_24)
        }
        VideoUriManager.deletePendingUris()
    }

    companion object {
        private const val TAG = "SaveVideoService"
        private const val KEY_VIDEO = "KEY_VIDEO"
        fun startSave(context: Context, video: Video) {
            // The video is cached by its start time before the service starts, then travels to
            // onHandleIntent as a Parcelable extra.
            VideoCache.getInstance().put(video.startAt, video)
            val intent = Intent(context, SaveVideoService::class.java)
            intent.putExtra(KEY_VIDEO, video)
            context.startService(intent)
        }

        fun runCleanupAsync() {
            // Runs on a new plain thread rather than the IntentService worker, so it can overlap a
            // save in progress.
            Thread(Runnable { deleteOldestVideoIfLow() }).start()
        }

        private fun showSplashNotification(title: String, text: String, icon: Int) {
            val splashIntent = Intent(Intent.ACTION_VIEW, Uri.parse("garrinix://splash"))
            splashIntent.setPackage("com.draritia.garrinix")
            postNotification(title, text, icon, null, splashIntent)
        }

        private fun postNotification(title: String, text: String, icon: Int, thumbnail: Bitmap?, intent: Intent) {
            val context = App.getInstance().context
            val builder = ChannelNotifier.createBuilder(context, NotificationChannelType.RECORD)
            builder.setSmallIcon(icon)
                    .setWhen(System.currentTimeMillis())
            builder.setContentTitle(title)
            builder.setContentText(text)
            builder.setAutoCancel(true)
            if (thumbnail != null) {
                builder.setLargeIcon(thumbnail)
                builder.setStyle(NotificationCompat.BigPictureStyle()
                        .bigPicture(thumbnail)
                        .setBigContentTitle(title)
                        .setSummaryText(text))
            }
            // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous pending intent, so
            // only the latest notification's intent stays valid.
            val pendingIntent: PendingIntent = PendingIntent.getActivity(context,
                    0, intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
            builder.setContentIntent(pendingIntent)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A fixed id 39188 means each new notification replaces the last one; the delayed
            // NotificationRemover then cancels whatever holds that id.
            notificationManager.notify(39188, builder.build())
            val workRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(NotificationRemover::class.java)
                    .setInitialDelay(10, TimeUnit.SECONDS)
                    .build()
            WorkManager.getInstance(context).enqueue(workRequest)
        }

        /**
         * Deletes an old video if there isn't enough storage space
         */
        private fun deleteOldestVideoIfLow() {
            val context = App.getInstance().context

            // ignore case when videos are low.
            val videos = ArrayList(VideosManager.videoMap.values)
            // With fewer than three videos, nothing is deleted.
            if (videos.size < 3) return
            videos.sort()
            var isDeleteRequired = false
            try {
                val oldestVideo = videos[0]
                val freeStorage = PrefKeys.getSdCardDir().freeSpace
                // Estimates the bytes of one full recording interval from the first sorted video's
                // rate: 150 MB over 150000 ms with the default 300000 ms interval gives 300 MB.
                val videoSizePerMs = oldestVideo.fileSize * PrefReader.getString(PrefKeys.recordIntervalPref, "300000").toInt() / oldestVideo.duration
                // With that 300 MB estimate, space counts as low below 450 MB free; under 500 MB
                // (524,288,000 bytes) it is low regardless of the estimate.
                val isLow = videoSizePerMs * 1.5 > freeStorage || freeStorage < 500 * 1024 * 1024 // 500MB
                if (isLow) {
                    // Walks from the end down to index 1 and deletes only the first video that is
                    // neither kept nor YouTube-only; index 0, the estimate source, is never
                    // deleted.
                    for (i in videos.size - 1 downTo 1) {
                        val video2Delete = videos.removeAt(i)
                        if (!video2Delete.isKept && !video2Delete.isYoutubeOnlyType) {
                            VideoManager.deleteAsync(video2Delete)
                            isDeleteRequired = true
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                Logger2.error(e)
            }
            if (isDeleteRequired) {
                showSplashNotification(
                        context.getString(R.string.video_reach_size_limit),
                        context.getString(R.string.toast_erase_success),
                        R.drawable.ic_folder_24)
            }
        }
    }
}
