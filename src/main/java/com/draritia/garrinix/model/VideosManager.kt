package com.draritia.garrinix.model

import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import android.os.Environment
import com.draritia.garrinix.ApiComponent
import com.draritia.garrinix.ActivityModule
import com.draritia.garrinix.App
import de.greenrobot.event.EventBus
import com.draritia.garrinix.FileDeleter
import com.draritia.garrinix.MainScheduler
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.PrefReader
import com.draritia.garrinix.QueryBuilder
import com.draritia.garrinix.StringUtils
import com.draritia.garrinix.YoutubeRepository
import com.draritia.garrinix.Logger2
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

@Suppress("unused")
object VideosManager {
    private var groupId: Int = 0

    @SuppressLint("UseSparseArrays")
    @get:Synchronized
    @Volatile
    var videoMap: MutableMap<Long, Video>

    init {
        videoMap = Collections.synchronizedMap(HashMap<Long, Video>())
        init()
    }

    private fun assignVideoGroupIds(videos: List<Video>) {
        var groupId = videos.size + 1
        var lastVideoStart = Long.MAX_VALUE
        for (video in videos) {
            // a gap of more than an hour starts a new group
            if (lastVideoStart - video.stopAt > 60 * 60 * 1000) {
                groupId--
            }
            video.groupId = groupId
            lastVideoStart = video.startAt
            video.saveDbOnly()
        }
    }

    private fun init() {
        val videos = App.getInstance().getDaoSession().getVideoDao().queryBuilder()
                .o(VideoDao.Properties.StartAt)
                .l()
        videos?.let {
            val isMounted = "mounted" == Environment.getExternalStorageState()
            if (it.isNotEmpty()) {
                val firstVideo = it[0]
                if (firstVideo.groupId == 0) {
                    assignVideoGroupIds(it)
                } else {
                    groupId = firstVideo.groupId
                    PrefKeys.edit2().putLong("KEY_LAST_SAVED_MILLIS", firstVideo.stopAt).apply()
                }

                for (video in it) {
                    if (video.filePath == null && video.youtubeUrl == null) {
                        continue
                    }

                    if (isMounted && !videoExists(video)) {
                        val m = App.getInstance().getDaoSession()
                        m.getVideoDao().queryBuilder()
                                .p(VideoDao.Properties.StartAt.a(video.startAt))
                                .d()
                                .d()
                        m.getLocationDao().queryBuilder()
                                .p(LocationDao.Properties.VideoId.a(video.startAt))
                                .d()
                                .d()
                        m.clear()
                        continue
                    }
                    videoMap.put(video.startAt, video)
                    if (isYoutubeOnly(video)) {
                        video.filePath = null
                        video.fileSize = 0
                        video.saveDbOnly()
                    }
                }
                it.clear()
            }
        }

    }

    private fun isYoutubeOnly(video: Video) =
            !StringUtils.isEmpty(video.filePath) &&
                    !File(video.filePath).exists() &&
                    video.fileSize > 0 &&
                    video.youtubeUrl != null

    private fun notifyVideoAdded(video: Video) {
        EventBus.getDefault().post(UpdateVideoEvent(video))
    }

    private fun reInit() {
        videoMap.clear()
        init()
    }

    private fun videoExists(video: Video): Boolean =
            !StringUtils.isEmpty(video.youtubeUrl) || File(video.filePath).exists()

    @Synchronized
    fun addVideo(video: Video): Boolean =
            if (!videoMap.containsKey(video.startAt)) {
                videoMap.put(video.startAt, video)
                notifyVideoAdded(video)
                true
            } else {
                false
            }

    fun deleteAll(): Boolean =
            if (!videoMap.isEmpty()) {
                for (video in ArrayList(videoMap.values)) {
                    if (video.filePath != null) {
                        VideoManager.deleteAsync(video)
                    }
                }
                videoMap.clear()
                Thread {
                    App.getInstance().getDaoSession().getLocationDao().deleteAll()
                    App.getInstance().getDaoSession().getVideoDao().deleteAll()
                    App.getInstance().getDaoSession().clear()
                    FileDeleter.d()
                }.start()
                true
            } else {
                false
            }

    fun getGroupId() = groupId

