/*
 * Creates and completes MediaStore entries for recorded videos and their SRT subtitles.
 * AutoConst.useMediaStore switches between two modes. In media store mode, entries go under a
 * relative path on the volume chosen in preferences, and a video stays IS_PENDING until
 * finishSavingUri clears it. In the other mode, the file is created under the SD card directory
 * and its absolute path goes into DATA. finishSavingUri needs the Uri set by prepareUri, and
 * writeSrtSubtitles builds its legacy path from the filePath that finishSavingUri fills in.
 */
package com.draritia.garrinix.model

import android.annotation.SuppressLint
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.draritia.garrinix.App
import com.draritia.garrinix.AutoConst
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.PrefReader
import com.draritia.garrinix.R
import com.draritia.garrinix.StringUtils
import com.draritia.garrinix.SubtitleWriter
import com.draritia.garrinix.SubtitleCue
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.DateFormat

@SuppressLint("StaticFieldLeak")
object VideoUriManager {
    private val context = App.getInstance().getContext()
    private val contentResolver = context.contentResolver
    /**
     * Used as RELATIVE_PATH in media store mode, or appended to the SD card directory otherwise.
     */
    private val relativeMoviesDir = Environment.DIRECTORY_MOVIES + "/GarriNix"
    private val relativeDocDir = Environment.DIRECTORY_DOCUMENTS + "/GarriNix"

    /**
     * The volume comes from preferences and defaults to the primary external volume. Subtitles use
     * the Files collection; without the media store, isVideo is ignored and the external video
     * collection is always used.
     */
    private fun getContentUri(isVideo: Boolean): Uri {
        return if (AutoConst.useMediaStore) {
            val volumeName: String = PrefReader.getString(PrefKeys.videoStoragePref, MediaStore.VOLUME_EXTERNAL_PRIMARY)
            if (isVideo) {
                MediaStore.Video.Media.getContentUri(volumeName)
            } else {
                MediaStore.Files.getContentUri(volumeName)
            }
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
    }

    /**
     * @return deleted count
     */
    fun deletePendingUris(): Int {
        // Deletes every pending entry in the video collection, such as ones prepareUri made that
        // finishSavingUri never completed; returns 0 without the media store.
        return if (!AutoConst.useMediaStore) 0 else contentResolver.delete(getContentUri(true), MediaStore.MediaColumns.IS_PENDING + " = 1", null)
    }

    /**
     * Returns whether the video still has a Uri. On any failure, the entry is deleted and
     * video.uri is nulled, so the result is false.
     */
    fun finishSavingUri(video: Video): Boolean {
        if (video.uri != null) {
            try {
                if (AutoConst.useMediaStore) {
                    val values = ContentValues()
                    // Clearing IS_PENDING makes the entry visible to other apps.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    contentResolver.update(video.uri, values, null, null)
                }
                val filePath = getFilePathFromUri(video.uri)
                if (filePath != null) {
                    video.filePath = filePath
                    Logger2.debug(TAG, "setVideoContentUri() - " + video.uri + ", filePath: " + filePath)
                }
            } catch (e: Exception) {
                Logger2.error(e)
                contentResolver.delete(video.uri, null, null)
                video.uri = null
            }
        }
        return video.uri != null
    }

    /**
     * Reads the DATA column of the first row; returns null only when the query returns no cursor.
     */
    fun getFilePathFromUri(uri: Uri): String? {
        val cursor = contentResolver.query(uri, null, null, null)
        if (cursor != null) {
            cursor.moveToFirst()
            val idx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
            return cursor.getString(idx)
        }
        return null
    }

    /**
     * In media store mode, the entry is inserted as pending with DATE_TAKEN from stopAt. Otherwise
     * an empty file named by getFileName is created first and its path stored in DATA.
     */
    fun prepareUri(video: Video) {
        val values = ContentValues()
        val fileName = VideoManager.getFileName(video)
        values.put(
            MediaStore.Video.Media.TITLE,
            context.getString(R.string.app_name) + " " + DateFormat.getDateTimeInstance().format(video.startAt)
        )
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        if (AutoConst.useMediaStore) {
            values.put(MediaStore.Video.Media.DATE_TAKEN, video.stopAt)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeMoviesDir)
            values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)
        } else {
            val moviesDir = File(PrefKeys.getSdCardDir().toString() + "/" + relativeMoviesDir)
            if (moviesDir.isDirectory || moviesDir.mkdirs()) {
                val filePath = File(moviesDir, fileName).toString()
                File(filePath).createNewFile()
                values.put(MediaStore.Video.Media.SIZE, video.fileSize)
                values.put(MediaStore.Video.Media.DATA, filePath)
            } else {
                // Thrown before any insert, so the caller gets the exception and video.uri is
                // untouched.
                throw FileNotFoundException("Failed to prepareUri - $moviesDir")
            }
        }

