/*
 * Manages the files, shares and background jobs for one recorded Video from a single shared
 * object. It builds share and backup intents, deletes a video either fully in the background or
 * only its files, creates and caches thumbnails, and starts address lookups. deleteAsync removes
 * the entry from VideosManager.videoMap straight away. DeleteThread then removes the content Uris,
 * the database rows, the locations, the thumbnail and the files on its own thread. Thumbnails are
 * cached under a "thumbs" directory in the app's files dir, named by the video's startAt, so
 * getThumbnail creates each one once and later calls only decode it.
 */
package com.draritia.garrinix.model

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import com.google.android.gms.maps.model.LatLng
import com.draritia.garrinix.AddressLookupTask
import com.draritia.garrinix.App
import com.draritia.garrinix.BitmapLoader
import com.draritia.garrinix.FileDeleter
import com.draritia.garrinix.IntentUtils
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.R
import com.draritia.garrinix.StringUtils
import com.draritia.garrinix.TextFileWriter
import com.draritia.garrinix.util.AutoFileProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Declared at package level, so VideoUriManager's debug lines log under this same tag.
 */
const val TAG = "VideoManager"

@SuppressLint("StaticFieldLeak")
object VideoManager {

    /**
     * Taken from App once, when VideoManager is first used; every method and nested thread below
     * shares this one context.
     */
    private val context = App.getInstance().getContext()

    /**
     * Only the directory is created here; the returned File may not exist yet, which getThumbnail
     * checks with isFile. A failed mkdir and a caught exception both end in FileNotFoundException,
     * so callers must expect it.
     */
    internal fun getOrCreateThumbnailFile(fileName: String): File {
        try {
            val dir = File(context.filesDir, "thumbs")
            if (dir.isDirectory || dir.mkdir()) {
                return File(dir, fileName)
            }
        } catch (e: Exception) {
            Logger2.error(e)
        }
        throw FileNotFoundException("Failed to get file - $fileName")
    }

    /**
     * Sends the video plus either its subtitle Uri or a generated text file of its location
     * records in one ACTION_SEND_MULTIPLE intent with an email MIME type.
     */
    fun backupHistory(activity: Activity, video: Video) {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_TEXT, video.toString())
        val uriList = ArrayList<Uri>()

        // The content Uri wins; the file path goes through the file provider only when there is no
        // Uri, and with neither no video is attached.
        val videoUri = video.uri
        if (videoUri != null) {
            uriList.add(videoUri)
        } else if (!StringUtils.isEmpty(video.filePath)) {
            uriList.add(AutoFileProvider.getFileUri(activity, File(video.filePath)))
        }

        val builder = StringBuilder()

        // When a subtitle Uri exists, the location records are not written out at all.
        val subtitleUri = video.subtitlesUri
        if (subtitleUri != null) {
            uriList.add(subtitleUri)
        } else {
            // Locations are keyed by the video's startAt, the same value used for thumbnail names.
            val locationList = App.getInstance().getDaoSession().locationDao.queryBuilder()
                .where(LocationDao.Properties.VideoId.eq(video.startAt))
                .list()

            if (!locationList.isEmpty()) {
                locationList.sort()
                for (location in locationList) {
                    builder.append(location.toString()).append("\n\n")
                }
                // A text file is written only when at least one location exists.
                uriList.add(AutoFileProvider.getFileUri(activity, TextFileWriter.writeToFile(builder.toString())))
            }
        }