    fun getGroupIdForVideo(video: Video): Int {
        if (video.startAt - PrefReader.getLong("KEY_LAST_SAVED_MILLIS") > 60 * 60 * 1000) {
            groupId++
        }
        PrefKeys.edit2().putLong("KEY_LAST_SAVED_MILLIS", video.stopAt).apply()
        return groupId
    }

    fun getLatestThumbFile(): File? {
        try {
            return FileDeleter.g(App.getInstance().getContext().filesDir.absolutePath + "/thumbs")
        } catch (ignored: Exception) {
        }

        return null
    }

    fun getLocationsQueryBuilder(videoId: Long): QueryBuilder<Location> =
            App.getInstance().getDaoSession().getLocationDao()
                    .queryBuilder()
                    .p(LocationDao.Properties.VideoId.a(videoId))

    @Synchronized
    fun getNewVideo() = Video().also {
        VideoUriManager.INSTANCE.prepareUri(it)
    }

    @Synchronized
    fun getVideoSize(): Long {
        var size = 0L
        for (video in videoMap.values) {
            if (!StringUtils.isEmpty(video.filePath) && !video.isYoutubeOnlyType()) {
                size += video.fileSize
            }
        }
        if (App.isDebug()) Logger2.debug("VideoManager", "getVideoSize() " + size)
        return size
    }

    @SuppressLint("CheckResult")
    fun getYoutubeVideos(session: String?, pageToken: String?, activity: Activity?, listener: OnYoutubeVideosListener) {
        val youtubeRepository = YoutubeRepository()
        ApiComponent.b().b(ActivityModule(activity!!)).a().a(youtubeRepository)
        youtubeRepository.b(session!!, pageToken)
                .e(MainScheduler.a())
                .g({ videoRes ->
                    val videoInfos = videoRes.b()
                    if (videoInfos.isEmpty()) {
                        listener.onSuccess()
                        return@g
                    }

                    Collections.sort(videoInfos)
                    val videos = ArrayList<Video>()
                    val locations = ArrayList<Location>()
                    for (info in videoInfos) {
                        if (videoMap.get(info.d()) != null) {
                            continue
                        }
                        getNewVideo().apply {
                            startAt = info.d()
                            youtubeUrl = info.c()
                            locationCount = 1
                            latStart = info.g()
                            lonStart = info.i()
                            thumbnailUri = Uri.parse(info.k())
                            locations.add(Location().apply {
                                lat = info.g()
                                lon = info.i()
                                videoId = info.d()
                                time = info.d()
                            })
                            stopAt = Math.max(info.j(), info.d())
                            if (!StringUtils.isEmpty(info.m())) {
                                type = Video.Type.get(info.m())
                            }
                            if (info.e() != 0.0) {
                                locationCount = 2
                                locations.add(Location().apply {
                                    lat = info.e()
                                    lon = info.h()
                                    videoId = info.d()
                                    time = stopAt
                                })
                            }
                            videos.add(this)
                        }
                    }
                    val totalCount = videos.size + locations.size
                    listener.onProgress(totalCount, 0, "Found " + videoInfos.size + " videos. Saving...")
                    val m = App.getInstance().getDaoSession()
                    run {
                        var i = 0
                        while (i < videos.size) {
                            if (i + 50 < videos.size) {
                                m.getVideoDao().insertInTx(videos.subList(i, i + 50))
                                listener.onProgress(totalCount, i, null)
                            } else {
                                m.getVideoDao().insertInTx(videos.subList(i, videos.size))
                            }
                            i += 50
                        }
                    }
                    var i = 0
                    while (i < locations.size) {
                        if (i + 50 < locations.size) {
                            m.getLocationDao().insertInTx(locations.subList(i, i + 50))
                            listener.onProgress(totalCount, videos.size + i, null)
                        } else {
                            m.getLocationDao().insertInTx(locations.subList(i, locations.size))
                        }
                        i += 50
                    }
                    listener.onProgress(totalCount, totalCount, null)
                    val videoList = m.getVideoDao().queryBuilder()
                            .o(VideoDao.Properties.StartAt)
                            .l()
                    VideosManager.assignVideoGroupIds(videoList)
                    m.clear()
                    reInit()
                    listener.onSuccess()
                }, {
                    listener.onFail()
                })
    }

    fun setGroupId(groupId: Int) {
        this.groupId = groupId
    }

    interface OnYoutubeVideosListener {

        fun onFail()

        fun onProgress(total: Int, current: Int, message: String?)

        fun onSuccess()

    }
}
