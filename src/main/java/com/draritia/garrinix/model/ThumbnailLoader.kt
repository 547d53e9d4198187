/*
 * Writes video thumbnails to a caller-supplied stream. createThumbnailBy prefers the
 * content-resolver thumbnail for a Uri on Android 10 and newer, falls back to a frame read from
 * the file path, and stores the result as JPEG at quality 90. createThumbnailByUrl instead copies
 * bytes from a web address unchanged, and isWebUrl tells which of the two paths a Uri needs. The
 * 180 by 100 dp target size is converted to pixels once.
 */
package com.draritia.garrinix.model

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import com.draritia.garrinix.App
import com.draritia.garrinix.DimensionUtils
import com.draritia.garrinix.Logger2
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

object ThumbnailLoader {
    private val context = App.getInstance().context
    val thumbWidth = DimensionUtils.dpToPx(180)
    val thumbHeight = DimensionUtils.dpToPx(100)

    @Throws(IOException::class)
    fun createThumbnailBy(uri: Uri?, filePath: String?, fos: FileOutputStream) {
        var bitmap: Bitmap? = null
        // An IOException from loadThumbnail propagates instead of falling back to the file path.
        if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bitmap = createThumbnailByUri(uri)
        }
        if (bitmap == null && filePath != null) {
            if (App.isDebug()) Logger2.debug(Video.TAG, "getThumbnail() - create File: $filePath")
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND)
        }
        // On this throw the stream has not been closed, so closing it is left to the caller.
        if (bitmap == null) {
            throw RuntimeException("Thumbnail is not created - $uri($filePath)")
        }
        // Once a bitmap exists, compress errors are only logged and the stream is always closed.
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            fos.flush()
            if (App.isDebug()) Logger2.debug(Video.TAG, "getThumbnail() - success: $bitmap")
        } catch (e: Exception) {
            Logger2.error(e)
        } finally {
            fos.close()
        }
    }

    @Throws(IOException::class)
    fun createThumbnailByUri(videoUri: Uri): Bitmap {
        return context.contentResolver.loadThumbnail(
                videoUri, Size(thumbWidth, thumbHeight), null)
    }

    @Throws(IOException::class)
    fun createThumbnailByUrl(urlStr: String, fos: FileOutputStream) {
        val url = URL(urlStr)
        val inputStream = url.openStream()
        try {
            val b = ByteArray(1024)
            var read: Int
            while (inputStream.read(b, 0, b.size).also { read = it } >= 0) {
                fos.write(b, 0, read)
            }
        } finally {
            fos.close()
            inputStream.close()
        }
    }

    /**
     * True for both http and https; a null Uri or a missing scheme gives false.
     */
    fun isWebUrl(thumbnailUri: Uri?): Boolean {
        return thumbnailUri != null &&
                thumbnailUri.scheme != null &&
                thumbnailUri.scheme!!.startsWith("http")
    }
}