        // On an exception, video.uri keeps its previous value; a null insert result sets it to
        // null.
        try {
            video.uri = contentResolver.insert(getContentUri(true), values)
        } catch (e: Exception) {
            Logger2.error(e)
        }
    }

    /**
     * Writes one cue per location, each running from its time to the next location's time, with
     * the last ending at stopAt. Times 10, 20, 30 and stopAt 35 give cues 10–20, 20–30 and 30–35.
     * Accident cues are red, cues with an address are yellow, and others keep the default color.
     */
    fun writeSrtSubtitles(video: Video, list: List<Location>) {
        try {
            val values = ContentValues()
            val fileName = VideoManager.getFileName(video)
            val subtitleFileName = "$fileName.srt"
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, subtitleFileName)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "text/srt")
            values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_SUBTITLE)

            val filesUri = getContentUri(false)
            // In legacy mode, the video file is named exactly getFileName, so
            // ".../Movies/GarriNix/NAME" becomes ".../Movies/GarriNix/NAME.srt".
            val subtitlePath = video.filePath.replace(fileName, subtitleFileName)
            if (AutoConst.useMediaStore) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeDocDir)
            } else {
                values.put(MediaStore.MediaColumns.DATA, subtitlePath)
            }
            // A null insert or stream throws here and is caught below, leaving subtitlesUri
            // unchanged.
            val subtitleUri = contentResolver.insert(filesUri, values)!!
            val fileOutputStream: OutputStream = if (AutoConst.useMediaStore) {
                contentResolver.openOutputStream(subtitleUri)!!
            } else {
                // This will create file automatically
                FileOutputStream(File(subtitlePath))
            }

            val subtitleBuilder = SubtitleWriter.SubtitleBuilder().setStartAt(video.startAt).build()

            for (index in list.indices) {
                val cueBuilder = SubtitleCue.CueBuilder(list[index].toString())
                    .setStart(list[index].time)
                if (index != list.size - 1) {
                    cueBuilder.setEnd(list[index + 1].time)
                } else {
                    cueBuilder.setEnd(video.stopAt)
                }

                val address = list[index].address
                if (list[index].type == Video.Type.ACCIDENT) {
                    cueBuilder.setColor(0xFF0000)
                } else if (!StringUtils.isEmpty(address)) {
                    cueBuilder.setColor(0xFFFF00)
                }
                subtitleBuilder.addCue(cueBuilder.build())
            }
            subtitleBuilder.writeTo(fileOutputStream)
            // Set only after the cues are written, so a failed write leaves the previous subtitle
            // Uri.
            video.subtitlesUri = subtitleUri
            if (App.isDebug()) {
                val filePath = getFilePathFromUri(subtitleUri)
                if (filePath != null) {
                    Logger2.debug(TAG, "writeSrtSubtitles() - " + subtitleUri + ", filePath: " + filePath)
                }
            }
        } catch (e: Exception) {
            Logger2.error(e)
        }
    }
}