        // With nothing to attach, the intent still starts, carrying only the subject and text.
        if (!uriList.isEmpty()) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
        }
        activity.startActivity(intent)
    }

    /**
     * Returns true only when videoMap held the startAt key. The map entry goes synchronously, so a
     * second call for the same video returns false and starts no second DeleteThread.
     */
    fun deleteAsync(video: Video): Boolean {
        var deleted = false
        val startAt = video.startAt
        val videoMap = VideosManager.videoMap
        if (videoMap.containsKey(startAt)) {
            videoMap.remove(startAt)
            DeleteThread(video).start()
            deleted = true
        }
        return deleted
    }

    /**
     * Removes the media store entries and the files on disk but keeps the database record, which
     * is saved with the cleared fields.
     */
    fun deleteFileOnly(video: Video): Boolean {
        val deleted: Boolean
        val filePath = video.filePath
        deleted = if (StringUtils.isEmpty(filePath)) {
            // it's invalid path
            false
        } else {
            val contentResolver = context.contentResolver
            var deletedUri = false

            val uri = video.uri
            // video.uri is nulled after the delete so later calls do not reuse a removed entry.
            if (uri != null) {
                contentResolver.delete(uri, null, null)
                video.uri = null
                deletedUri = true
            }

            val subtitlesUri = video.subtitlesUri
            if (subtitlesUri != null) {
                contentResolver.delete(subtitlesUri, null, null)
                video.subtitlesUri = null
            }

            // The file is deleted only when it exists and is writable; otherwise filePath is kept
            // unless a Uri was deleted above.
            val videoFile = File(filePath)
            if (videoFile.exists() && videoFile.canWrite()) {
                FileDeleter.instance.deleteFile(videoFile)
                // The dot is checked in the file name but cut from the full path: "/dir/clip.mp4"
                // gives "/dir/clip.srt", and "/a.b/clip" gives "/a.b/clip.srt" rather than
                // "/a.srt".
                val subtitlePath = (if (videoFile.name.contains('.')) video.filePath.substring(
                    0,
                    video.filePath.lastIndexOf('.')
                ) else video.filePath) + ".srt"
                FileDeleter.instance.deleteFile(File(subtitlePath))
                deletedUri = true
            }

            if (deletedUri) {
                video.filePath = ""
                video.fileSize = 0
            }
            // Saved even when nothing was deleted, since subtitlesUri may still have been cleared.
            video.save()
            false
        }
        return deleted
    }

    /**
     * Formats the startAt milliseconds from year to second in the default time zone.
     * VideoUriManager uses this as the display name and as the base of the subtitle name, so two
     * videos starting in the same second share a name.
     */
    fun getFileName(video: Video): String {
        return SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(video.startAt)
    }

    fun getShareIntent(context: Context, video: Video): Intent {
        val shareIntent = Intent(Intent.ACTION_SEND)
        // NEW_TASK lets the intent start from a non-Activity context such as the application
        // context.
        shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // An existing Uri is reused as is; a new one is stored in video.uri but not saved here.
        if (video.uri == null) {
            // register the file in the media store; fall back to a file provider uri if that fails
            val values = ContentValues()
            values.put(MediaStore.Video.Media.TITLE, context.getString(R.string.app_name))
            values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            values.put(MediaStore.Video.Media.DATA, video.filePath)
            val mediaStoreUri = try {
                context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            } catch (e: IllegalArgumentException) {
                // from Android 11 on, the media store refuses a file path
                null
            }
            // Falls back to a file provider Uri when the insert fails or returns null.
            video.uri = mediaStoreUri ?: AutoFileProvider.getFileUri(context, File(video.filePath))
        }
        shareIntent.type = "video/*"
        shareIntent.putExtra(Intent.EXTRA_STREAM, video.uri)
        return shareIntent
    }

    /**
     * Returns null if the thumbnail can't be created or loaded.
     */
    fun getThumbnail(video: Video): Bitmap? {
        // Declared outside the try so the catch can delete a partly written file.
        var thumbnailFile: File? = null
        try {
            thumbnailFile = getOrCreateThumbnailFile(video.startAt.toString())
            if (!thumbnailFile.isFile) {
                // Web thumbnails are downloaded; otherwise the image is made from the video's Uri
                // or path.
                if (ThumbnailLoader.isWebUrl(video.thumbnailUri)) {
                    ThumbnailLoader.createThumbnailByUrl(video.thumbnailUri.toString(), FileOutputStream(thumbnailFile))
                } else {
                    ThumbnailLoader.createThumbnailBy(video.uri, video.filePath, FileOutputStream(thumbnailFile))
                }
                // The local file becomes the thumbnailUri, is saved, and listeners are told of the
                // change.
                video.thumbnailUri = Uri.fromFile(thumbnailFile)
                video.save()
                video.dispatchVideoUpdates()
            }
            return BitmapLoader.decodeBitmap(
                ThumbnailLoader.thumbHeight * ThumbnailLoader.thumbWidth,
                Uri.fromFile(thumbnailFile),
                context.contentResolver
            )
        } catch (t: Throwable) {
            Logger2.error(t)
            // Removing the broken file makes the next call regenerate it instead of decoding a bad
            // cache.
            if (thumbnailFile != null && thumbnailFile.isFile) {
                thumbnailFile.delete()
            }
        }
        return null
    }

    fun shareVideo(context: Context, video: Video) {
        val shareIntent = getShareIntent(context, video)
        // When nothing can handle the intent, no chooser opens, although getShareIntent may
        // already have set video.uri.
        if (IntentUtils.canResolve(context, shareIntent)) {
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)))
        }
    }

    fun updateAddressIfItNeeds(video: Video) {
        // Each call with an empty address starts a new thread, so repeated calls before a lookup
        // returns start several lookups.
        if (StringUtils.isEmpty(video.address)) {
            UpdateAddressThread(video).start()
        }
    }

    /**
     * Works in this order: content Uris, database rows and locations, session cache, then
     * thumbnail and files. Each group has its own try, so a failure in one does not stop the
     * others.
     */
    private class DeleteThread(private val video: Video) : Thread() {
        override fun run() {
            val contentResolver = context.contentResolver
            try {
                // Uris with an http scheme are not content entries and are skipped.
                if (video.uri != null && video.uri.scheme != "http") {
                    val deleted = contentResolver.delete(video.uri, null, null)
                    Logger2.debug(TAG, "deleteAsync() - " + video.uri + ", deleted: " + deleted)
                }
            } catch (t: Throwable) {
                Logger2.error(t)
            }

            try {
                if (video.subtitlesUri != null) {
                    val deleted = contentResolver.delete(video.subtitlesUri, null, null)
                    Logger2.debug(TAG, "deleteAsync() - " + video.subtitlesUri + ", deleted: " + deleted)
                }
            } catch (t: Throwable) {
                Logger2.error(t)
            }

            val videoDao = App.getInstance().getDaoSession().videoDao
            videoDao.delete(video)
            VideosManager.getLocationsQueryBuilder(video.startAt).buildDelete().executeDeleteWithoutDetachingEntities()
            // Clears the DAO session cache after the bulk delete so stale Video and Location
            // entities are not served from it.
            App.getInstance().getDaoSession().clear()

            try {
                // If the thumbs directory cannot be obtained, this throws and the video and
                // subtitle files below are left in place.
                FileDeleter.instance.deleteFile(getOrCreateThumbnailFile(video.startAt.toString()))

                val filePath = video.filePath
                if (filePath != null && filePath.length > 0) {
                    val file = File(video.filePath)
                    FileDeleter.instance.deleteFile(file)
                    val subtitlePath = (if (file.name.contains('.')) video.filePath.substring(
                        0,
                        video.filePath.lastIndexOf('.')
                    ) else video.filePath) + ".srt"
                    FileDeleter.instance.deleteFile(File(subtitlePath))
                    // The scan broadcast lets media apps drop the deleted file.
                    context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
                }
            } catch (t: Throwable) {
                Logger2.error(t)
            }
        }
    }

    /**
     * Stores the looked-up address on the video and saves it.
     */
    private class LookupCallback(internal var video: Video) : AddressLookupTask.AddressCallback {
        override fun onReceive(address: String) {
            video.address = address
            video.save()
        }
    }

    private class UpdateAddressThread(internal var video: Video) : Thread() {
        override fun run() {
            if (video.hasLocation()) {
                // Uses the first row the locations query returns; a video without location rows
                // gets no lookup.
                val locations = VideosManager.getLocationsQueryBuilder(video.startAt).limit(1).list()
                if (locations != null && !locations.isEmpty()) {
                    val location = locations[0]
                    val latLng = LatLng(location.lat, location.lon)
                    AddressLookupTask(context, latLng, LookupCallback(video)).start()
                }
            }
        }
    }

}
