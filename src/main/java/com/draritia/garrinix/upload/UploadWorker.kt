/*
 * Runs queued video uploads one at a time as a WorkManager job and reports each one through
 * notifications. doWork checks pro access, registers a cancel listener, merges the serialized
 * UploadInfo entries from its input into UploadManager's shared pending set, then drains that set
 * through startUpload. startUpload posts an in-progress notification, records the entry's Video in
 * uploadVideos and hands the entry to an Uploader, which reports back through onProgress,
 * onFinished and onError. Success stores the YouTube URL and removes the entry from the pending
 * set. Failures pick a notification by error type, may schedule a doubling retry, and end with
 * cancelAll.
 */
package com.draritia.garrinix.upload

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_CANCEL_CURRENT
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_MUTABLE
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateUtils
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.gson.Gson
import com.draritia.garrinix.AutoIntent
import com.draritia.garrinix.Analytics
import com.draritia.garrinix.App
import com.draritia.garrinix.CancelCallback
import com.draritia.garrinix.ChannelNotifier
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.EnvironmentChecker
import de.greenrobot.event.EventBus
import com.draritia.garrinix.IntentUtils
import com.draritia.garrinix.NotificationChannelType
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.PrefReader
import com.draritia.garrinix.R
import com.draritia.garrinix.StringUtils
import com.draritia.garrinix.UploadInfo
import com.draritia.garrinix.UploadLock
import com.draritia.garrinix.UploadManager
import com.draritia.garrinix.UploadOptions
import com.draritia.garrinix.Uploader
import com.draritia.garrinix.model.UpdateVideoEvent
import com.draritia.garrinix.model.Video
import com.draritia.garrinix.model.VideoManager
import com.draritia.garrinix.model.VideosManager
import com.draritia.garrinix.ui.home.HomeActivity
import com.draritia.garrinix.ui.preference.AutoPreferenceActivity
import com.draritia.garrinix.ui.preference.MainPreferenceFragment
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLHandshakeException

/**
 * Acts as its own Uploader.UploadCallback, so the callbacks run on this instance and share
 * notiBuilder, lastProgress and uploadVideos with startUpload.
 */
class UploadWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params), Uploader.UploadCallback {
    /**
     * Last percentage shown. onProgress drops repeats, so notification 144 is rebuilt only when
     * the value changes.
     */
    private var lastProgress: Int = 0
    private val notificationManager = App.getInstance().getContext()
        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Callbacks get only an UploadInfo and use this map to find its Video. An entry must exist
     * before upload() runs, or onFinished and onError skip their per-video work.
     */
    private val uploadVideos = ConcurrentHashMap<UploadInfo, Video>()
    private val gson = Gson()
    /**
     * Replaced on each startUpload and read by the cancel listener. Before the first upload it is
     * null, so a cancel does nothing here.
     */
    private var currentUploader: Uploader? = null
    /**
     * Registered with UploadManager while doWork drains the queue, so a cancel raised elsewhere
     * reaches the running Uploader.
     */
    val uploadCancelListener = object : CancelCallback {
        override fun onCancel() {
            currentUploader?.cancel()
        }
    }

