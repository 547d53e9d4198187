/*
 * Sends one video to YouTube with the Data API, as the account saved in settings, with its title,
 * description, tags, privacy and recording date, then sends its subtitle file as a caption track.
 * create() sets up the credential. upload() checks the account and the network, streams the file
 * in resumable chunks while it reports percent progress, and then passes the watch URL to
 * onFinished. Most failures go to onError, but a missing account or an auth failure that cannot be
 * recovered is thrown as UploadAuthException. cancel() sets a flag that is checked before the
 * upload starts and at each progress event.
 */
package com.draritia.garrinix

import android.content.ContentResolver
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.googleapis.media.MediaHttpUploader
import com.google.api.client.http.InputStreamContent
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.client.util.DateTime
import com.google.api.services.youtube.YouTube
import com.google.api.services.youtube.model.Caption
import com.google.api.services.youtube.model.CaptionSnippet
import com.google.api.services.youtube.model.Video
import com.google.api.services.youtube.model.VideoRecordingDetails
import com.google.api.services.youtube.model.VideoSnippet
import com.google.api.services.youtube.model.VideoStatus
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * Uploads one video (and its subtitles as a caption track) to YouTube with the Data API, as the
 * stored Google account. upload() blocks until the video is sent and reports through the callback.
 */
class Uploader private constructor(
    private val context: Context,
    private val credential: GoogleAccountCredential
) {
    @Volatile
    private var cancelled = false

    /**
     * Progress is a whole percentage from 0 to 100.
     */
    interface UploadCallback {
        fun onProgress(uploadInfo: UploadInfo, progress: Int)
        fun onFinished(uploadInfo: UploadInfo, youtubeUrl: String)
        fun onError(uploadInfo: UploadInfo, throwable: Throwable)
    }

    /** No usable Google account: none stored, not on the device, or its credentials refused. */
    class UploadAuthException(message: String?) : Exception(message)

    /** The upload needs Wi-Fi and the device is on a metered network. */
    class NetworkException(message: String?) : IOException(message)

    /**
     * Being an IOException, it lands in upload's IOException branch and reaches onError as it is,
     * never wrapped as NetworkException.
     */
    class UploadAbortedException : IOException("Upload cancelled")

    /**
     * Stops the upload at its next chunk; the callback then gets UploadAbortedException.
     */
    fun cancel() {
        cancelled = true
    }

    @Throws(UploadAuthException::class)
    fun upload(info: UploadInfo, options: UploadOptions, callback: UploadCallback) {
        // This check runs before anything is sent, and it throws instead of going through the
        // callback.
        if (credential.selectedAccountName == null) {
            throw UploadAuthException("No Google account on this device for the upload")
        }
        // The network is checked here and again after a failed upload, and it matters only when
        // the options ask for Wi-Fi.
        if (options.wifiOnly && isMetered()) {
            callback.onError(info, NetworkException("Wi-Fi is required for the upload"))
            return
        }
        // getServerUrl is given YouTube's default root URL as its fallback argument.
        val youtube = YouTube.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
            .setRootUrl(PrefKeys.getServerUrl(YouTube.DEFAULT_ROOT_URL))
            .setApplicationName(context.getString(R.string.app_name))
            .build()
        try {
            // A cancel that came before this call stops the upload before the file is opened.
            if (cancelled) throw UploadAbortedException()
            val video = Video()
                .setSnippet(VideoSnippet().setTitle(info.title).setDescription(info.content).setTags(info.tags))
                .setStatus(VideoStatus().setPrivacyStatus(info.visibility.value))
                .setRecordingDetails(VideoRecordingDetails().setRecordingDate(DateTime(info.publishAt)))
            // videoPath may be a bare path, a file: URI or a content: URI; openStream and
            // contentLength both choose by scheme.
            val uri = Uri.parse(info.videoPath)
            // Read before the stream is opened. A value of -1 means the size is unknown, and that
            // also turns off progress reports below.
            val length = contentLength(uri)
            // use closes the video stream once execute() returns or throws; the result is the
            // Video that was created, with its new id.
            val uploaded = openStream(uri).use { stream ->
                val content = InputStreamContent("video/*", stream).setLength(length)
                val insert = youtube.videos().insert(listOf("snippet", "status", "recordingDetails"), video, content)
                // Chunks are 4 × 256 KiB = 1 MiB, so progress and cancellation are only seen at
                // chunk boundaries.
                insert.mediaHttpUploader
                    .setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE * 4)
                    .setProgressListener { uploader ->
                        if (cancelled) throw UploadAbortedException()
                        // Reading uploader.progress needs a known content length, so this guard
                        // skips progress when length is -1. Initiation states are skipped too.
                        if (length >= 0 && (uploader.uploadState == MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS
                                    || uploader.uploadState == MediaHttpUploader.UploadState.MEDIA_COMPLETE)
                        ) {
                            // The fraction is scaled and truncated, so 0.456 becomes 45.
                            callback.onProgress(info, (uploader.progress * 100).toInt())
                        }
                    }
                insert.execute()
            }
            if (info.subtitles != null) {
                // The video is on YouTube already: a caption failure is only logged.
                try {
                    uploadSubtitles(youtube, uploaded.id, info)
                } catch (e: IOException) {
                    Logger2.error(e, "Subtitles upload failed")
                }
            }
            // The watch URL is built from the id that the insert returned.
            callback.onFinished(info, "https://www.youtube.com/watch?v=" + uploaded.id)
        } catch (e: UserRecoverableAuthIOException) {
            // This catch comes before GoogleAuthIOException, its superclass, so a recoverable
            // error goes to the caller (its intent can ask the user for consent), while other auth
            // failures are thrown.
            callback.onError(info, e)
        } catch (e: GoogleAuthIOException) {
            throw UploadAuthException(e.message)
        } catch (e: IOException) {
            // If the upload fails on a metered network while Wi-Fi is required, it is reported as
            // NetworkException, because the network may have changed during the upload. A cancel
            // keeps its own type.
            if (e !is UploadAbortedException && options.wifiOnly && isMetered()) {
                callback.onError(info, NetworkException(e.message))
            } else {
                callback.onError(info, e)
            }
        }
    }

    /**
     * Adds the subtitle file as a caption to the video already created; an IOException goes back
     * to upload, which only logs it.
     */
    private fun uploadSubtitles(youtube: YouTube, videoId: String, info: UploadInfo) {
        val uri = Uri.parse(info.subtitles)
        // The language is the device locale's language code, such as en, and the track is named
        // after the video title.
        val caption = Caption().setSnippet(
            CaptionSnippet().setVideoId(videoId).setLanguage(Locale.getDefault().language).setName(info.title)
        )
        openStream(uri).use { stream ->
            val content = InputStreamContent("application/octet-stream", stream).setLength(contentLength(uri))
            youtube.captions().insert(listOf("snippet"), caption, content).execute()
        }
    }

    private fun isMetered(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.isActiveNetworkMetered
    }

    private fun openStream(uri: Uri): InputStream {
        // A URI with no scheme is a bare file path, so it is read from disk like a file: URI.
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
            return FileInputStream(File(uri.path!!))
        }
        return context.contentResolver.openInputStream(uri)
            ?: throw IOException("Cannot open $uri")
    }

    /**
     * -1 when the size is unknown.
     */
    private fun contentLength(uri: Uri): Long {
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
            return File(uri.path!!).length()
        }
        // The descriptor is opened only to read statSize and is closed by use; a null descriptor
        // gives -1, and statSize is itself -1 when the size can't be told.
        return context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
    }

    companion object {
        @JvmStatic
        fun create(context: Context): Uploader {
            // An OAuth2 credential for the scopes in AccountHelper.scopeList.
            val credential = GoogleAccountCredential.usingOAuth2(context, AccountHelper.scopeList)
            // The name saved in settings; upload() refuses to run when the credential's account
            // name is null.
            credential.selectedAccountName = PrefKeys.PermissionChecker.getGoogleAccount()
            return Uploader(context, credential)
        }
    }
}
