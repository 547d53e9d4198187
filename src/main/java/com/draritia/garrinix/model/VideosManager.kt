/*
 * Keeps an in-memory map of videos keyed by start time, loaded from the greenDAO database when the
 * object is first used, and splits videos into groups wherever the gap between them exceeds an
 * hour. Loading removes database rows whose video no longer exists on mounted storage. It also
 * turns videos whose local file is gone, but which have a YouTube URL, into YouTube-only entries.
 * The groupId counter, together with the last stop time stored under KEY_LAST_SAVED_MILLIS, gives
 * new recordings their group. Videos fetched through YoutubeRepository are inserted in batches,
 * then group ids are reassigned and the map is rebuilt through reInit.
 */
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
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.PrefReader
import com.draritia.garrinix.StringUtils
import com.draritia.garrinix.YoutubeRepository
import com.draritia.garrinix.Logger2
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import org.greenrobot.greendao.query.QueryBuilder

@Suppress("unused")
object VideosManager {
    /**
     * Current group number: init takes it from the newest stored video, getGroupIdForVideo
     * advances it, and setGroupId overwrites it.
     */
    private var groupId: Int = 0

    /**
     * Keyed by each video's startAt, which also serves as the videoId of its Location rows; the
     * map itself is synchronized and its getter locks the object.
     */
    @SuppressLint("UseSparseArrays")
    @get:Synchronized
    @Volatile
    var videoMap: MutableMap<Long, Video>

    init {
        videoMap = Collections.synchronizedMap(HashMap<Long, Video>())
        init()
    }

    /**
     * Expects videos newest first and counts down from size + 1, so the oldest group gets the
     * lowest number. The first video always decrements, because Long.MAX_VALUE minus any stop time
     * exceeds an hour. Example with three videos: the newest gets 3; the next stops 30 minutes
     * before the newest starts, so it stays 3; the last stops two hours before that one starts, so
     * it gets 2. The local counter shadows the object's groupId, which is not changed here.
     */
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

    /**
     * Videos arrive newest first, which both the group-id check on the first element and
     * assignVideoGroupIds rely on.
     */
    private fun init() {
        val videos = App.getInstance().getDaoSession().getVideoDao().queryBuilder()
                .orderDesc(VideoDao.Properties.StartAt)
                .list()
        videos?.let {
            val isMounted = "mounted" == Environment.getExternalStorageState()
            if (it.isNotEmpty()) {
                val firstVideo = it[0]
                // A zero group id on the newest video means ids were never assigned, so every
                // stored video is numbered now.
                if (firstVideo.groupId == 0) {
                    assignVideoGroupIds(it)
                } else {
                    groupId = firstVideo.groupId
                    // Seeds the gap check in getGroupIdForVideo with the newest video's stop time.
                    PrefKeys.edit2().putLong("KEY_LAST_SAVED_MILLIS", firstVideo.stopAt).apply()
                }

                for (video in it) {
                    // Rows with neither a local path nor a URL are kept in the database but left
                    // out of the map.
                    if (video.filePath == null && video.youtubeUrl == null) {
                        continue
                    }

                    // Missing files are only acted on while storage is mounted, so an unmounted
                    // card does not wipe the database. The video row and its locations are both
                    // deleted by startAt, and the session cache is cleared so stale entities are
                    // not served.
                    if (isMounted && !videoExists(video)) {
                        val daoSession = App.getInstance().getDaoSession()
                        daoSession.getVideoDao().queryBuilder()
                                .where(VideoDao.Properties.StartAt.eq(video.startAt))
                                .buildDelete()
                                .executeDeleteWithoutDetachingEntities()
                        daoSession.getLocationDao().queryBuilder()
                                .where(LocationDao.Properties.VideoId.eq(video.startAt))
                                .buildDelete()
                                .executeDeleteWithoutDetachingEntities()
                        daoSession.clear()
                        continue
                    }
                    videoMap.put(video.startAt, video)
                    // Checked after the map insert, so a YouTube-only video stays listed while its
                    // local path and size are cleared and saved.
                    if (isYoutubeOnly(video)) {
                        video.filePath = null
                        video.fileSize = 0
                        video.saveDbOnly()
                    }
                }
                // Empties the query result list once its videos are in the map.
                it.clear()
            }
        }

    }

    /**
     * True only when a non-empty path points to a missing file that had a recorded size and a
     * YouTube URL exists.
     */
    private fun isYoutubeOnly(video: Video) =
            !StringUtils.isEmpty(video.filePath) &&
                    !File(video.filePath).exists() &&
                    video.fileSize > 0 &&
                    video.youtubeUrl != null

    private fun notifyVideoAdded(video: Video) {
        EventBus.getDefault().post(UpdateVideoEvent(video))
    }

    /**
     * Rebuilds the map from the database, so rows deleted or inserted since the last load are
     * reflected.
     */
    private fun reInit() {
        videoMap.clear()
        init()
    }

    /**
     * A non-empty YouTube URL counts as existing even when there is no local file.
     */
    private fun videoExists(video: Video): Boolean =
            !StringUtils.isEmpty(video.youtubeUrl) || File(video.filePath).exists()

    /**
     * Returns false for a startAt already present, without replacing the entry or posting an
     * event.
     */
    @Synchronized
    fun addVideo(video: Video): Boolean =
            if (!videoMap.containsKey(video.startAt)) {
                videoMap.put(video.startAt, video)
                notifyVideoAdded(video)
                true
            } else {
                false
            }