    override fun doWork(): Result {
        try {
            // Without pro access no upload starts. A prompt notification is posted under its own
            // ID, the auto-upload preference is removed, and the job ends as success before the
            // cancel listener is registered.
            if (!PrefKeys.PermissionChecker.canUsePro(applicationContext)) {
                notiBuilder = ChannelNotifier.createBuilder(applicationContext, NotificationChannelType.UPLOAD)
                    .setSmallIcon(R.drawable.ic_cloud_upload_24)
                    .setWhen(System.currentTimeMillis())
                notiBuilder.setContentTitle(applicationContext.resources.getString(R.string.dialog_pro_title))
                    .setContentText(applicationContext.resources.getString(R.string.dialog_pro_message))
                    .setAutoCancel(true)
                    .setContentIntent(
                        PendingIntent.getActivity(
                            applicationContext,
                            0,
                            AutoIntent.getProIntent("Upload Service"),
                            FLAG_CANCEL_CURRENT or FLAG_MUTABLE
                        )
                    )
                notificationManager.notify(Int.MAX_VALUE, notiBuilder.build())
                PrefKeys.getPreferences().edit().remove(PrefKeys.autoUploadPref).apply()
                return Result.success()
            }

            UploadManager.registerWorker(uploadCancelListener)

            // The charging rule applies only to automatic runs. If the rule is set and the device
            // is not charging, the job ends without touching the pending set.
            if (inputData.getBoolean("KEY_AUTO_UPLOAD", false)) {
                if (PrefReader.getBoolean(PrefKeys.uploadChargingPref, false)
                    && !EnvironmentChecker.isCharging(applicationContext)
                ) {
                    return Result.success()
                }
            }

            // Gson returns null for a missing KEY_VIDEOS string, and the let below skips that
            // case. An entry already pending, by UploadInfo equality, is not added again, so
            // repeated jobs for the same video queue it once.
            val uploadInfos = Gson().fromJson<Array<UploadInfo>>(
                inputData.getString("KEY_VIDEOS"),
                Array<UploadInfo>::class.java
            )
            uploadInfos?.let {
                for (uploadInfo in uploadInfos) {
                    if (!UploadManager.getPendingUploads().contains(uploadInfo)) {
                        UploadManager.getPendingUploads().add(uploadInfo)
                    }
                }
            }

            // These options apply to every entry drained in this run, including entries that were
            // pending before this job's input arrived.
            val options = gson.fromJson(
                inputData.getString("KEY_OPTIONS"),
                UploadOptions::class.java
            )
            // The loop always takes the first pending entry, so it moves on only when an entry
            // leaves the pending set. onFinished removes it on success, and startUpload when it
            // skips it.
            while (UploadManager.getPendingUploads().iterator().hasNext()) {
                val next = UploadManager.getPendingUploads().iterator().next()
                startUpload(next, options)
            }
            UploadManager.unregisterWorker(uploadCancelListener)
        } catch (throwable: Throwable) {
            if (App.isDebug()) {
                Logger2.error(throwable)
            }
        }

        return Result.success()
    }


