/*
 * Draws the list header: a blurred, grayed thumbnail of the latest video plus an optional " &
 * name" of a paired app, and a tap calls startRecording. The header is built on a background
 * thread at construction and again on the calling thread whenever the window becomes visible. The
 * lock makes these runs take turns, and each hands its results to the UI thread through post.
 */
package com.draritia.garrinix.ui.home

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import com.draritia.garrinix.ActivityHelper
import com.draritia.garrinix.App
import com.draritia.garrinix.BitmapLoader
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.PrefReader
import com.draritia.garrinix.R
import com.draritia.garrinix.model.VideosManager
import java.util.concurrent.locks.ReentrantLock

class ListHeaderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val viewCache = mutableMapOf<Int, View?>()
    var activity: Activity? = null

    /**
     * Serializes updateHeader, so a visibility-triggered run waits for any earlier run, including
     * the one started in setupView.
     */
    private val lock = ReentrantLock()

    init {
        inflate(context, R.layout.view_list_header, this)
        setupView()
    }

    private fun setupView() {
        setBackgroundColor(resources.getColor(R.color.window_background, context.theme))

        val bright = ColorMatrix()
        val desaturation = ColorMatrix()
        bright.setScale(0.8f, 0.8f, 0.8f, 1.0f)
        desaturation.setSaturation(0.0f)
        // Gray first, then each color channel is scaled by 0.8: a white pixel ends as 204 of 255,
        // and alpha is untouched.
        desaturation.postConcat(bright)
        (findViewCached(R.id.imageThumbnail) as ImageView).colorFilter = ColorMatrixColorFilter(desaturation)
        findViewById<View>(R.id.vGroupStart).setOnClickListener { ActivityHelper.startRecording(activity) }

        // Decoding and blurring happen off the UI thread here; views are touched only inside
        // postHeader.
        Thread { updateHeader() }.start()
    }

    /**
     * A null appName clears the text.
     */
    private fun postHeader(appName: CharSequence?, bitmap: Bitmap) {
        post {
            (findViewCached(R.id.textApp) as TextView).text = appName
            (findViewCached(R.id.imageThumbnail) as ImageView).setImageBitmap(bitmap)
        }
    }

    private fun updateHeader() {
        lock.lock()
        try {
            val thumb = VideosManager.getLatestThumbFile()
            val bitmap: Bitmap
            if (thumb != null && thumb.isFile) {
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                // A missing or undecodable thumbnail falls back to the bundled highway image.
                bitmap = BitmapFactory.decodeFile(thumb.absolutePath, options) ?: BitmapFactory.decodeResource(resources, R.drawable.bg_highway)
            } else {
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_highway)
            }
            val blurredBmp = BitmapLoader.fastBlur(bitmap, 8)
            val packages = PrefReader.getString(PrefKeys.multitaskingAppPref, null)
            when {
                // Only the part before the first colon is used as the package name, so "a:b" looks
                // up "a". A value with no colon is treated like no setting and clears the text.
                packages != null && packages.contains(":") -> {
                    val packageManager = context.packageManager
                    try {
                        val packageMain = packages.split(":")[0]
                        val appInfo = packageManager.getApplicationInfo(packageMain, 0)
                        val appName = appInfo.loadLabel(packageManager)
                        val appDesc = " & $appName"

                        postHeader(appDesc, blurredBmp)
                    } catch (e: Throwable) {
                        Logger2.error(e)
                    }
                }
                else -> {
                    postHeader(null, blurredBmp)
                }
            }
        } catch (e: Exception) {
            Logger2.error(e)
        } finally {
            lock.unlock()
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)

        // The textApp check means the layout is already inflated; this run happens synchronously
        // on the caller's thread.
        if (visibility == View.VISIBLE && findViewCached(R.id.textApp) != null) {
            if (App.isDebug()) Logger2.debug("ListHeaderView", "onWindowVisibilityChanged: $visibility")
            updateHeader()
        }
    }

    private fun findViewCached(@IdRes resId: Int): View? = viewCache.getOrPut(resId) { findViewById(resId) }

}