    /**
     * Copies the values before iterating. The map is cleared at once, while the database rows and
     * the file cleanup run on a new thread, so they may still be in progress when true is
     * returned. An empty map returns false without touching the database.
     */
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
                    FileDeleter.instance.clearInBackground()
                }.start()
                true
            } else {
                false
            }

    fun getGroupId() = groupId

    /**
     * Each call stores this video's stop time, so calls must follow recording order. Example: last
     * stop 10:00 and a start at 11:30 give a 90-minute gap, so the counter advances.
     */
    fun getGroupIdForVideo(video: Video): Int {
        if (video.startAt - PrefReader.getLong("KEY_LAST_SAVED_MILLIS") > 60 * 60 * 1000) {
            groupId++
        }
        PrefKeys.edit2().putLong("KEY_LAST_SAVED_MILLIS", video.stopAt).apply()
        return groupId
    }

    /**
     * Any exception while searching the thumbs directory yields null.
     */
    fun getLatestThumbFile(): File? {
        try {
            return FileDeleter.instance.findNewestFile(App.getInstance().getContext().filesDir.absolutePath + "/thumbs")
        } catch (ignored: Exception) {
        }

        return null
    }

    /**
     * Returns the unexecuted builder; pass the video's startAt as videoId.
     */
    fun getLocationsQueryBuilder(videoId: Long): QueryBuilder<Location> =
            App.getInstance().getDaoSession().getLocationDao()
                    .queryBuilder()
                    .where(LocationDao.Properties.VideoId.eq(videoId))

    @Synchronized
    fun getNewVideo() = Video().also {
        VideoUriManager.prepareUri(it)
    }

    /**
     * Counts only videos with a local path that are not of the YouTube-only type.
     */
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
        ApiComponent.builder().activityModule(ActivityModule(activity!!)).build().inject(youtubeRepository)
        youtubeRepository.getVideos(session!!, pageToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ videoRes ->
                    val videoInfos = videoRes.trips
                    if (videoInfos.isEmpty()) {
                        listener.onSuccess()
                        return@subscribe
                    }

                    Collections.sort(videoInfos)
                    val videos = ArrayList<Video>()
                    val locations = ArrayList<Location>()
                    for (info in videoInfos) {
                        // Trips whose id is already a key in the map are skipped, so repeated
                        // fetches add nothing twice.
                        if (videoMap.get(info.id) != null) {
                            continue
                        }
                        Video().apply {
                            startAt = info.id
                            youtubeUrl = info.url
                            locationCount = 1
                            latStart = info.latStart
                            lonStart = info.lonStart
                            thumbnailUri = Uri.parse(info.thumbnailUrl)
                            locations.add(Location().apply {
                                lat = info.latStart
                                lon = info.lonStart
                                videoId = info.id
                                time = info.id
                            })
                            // Keeps stopAt no earlier than startAt.
                            stopAt = Math.max(info.stopAt, info.id)
                            if (!StringUtils.isEmpty(info.type)) {
                                type = Video.Type.get(info.type)
                            }
                            // A zero end latitude is treated as having no end point, so only the
                            // start location is stored.
                            if (info.latEnd != 0.0) {
                                locationCount = 2
                                locations.add(Location().apply {
                                    lat = info.latEnd
                                    lon = info.lonEnd
                                    videoId = info.id
                                    time = stopAt
                                })
                            }
                            videos.add(this)
                        }
                    }
                    val totalCount = videos.size + locations.size
                    // The count in the message includes trips skipped above.
                    listener.onProgress(totalCount, 0, "Found " + videoInfos.size + " videos. Saving...")
                    val daoSession = App.getInstance().getDaoSession()
                    // The run block scopes its counter so the location loop can declare its own.
                    // Only full batches followed by more rows report progress; for example, 120
                    // videos insert 0–49 and 50–99 with progress 0 and 50, then 100–119 silently.
                    run {
                        var i = 0
                        while (i < videos.size) {
                            if (i + 50 < videos.size) {
                                daoSession.getVideoDao().insertInTx(videos.subList(i, i + 50))
                                listener.onProgress(totalCount, i, null)
                            } else {
                                daoSession.getVideoDao().insertInTx(videos.subList(i, videos.size))
                            }
                            i += 50
                        }
                    }
                    var i = 0
                    while (i < locations.size) {
                        if (i + 50 < locations.size) {
                            daoSession.getLocationDao().insertInTx(locations.subList(i, i + 50))
                            // Location progress is offset by the video count so it continues from
                            // the video batches.
                            listener.onProgress(totalCount, videos.size + i, null)
                        } else {
                            daoSession.getLocationDao().insertInTx(locations.subList(i, locations.size))
                        }
                        i += 50
                    }
                    listener.onProgress(totalCount, totalCount, null)
                    // Group ids are recomputed over all stored videos, old and new, before the map
                    // is reloaded.
                    val videoList = daoSession.getVideoDao().queryBuilder()
                            .orderDesc(VideoDao.Properties.StartAt)
                            .list()
                    VideosManager.assignVideoGroupIds(videoList)
                    daoSession.clear()
                    reInit()
                    listener.onSuccess()
                }, {
                    // Any error from the request or from handling its result reaches onFail.
                    listener.onFail()
                })
    }

    fun setGroupId(groupId: Int) {
        this.groupId = groupId
    }

    interface OnYoutubeVideosListener {

        fun onFail()

        /**
         * A null message marks a numeric-only update.
         */
        fun onProgress(total: Int, current: Int, message: String?)

        fun onSuccess()

    }
}
