/*
 * Turns recorded videos into upload descriptions and hands them to WorkManager as one-time jobs,
 * either for given uploads or for every video that matches the selective-upload preference. The
 * Wi-Fi and charging preferences become job constraints or JSON options in the job input.
 * cancelAll clears the pending list, cancels work tagged UploadWorker and notifies each registered
 * CancelCallback. uploadVideoIfNeeded separately reports a public video that has a youtubeUrl to
 * the video server client.
 */
package com.draritia.garrinix

import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.draritia.garrinix.model.Video
import com.draritia.garrinix.model.VideosManager
import com.draritia.garrinix.upload.UploadScheduler
import com.draritia.garrinix.upload.UploadWorker
import android.net.Uri
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Schedules and tracks video uploads.
 */
object UploadManager {

  private val gson: Gson = Gson()
  private val context = App.getInstance().context

  private val workManager: WorkManager = WorkManager.getInstance(App.getInstance().context)
  /**
   * Each callback is its own key and is held weakly, so a callback that nothing else references
   * drops out even without unregisterWorker.
   */
  private val workers: WeakHashMap<Any, CancelCallback> = WeakHashMap()
  private val pendingUploads: MutableList<UploadInfo> = CopyOnWriteArrayList()
  private val uploadClient: VideoServerClient = VideoServerClient()

  /**
   * Injects the client's dependencies the first time the object is touched, and
   * uploadVideoIfNeeded relies on them.
   */
  init {
    UploadComponent.builder().contextHolder(ContextHolder(App.getInstance().context)).build().inject(uploadClient)
  }

  /**
   * The title is the start time in the locale's short date and time format, with the address added
   * in parentheses when there is one. The file path becomes a file URI only when the video has no
   * URI.
   */
  fun buildUploadInfo(video: Video): UploadInfo {
    var title = DateFormat.getDateTimeInstance(
      DateFormat.SHORT,
      DateFormat.SHORT
    ).format(Date(video.startAt))

    if (!StringUtils.isEmpty(video.address)) {
      title += " (" + video.address + ")"
    }
    val appName = context.resources.getString(R.string.app_name)
    val publishAt = video.startAt
    val uri = video.uri ?: Uri.fromFile(File(video.filePath))

    val videoPath = uri.toString()
    val content = java.lang.String.format("%s\n\nThis video is recorded and uploaded by %s.", video, appName)
    val tags: MutableList<String> = mutableListOf(appName, "DashCam", "Android", "Camera", "Blackbox")
    return UploadInfo(
      publishAt,
      videoPath,
      video.subtitlesUri?.toString(),
      tags,
      title,
      content,
      PrefKeys.VisibilityPrefs.getStoredVisibility()
    )
  }

  fun cancelAll() {
    pendingUploads.clear()
    val notificationManager = NotificationManagerCompat.from(
      context
    )
    notificationManager.cancel(144)
    // Only work tagged UploadWorker is cancelled, so jobs from scheduleUpload, which carry no tag,
    // stay queued.
    WorkManager.getInstance(context).cancelAllWorkByTag("UploadWorker")
    for ((_, value) in workers.entries) {
      value.onCancel()
    }
  }

  fun createUploadRequestBuilder(): OneTimeWorkRequest.Builder {
    return OneTimeWorkRequest.Builder(UploadWorker::class.java)
        .addTag("UploadWorker")
  }

  fun getPendingUploads(): MutableList<UploadInfo> = pendingUploads

  fun registerWorker(worker: CancelCallback) {
    workers[worker] = worker
  }

  fun scheduleUpload(
    delaySeconds: Long
  ) {
    val workerBuilder = OneTimeWorkRequest.Builder(UploadScheduler::class.java)
    val constraintsBuilder = Constraints.Builder()
    // The Wi-Fi preference defaults to true, so when nothing is stored the job waits for an
    // unmetered network.
    if (PrefReader.getBoolean(
            PrefKeys.uploadWifiPref, true
        )
    ) {
      constraintsBuilder.setRequiredNetworkType(NetworkType.UNMETERED)
    }
    // Zero or a negative delay schedules the job without an initial delay.
    if (delaySeconds > 0) {
      workerBuilder.setInitialDelay(delaySeconds, TimeUnit.SECONDS)
    }
    workerBuilder.setConstraints(constraintsBuilder.build())
    workManager.enqueue(workerBuilder.build())
  }