    /**
     * startUpload sets this builder before calling upload(), and onProgress relies on that.
     * onFinished and onError replace it with a new builder for the result notification.
     */
    lateinit var notiBuilder: NotificationCompat.Builder
    fun startUpload(it: UploadInfo, options: UploadOptions) {
        // The lock is held from the video lookup through the upload() call. finally releases it,
        // including when the entry is skipped or an error is caught.
        UploadLock.getLock().lock()
        try {
            val video = VideosManager.videoMap[it.getVideoKey()]
            // A missing video, one with a stored YouTube URL (already uploaded) or one without a
            // file path has nothing to send, so its entry leaves the pending set and the doWork
            // loop moves on.
            if (video == null || StringUtils.isEmpty(video.youtubeUrl).not() || StringUtils.isEmpty(video.filePath)) {
                UploadManager.getPendingUploads().remove(it)
                return
            }

            notiBuilder = ChannelNotifier.createBuilder(applicationContext, NotificationChannelType.UPLOAD)
            notiBuilder.setWhen(System.currentTimeMillis())
            notiBuilder.setContentTitle(
                applicationContext.resources.getString(R.string.upload_in_progress) + ".."
            )
            // The bar stays indeterminate until the first onProgress sets a value out of 100.
            notiBuilder.setProgress(0, 0, true)

            val intent = Intent(applicationContext, HomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            notiBuilder.setContentIntent(
                PendingIntent.getActivity(
                    applicationContext,
                    0,
                    intent,
                    FLAG_CANCEL_CURRENT or FLAG_MUTABLE
                )
            )

            notiBuilder.setLargeIcon(
                VideoManager.getThumbnail(video)
            )
            notiBuilder.setSmallIcon(R.drawable.ic_cloud_upload_24)
            notiBuilder.setOngoing(true)
            notiBuilder.setOnlyAlertOnce(true)
            notiBuilder.setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(video.toStringSimple())
            )

            // The cancel action is an explicit broadcast to UploadEventReceiver, which calls
            // UploadManager.cancelAll.
            val cancelIntent = Intent(
                "com.draritia.garrinix.action.UPLOAD_CANCEL",
                null,
                applicationContext,
                UploadEventReceiver::class.java
            )
            notiBuilder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                applicationContext.resources.getString(R.string.cancel),
                PendingIntent.getBroadcast(
                    applicationContext,
                    0,
                    cancelIntent,
                    FLAG_CANCEL_CURRENT or FLAG_IMMUTABLE
                )
            )

            // ID 144 is the in-progress notification. onProgress updates it, and onFinished and
            // onError cancel it by the same ID.
            notificationManager.notify(144, notiBuilder.build())
            // The entry must be mapped before upload() runs. This lets the callbacks find the
            // video, including the onError call in the catch below.
            uploadVideos[it] = video
            try {
                currentUploader = Uploader.create(applicationContext)
                currentUploader!!.upload(it, options, this)
            } catch (authException: Uploader.UploadAuthException) {
                //Invalid credentials. clear it.
                PrefKeys.PermissionChecker.setGoogleAccount(null)
                // onError then takes its UploadAuthException branch and posts the
                // account-selection notification.
                onError(it, authException)
            }
        } catch (e: Throwable) {
            // Other failures are only logged, and the entry stays in the pending set.
            Logger2.error(e)
        } finally {
            UploadLock.getLock().unlock()
        }
    }

    override fun onProgress(uploadInfo: UploadInfo, progress: Int) {
        // Repeated values return here, so notification 144 is reposted only when the percentage
        // changes.
        if (lastProgress == progress) return
        lastProgress = progress
        // The entry being uploaded stays pending until onFinished removes it, so one is
        // subtracted. With 3 pending, 2 are shown; with 0, 0 stays.
        var remainedVideos = UploadManager.getPendingUploads().size
        if (remainedVideos != 0) {
            remainedVideos -= 1
        }
        // The remaining count is formatted into the offline_waiting string. Percent signs are then
        // dropped and three dots become a space before the text goes into the title in brackets.
        val waitState = applicationContext.resources.getString(R.string.offline_waiting)
        val progressText = String.format(Locale.getDefault(), waitState, remainedVideos)
            .replace("%", "")
            .replace("...", " ")

        notiBuilder.setContentTitle(
            applicationContext.resources.getString(R.string.upload_in_progress) + "..." + "(" + progressText + ")"
        )
        // Switches the bar from indeterminate to determinate, out of 100.
        notiBuilder.setProgress(100, progress, false)
        notificationManager.notify(144, notiBuilder.build())
    }

    override fun onFinished(uploadInfo: UploadInfo, youtubeUrl: String) {
        // The success time is stored for scheduleRetry's check. Clearing the retry flag restarts
        // the backoff, so the next failure schedules 60 × 2 = 120 instead of doubling the last
        // delay.
        PrefKeys.edit2()
            .putLong("KEY_SUCCESSFUL_UPLOAD_MILLIS", System.currentTimeMillis())
            .apply()
        clearRetryFlag()
        uploadVideos[uploadInfo]?.let { video ->

            if (App.isDebug()) {
                Logger2.debug("UploadWorker", "onFinished() - Video file: ${video.filePath}")
            }

            notiBuilder = ChannelNotifier.createBuilder(applicationContext, NotificationChannelType.UPLOAD)
                .setSmallIcon(R.drawable.ic_cloud_done_24)
                .setWhen(System.currentTimeMillis())
            notiBuilder.setContentTitle(
                App.getInstance().getResources().getString(R.string.upload_finished_notification_title)
            )
            notiBuilder.setContentText(App.getInstance().getResources().getString(R.string.tap_here_to_see))
            notiBuilder.setAutoCancel(true)
            notiBuilder.setLargeIcon(VideoManager.getThumbnail(video))

            val thumbnail = VideoManager.getThumbnail(video)

            // Big picture style is used only with a thumbnail of nonzero width. Otherwise the
            // video summary goes in the subtext.
            if (thumbnail != null && thumbnail.width > 0) {
                notiBuilder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(thumbnail)
                        .setBigContentTitle(applicationContext.resources.getString(R.string.upload_finished_notification_title))
                        .setSummaryText(video.toStringSimple())
                )
            } else {
                notiBuilder.setSubText(video.toStringSimple())
            }

            // The in-progress notification is removed before the result is posted.
            notificationManager.cancel(144)
            notiBuilder.setContentIntent(
                PendingIntent.getActivity(
                    applicationContext,
                    0,
                    AutoIntent.createVideoIntent(applicationContext, video.startAt),
                    FLAG_CANCEL_CURRENT or FLAG_IMMUTABLE
                )
            )

            // Cancelling 145 first drops any earlier result notification, so this one is posted
            // anew rather than replacing that one in place.
            notificationManager.cancel(145)
            notificationManager.notify(145, notiBuilder.build())

            //delete file only
            if (PrefReader.getBoolean(PrefKeys.deleteAfterUploadPref, false)) {
                VideoManager.deleteFileOnly(video)
            }
            // The URL is set after the optional file deletion and then saved. A later startUpload
            // for this video therefore skips it as already uploaded.
            video.youtubeUrl = youtubeUrl
            video.save()
            EventBus.getDefault().post(UpdateVideoEvent(video))
            UploadManager.getPendingUploads().remove(uploadInfo)

            val bundle = Bundle()
            bundle.putLong("item_id", video.startAt)
            bundle.putString(
                "content_type",
                video.type.toString()
            )
            Analytics.logEvent("upload", bundle)
            UploadManager.uploadVideoIfNeeded(video)
        }
    }

    override fun onError(uploadInfo: UploadInfo, throwable: Throwable) {
        // ID 144 is cancelled even when no video is mapped, and cancelAll runs at the end in every
        // case.
        notificationManager.cancel(144)
        val video = uploadVideos[uploadInfo]
        if (video != null) {
            // Only branches that set notify post notification 145. Aborted uploads and SSL
            // handshake failures are only logged, and unmatched errors schedule a retry without a
            // notification.
            var notify = false
            notiBuilder = ChannelNotifier.createBuilder(applicationContext, NotificationChannelType.UPLOAD)
                .setSmallIcon(R.drawable.ic_cloud_off_24)
                .setWhen(System.currentTimeMillis())
            notiBuilder.setContentTitle(applicationContext.resources.getString(R.string.upload_failed))
            // Branches are tried in order and the first match wins. A GoogleJsonResponseException
            // whose message contains 401 goes to the uploader-package branch when that package is
            // installed, not to the status-code branch.
            if (throwable is Uploader.UploadAuthException) {
                notify = true
                Logger2.error(throwable)
                notiBuilder.setContentText(applicationContext.resources.getString(R.string.select_google_account))
                notiBuilder.setContentIntent(
                    PendingIntent.getActivity(
                        applicationContext,
                        0,
                        Intent(
                            Intent.ACTION_VIEW,
                            AutoPreferenceActivity.uriForFragment(
                                MainPreferenceFragment::class.java
                            )
                        ),
                        FLAG_CANCEL_CURRENT or FLAG_IMMUTABLE
                    )
                )
            } else if (throwable is UserRecoverableAuthIOException) {
                notify = true
                Logger2.error(throwable)
                // The text comes from the cause's message, which may be null. The exception's own
                // intent is what the notification opens.
                notiBuilder.setContentText((throwable).cause?.message)
                notiBuilder.setContentIntent(
                    PendingIntent.getActivity(
                        applicationContext,
                        0,
                        throwable.intent,
                        FLAG_CANCEL_CURRENT or FLAG_IMMUTABLE
                    )
                )
            } else if (throwable is Uploader.NetworkException) {
                notify = true
                Logger2.error(throwable)
                notiBuilder.setContentText(applicationContext.resources.getString(R.string.wifi_disconnected))
                notiBuilder.setContentIntent(
                    PendingIntent.getActivity(
                        applicationContext,
                        0,
                        Intent(Settings.ACTION_WIFI_SETTINGS),
                        FLAG_CANCEL_CURRENT or FLAG_IMMUTABLE
                    )
                )
            } else if (throwable.message?.contains("401") == true
                && IntentUtils.isPackageInstalled(applicationContext, "com.google.android.apps.uploader")
            ) {
                notify = true
                Logger2.error(throwable)
                notiBuilder.setContentText(throwable.message)
                val shareIntent = VideoManager.getShareIntent(applicationContext, video)
                // The share intent for the video is limited to that package, so tapping the
                // notification hands the file to it.
                shareIntent.setPackage("com.google.android.apps.uploader")
                val pendingIntent = PendingIntent.getActivity(
                    applicationContext,
                    0,
                    shareIntent,
                    FLAG_CANCEL_CURRENT or FLAG_IMMUTABLE
                )
                notiBuilder.setContentIntent(pendingIntent)
            } else if (throwable is GoogleJsonResponseException) {
                Logger2.error(throwable)
                // localizedMessage is the default text, and any status code other than 400 or 401
                // keeps it.
                notiBuilder.setContentText(throwable.localizedMessage)
                when (throwable.statusCode) {
                    400 -> {
                        try {
                            // The details object can be null, and then reading its message throws.
                            // That error is logged, and the earlier text stays.
                            notiBuilder.setContentTitle(throwable.statusMessage)
                                .setContentText(throwable.details.message)
                        } catch (e: Exception) {
                            Logger2.error(e)
                        }
                    }
                    401 -> {
                        // Handle 401 - Unauthorized.
                        try {
                            // For 401 the title, text and tap target all change to the
                            // channel-creation page.
                            notiBuilder.setContentTitle(applicationContext.resources.getString(R.string.create_channel_title))
                                .setContentText(applicationContext.resources.getString(R.string.error_no_linked_youtube_account))
                                .setContentIntent(
                                    PendingIntent.getActivity(
                                        applicationContext,
                                        0,
                                        AutoIntent.createUrlIntent("https://www.youtube.com/create_channel"),
                                        FLAG_CANCEL_CURRENT or FLAG_IMMUTABLE
                                    )
                                )
                        } catch (e: Exception) {
                            Logger2.error(e)
                        }
                    }
                }
                notify = true

            } else if (throwable is Uploader.UploadAbortedException || throwable is SSLHandshakeException) {
                Logger2.error(throwable)
            } else {
                Logger2.error(throwable)
                scheduleRetry()
            }
            if (notify) {
                notiBuilder.setAutoCancel(true)
                notificationManager.notify(145, notiBuilder.build())
            }
        }
        UploadManager.cancelAll()
    }

    fun clearRetryFlag() {
        // Removing the key makes scheduleRetry start again from its default of 60.
        PrefKeys.edit2().remove("KEY_RETRY_UPLOAD").apply()
    }

    fun scheduleRetry() {
        val automaticRetryMillis = 60L
        if (PrefReader.getLong("KEY_SUCCESSFUL_UPLOAD_MILLIS") - System.currentTimeMillis() < DateUtils.HOUR_IN_MILLIS) {
            // The delay doubles from the stored value, or from 60 when none is stored, so
            // successive calls give 120, 240 and 480 until clearRetryFlag runs after a success.
            // The doubled value is both scheduled and stored.
            var delay = PrefReader.getLong("KEY_RETRY_UPLOAD", automaticRetryMillis)
            delay *= 2

            UploadManager.scheduleUpload(delay)
            PrefKeys.edit2().putLong("KEY_RETRY_UPLOAD", delay).apply()
        }
    }
}