  @Synchronized
  fun uploadAllVideos() {
    val all = ArrayList<Video>()
    val selection = PrefReader.getString(PrefKeys.selectiveUploadPref, "all")
    // Videos with a non-empty youtubeUrl are skipped. The selection "all" takes the rest,
    // "archive" takes only kept videos, "accident" takes only ACCIDENT videos, and any other value
    // takes none.
    for (video in VideosManager.videoMap.values) {
      if (!StringUtils.isEmpty(video.youtubeUrl)) {
        continue
      }

      if ("all" == selection) {
        all.add(video)
      } else if ("archive" == selection && video.isKept) {
        all.add(video)
      } else if ("accident" == selection && Video.Type.ACCIDENT == video.type) {
        all.add(video)
      }
    }
    // Sorting and then reversing gives the reverse of Video's natural ordering.
    all.sort()
    all.reverse()
    val uploadInfos = ArrayList<UploadInfo>(all.size)
    for (video in all) {
      uploadInfos.add(buildUploadInfo(video))
    }

    val builder = createUploadRequestBuilder()
    val options = UploadOptions(
      PrefReader.getBoolean(PrefKeys.uploadWifiPref, true),
      PrefReader.getBoolean(PrefKeys.uploadChargingPref, false)
    )
    builder.setInputData(
        Data.Builder()
            .putString("KEY_VIDEOS", gson.toJson(uploadInfos))
            .putBoolean("KEY_AUTO_UPLOAD", true)
            .putString("KEY_OPTIONS", gson.toJson(options))
            .build()
    )
    // Cancelling runs after the new request is built and before it is enqueued, so every older
    // UploadWorker job is dropped but the new one is not.
    cancelAll()
    workManager.enqueue(builder.build())
  }

  @Synchronized
  fun uploadVideos(vararg uploadInfo: UploadInfo) {
    // Unlike uploadAllVideos, the options here carry only the Wi-Fi flag, no auto-upload flag is
    // set, and existing work is not cancelled.
    val options = UploadOptions(PrefReader.getBoolean(PrefKeys.uploadWifiPref, true))
    val builder = createUploadRequestBuilder()
    builder.setInputData(
        Data.Builder()
            .putString("KEY_VIDEOS", gson.toJson(uploadInfo))
            .putString("KEY_OPTIONS", gson.toJson(options))
            .build()
    )
    workManager.enqueue(builder.build())
  }

  fun unregisterWorker(worker: CancelCallback) {
    workers.remove(worker)
  }

  fun uploadVideoIfNeeded(video: Video) {
    // Returns unless the stored visibility is PUBLIC, a start location exists and youtubeUrl is
    // non-empty. The end location is optional and is passed as null when it is missing.
    if (UploadInfo.Visibility.PUBLIC != PrefKeys.VisibilityPrefs.getStoredVisibility() || video.latLngStart == null || StringUtils.isEmpty(
        video.youtubeUrl
    )
    ) {
      return
    }
    uploadClient.uploadVideoToServerIfItNeeds(
        PrefKeys.PermissionChecker.getGoogleAccount(), video.youtubeUrl,
        LatLng(video.latLngStart!!.latitude, video.latLngStart!!.longitude),
        if (video.latLngEnd != null) LatLng(video.latLngEnd!!.latitude, video.latLngEnd!!.longitude) else null,
        video.startAt, video.stopAt, video.type.toString()
    ).subscribe({
          Logger2.debug("UploadWorker", "uploadVideoToServerIfItNeeds() - Success")
        }, { e ->
          Logger2.error(e)
        })

  }
}
