/*
 * Shows one Video as a list row: thumbnail, start time, duration and distance, address, status
 * icons for type, archive and YouTube, and a popup menu of actions on that video. bindVideo moves
 * this row's change listener from any previous video to the new one and drops the popup and share
 * dialog built for the old one. It then fills the time fields and calls onVideoChanged, which is
 * also the listener callback. onVideoChanged compares each icon's tag with the current value and
 * posts a UI update only when they differ. Thumbnails load on an IO thread and are applied on the
 * main thread only if the row still shows the same video. Construction needs a HomeActivity
 * context whose listFragment already has a view.
 */
package com.draritia.garrinix

import de.greenrobot.event.EventBus

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.draritia.garrinix.model.UpdateVideoEvent
import com.draritia.garrinix.model.Video
import com.draritia.garrinix.model.VideoManager
import com.draritia.garrinix.ui.home.HomeActivity
import com.draritia.garrinix.ui.home.VideosFragment
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class VideoItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
        PopupMenu.OnMenuItemClickListener,
        Video.VideoChangeListener {
    /**
     * Kept as one instance so onVideoChanged can test by reference whether the thumbnail is still
     * the placeholder.
     */
    private val placeholderDrawable: Drawable? = resources.getDrawable(R.drawable.ic_film, context.theme)
    /**
     * The cast throws ClassCastException when the view is inflated with any context other than
     * HomeActivity.
     */
    var activity: HomeActivity = context as HomeActivity
    private var listFragment: VideosFragment = activity.listFragment
    var popup: PopupMenu? = null
    /**
     * Snackbar anchor for the menu actions; view!! throws if the fragment has no view yet when
     * this row is built.
     */
    private var parentView: View = listFragment.view!!.findViewById(R.id.vGroupParent)
    /**
     * Set only when the popup is built; updateArchiveState and updateTypeIcon null-check these
     * before retitling.
     */
    var menuArchive: MenuItem? = null
    var menuAccident: MenuItem? = null
    /**
     * Built on first use and kept across rebinds; the menuDetails handler resets its message each
     * time it is shown.
     */
    var detailDialog: Dialog? = null
    var shareDialog: Dialog? = null

    /**
     * Set by bindVideo; clicks and menu actions read it, so reading it before the first bind
     * throws UninitializedPropertyAccessException.
     */
    lateinit var video: Video

    /**
     * Lazy lookups resolve on first access, which in init happens after inflate, so they find the
     * inflated children.
     */
    private val vIcMore: ImageView by lazy { findViewById(R.id.vIcMore) }
    private val vCvVideo: View by lazy { findViewById(R.id.vCvVideo) }
    private val vFlVideoOverlay: View by lazy { findViewById(R.id.vFlVideoOverlay) }
    private val vIcYoutube: ImageView by lazy { findViewById(R.id.vIcYoutube) }
    private val vIvThumbnail: ImageView by lazy { findViewById(R.id.vIvThumbnail) }
    private val vTvTime: TextView by lazy { findViewById(R.id.vTvTime) }
    private val vTvDuration: TextView by lazy { findViewById(R.id.vTvDuration) }
    private val vIcType: ImageView by lazy { findViewById(R.id.vIcType) }
    private val vIcArchive: ImageView by lazy { findViewById(R.id.vIcArchive) }
    private val vTvAddress: TextView by lazy { findViewById(R.id.vTvAddress) }

    init {
        // Inflates item_video into this FrameLayout; it must run before the listeners below touch
        // any lazy view.
        inflate(context, R.layout.item_video, this)

        vIcMore.setOnClickListener { showPopupMenu() }
        vCvVideo.setOnClickListener { openVideo() }
        // A long press ends action mode when it is active and otherwise toggles this video's
        // selection; returning true consumes the press.
        vCvVideo.setOnLongClickListener {
            if (listFragment.isActionModeActive) {
                listFragment.finishActionMode()
            } else {
                toggleSelection()
            }
            true
        }
        tintIcons()
    }

    private fun updateSelectionOverlay(video: Video) {
        // The overlay needs both the selected flag and an active action mode, so ending action
        // mode hides it on the next update.
        if (video.isSelected && listFragment.isActionModeActive) {
            vFlVideoOverlay.visibility = View.VISIBLE
        } else {
            vFlVideoOverlay.visibility = View.GONE
        }
    }

    private fun updateYoutubeIcon(video: Video) {
        // Without a YouTube URL the icon is removed from layout (GONE), not just hidden.
        vIcYoutube.visibility = if (StringUtils.isEmpty(video.youtubeUrl))
            View.GONE
        else
            View.VISIBLE
    }

    private fun loadThumbnail(video: Video): BitmapDrawable {
        return BitmapDrawable(vIvThumbnail.context.resources, VideoManager.getThumbnail(video))
    }

    fun bindVideo(video: Video) {
        if (App.isDebug()) {
            Logger2.debug("VideoItemView", "dispatchViews() - video: $video")
        }

        // Remove video change listener
        if (this::video.isInitialized) {
            // Unregistering stops a recycled row from reacting to changes of the video it showed
            // before.
            this.video.removeOnVideoChangedListener(this)
            // The popup and the share dialog were built for the previous video
            if (this.video !== video) {
                ActivityHelper.dismissDialog(shareDialog)
                shareDialog = null
                popup = null
            }
        }

        // Add video change listener
        this.video = video
        this.video.addOnVideoChangedListener(this, this)

        // Update thumbnail
        if (vIvThumbnail.tag == null || video != vIvThumbnail.tag) {
            vIvThumbnail.tag = video
            loadThumbnailAsync(video)
        }

        // Update start time
        val startAtString = timeFormat.format(video.startAt)
        // Text is written only when the string differs, so unchanged rows skip the setText call.
        if (vTvTime.text == null || startAtString != vTvTime.text.toString()) {
            vTvTime.text = startAtString
        }

        // Update total time
        /*
         * Time & Distance
         * - Duration: 30sec
         * - Distance: 0.321km (에러 시 보여주지 마셈)
         */
        val sb = StringBuilder()
        // Integer division truncates: a difference of 59999 gives 59 seconds, and anything under
        // 1000 gives 0, which hides the duration.
        val totalSeconds = ((video.stopAt - video.startAt) / 1000).toInt()

        if (totalSeconds == 0) {
            vTvDuration.visibility = View.GONE
        } else {
            vTvDuration.visibility = View.VISIBLE
        }

        // At zero the old text stays in the view but is hidden by the branch above.
        if (totalSeconds != 0) {
            // Build duration text
            val durationString = when {
                // For example 125 seconds gives "02:05" and 3725 seconds (at least 3600) gives
                // "1:02:05".
                totalSeconds < 60 * 60 -> // 0:00 ~ 59:59
                    String.format(Locale.getDefault(), "%02d:%02d", totalSeconds / 60, totalSeconds % 60)
                else ->
                    String.format(Locale.getDefault(),
                                  "%d:%02d:%02d",
                                  totalSeconds / 3600,
                                  totalSeconds % 3600 / 60,
                                  totalSeconds % 60)
            }
            sb.append(durationString)

            // Build distance text
            if (video.distance > 0f) {
                sb.append(" (").append(video.distanceString).append(")")
            }

            // Only update view when value is changed
            val timeString = sb.toString()
            if (vTvDuration.text == null || timeString != vTvDuration.text.toString()) {
                vTvDuration.text = timeString
            }
        }

        // Update address
        VideoManager.updateAddressIfItNeeds(video)

        // Runs the listener path directly so icons, overlay and address match the new video
        // without waiting for a change event.
        onVideoChanged(video)
    }

    private fun postUpdateYoutubeIcon(video: Video) {
        // post queues the update on the UI thread through this view's message queue.
        post { updateYoutubeIcon(video) }
    }

    /**
     * The popup is built once per bound video and reused. The menu item references kept here let
     * type and archive updates retitle it later.
     */
    private fun showPopupMenu() {
        // Null on first use and after bindVideo switches to another video, so the menu is rebuilt
        // for that video's state.
        if (popup == null) {
            // Build popup menu
            popup = PopupMenu(context, vIcMore)
            popup!!.inflate(R.menu.menu_video_item)

            // Get menu items to update text
            menuArchive = popup!!.menu.findItem(R.id.menuArchive)
            menuAccident = popup!!.menu.findItem(R.id.menuAccident)
            // Posted so the new menu items receive their titles from the same update functions the
            // listener uses.
            postUpdateType(video)
            postUpdateArchive(video)

            // The map entry is removed only while building, so it reflects the location state at
            // build time.
            if (!video.hasLocation()) {
                // Hide map menu
                popup!!.menu.removeItem(R.id.menuMap)
            }
            popup!!.setOnMenuItemClickListener(this)
        }
        popup!!.show()
    }

    /**
     * The placeholder is set first so onVideoChanged sees it and retries if the load does not
     * replace it.
     */
    private fun loadThumbnailAsync(video: Video) {
        // Show default drawable
        vIvThumbnail.background = placeholderDrawable

        // Set task
        Single.fromCallable { loadThumbnail(video) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { bitmapDrawable ->
                    if (bitmapDrawable != null && bitmapDrawable.intrinsicHeight > 0 && this.video === video) {
                        // An empty bitmap leaves the placeholder in place, so the next
                        // onVideoChanged tries again. A row rebound meanwhile keeps its own.
                        vIvThumbnail.setBackgroundDrawable(bitmapDrawable)
                    }
                }
    }

    private fun toggleSelection() {
        // Selection state is changed through the fragment rather than on the video directly.
        listFragment.setVideoSelected(video, !video.isSelected)
    }

    /*
     * Open share dialog or share video as mp4 directly
     */
    private fun showShareDialog(video: Video) {
        // A video with no location points is shared as a file directly. Otherwise one dialog is
        // created for this row's video and reused.
        if (video.locationCount == 0) {
            // No location info
            VideoManager.shareVideo(activity, video)
        } else {
            // Show share dialog
            if (shareDialog == null) {
                // Cached for this row until bindVideo switches to a different video or the share
                // flow finds no location points.
                shareDialog = ActivityHelper.createShareDialog(activity, video).create()
            }
            shareDialog!!.show()
        }
    }

    private fun openVideo() {
        if (!listFragment.isActionModeActive) {
            // Save millis to measure time difference
            if (!PrefKeys.getPreferences().getBoolean("KEY_RATING_CLICKED", false) &&
                    video.locationCount > 10) {
                listFragment.arguments!!.apply {
                    putBoolean("KEY_PLAY_CLICKED", true)
                    putLong("KEY_PLAY_MILLIS", System.currentTimeMillis())
                }
            }

            ActivityHelper.openVideo(activity, video)
        } else {
            // In action mode a tap selects or deselects instead of opening the video.
            toggleSelection()
        }
    }

    override fun onDetachedFromWindow() {
        // Only the share dialog is dismissed here; the detail dialog is not.
        ActivityHelper.dismissDialog(shareDialog)
        super.onDetachedFromWindow()
    }

    /**
     * Returns true for each handled item and false for others, so the popup does not treat unknown
     * ids as consumed.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuMap -> {
                ActivityHelper.openMapPlayer(activity, video)
                return true
            }

            R.id.menuArchive -> {
                // isKept is read after the toggle, so the snackbar reports the new state.
                video.toggleVideoIsKept()

                // Notify user
                AutoApplication.showSnackbar(parentView, if (video.isKept)
                    R.string.toast_archive
                else
                    R.string.toast_archive_not)
                return true
            }

            R.id.menuAccident -> {
                video.toggleAccident()
                return true
            }

            R.id.menuShare -> {
                // Videos with location or YouTube-only videos go through showShareDialog, which
                // still shares the file directly when locationCount is 0.
                if (video.hasLocation() || video.isYoutubeOnlyType) {
                    showShareDialog(video)
                } else {
                    // No location info
                    VideoManager.shareVideo(activity, video)
                }
                return true
            }

            R.id.menuUpload -> {
                // YouTube-only videos open their URL. Others get an upload dialog whose positive
                // button uploads the info built here.
                if (video.isYoutubeOnlyType) {
                    // Open video in youtube
                    val openVideoIntent = AutoIntent.createViewIntent(video.youtubeUrl)
                    activity.startActivity(openVideoIntent)
                } else {
                    // Show upload dialog
                    val info = UploadManager.buildUploadInfo(video)
                    AlertDialog.Builder(context)
                            .setView(UploadView(info, context, null))
                            .setTitle(R.string.upload)
                            .setIcon(R.drawable.ic_youtube_24)
                            .setCancelable(true)
                            .setPositiveButton(R.string.upload) { _, _ -> UploadManager.uploadVideos(info) }
                            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                            .create()
                            .show()
                }
                return true
            }

            R.id.menuDelete -> {
                try {
                    // The success snackbar needs deleteAsync to return true, while the update
                    // event is posted either way. An exception skips the event and shows the
                    // failure snackbar.
                    if (VideoManager.deleteAsync(video)) {
                        AutoApplication.showSnackbar(parentView, R.string.toast_erase_success)
                    }
                    EventBus.getDefault().post(UpdateVideoEvent(video))
                } catch (e: Exception) {
                    AutoApplication.showSnackbar(parentView, R.string.toast_erase_fail)
                }
                return true
            }

            R.id.menuDetails -> {
                // Show video properties
                val text = SpannableString(video.toString())
                Linkify.addLinks(text, Linkify.WEB_URLS)
                // Built once with buttons only; the message is set on every use just below.
                if (detailDialog == null) {
                    detailDialog = AlertDialog.Builder(context)
                        .setMessage(text)
                        .setPositiveButton(R.string.show_video) { _, _ -> openVideo() }
                        .setNegativeButton(R.string.close) { dialog, _ -> dialog.dismiss() }
                        .create()
                }
                // The dialog is kept, so it shows the properties of the video bound now
                (detailDialog as AlertDialog).setMessage(text)
                detailDialog!!.show()

                // Make links clicked to navigate map
                try {
                    (detailDialog!!.findViewById<View>(android.R.id.message) as TextView).movementMethod = LinkMovementMethod
                            .getInstance()
                } catch (e: Exception) {
                    // No need to handle
                    Logger2.error(e)
                }
                return true
            }

            else                   -> return false
        }
    }

    /**
     * Both the change callback and the end of bindVideo. Each tag caches the last applied value,
     * so only changed parts post UI work.
     */
    override fun onVideoChanged(video: Video) {
        postUpdateSelection(video)

        // A background still equal to the placeholder means no thumbnail was applied yet, so
        // loading is tried again.
        if (vIvThumbnail.background == placeholderDrawable) {
            loadThumbnailAsync(video)
        }

        if (vIcType.tag == null ||
                vIcType.tag !== video.type) {
            vIcType.tag = video.type
            postUpdateType(video)
        }

        if (vIcArchive.tag == null ||
                vIcArchive.tag != video.isKept) {
            vIcArchive.tag = video.isKept
            postUpdateArchive(video)
        }

        if (vIcYoutube.tag == null ||
                vIcYoutube.tag != video.youtubeUrl) {
            vIcYoutube.tag = video.youtubeUrl
            postUpdateYoutubeIcon(video)
        }

        // Always posted, since updateAddressText does its own tag check.
        postUpdateAddress(video)
    }

    private fun tintIcons() {
        // Every overlay icon is tinted white once, at construction.
        vIcType.setColorFilter(Color.WHITE)
        vIcArchive.setColorFilter(Color.WHITE)
        vIcYoutube.setColorFilter(Color.WHITE)
        vIcMore.setColorFilter(Color.WHITE)
    }

    private fun postUpdateType(video: Video) {
        post { updateTypeIcon(video) }
    }

    private fun updateTypeIcon(video: Video) {
        // Normal video is gray, accident video is red
        if (video.type == Video.Type.ACCIDENT) {
            vIcType.setBackgroundResource(R.drawable.circle_red)
            if (menuAccident != null) {
                menuAccident!!.setTitle(R.string.normal)
            }
        } else {
            // video type is normal
            vIcType.setBackgroundResource(R.drawable.circle_gray)
            if (menuAccident != null) {
                menuAccident!!.setTitle(R.string.accident)
            }
        }
    }

    private fun postUpdateArchive(video: Video) {
        post { updateArchiveState(video) }
    }

    private fun updateArchiveState(video: Video) {
        vIcArchive.visibility = if (video.isKept) View.VISIBLE else View.GONE
        // Likewise the archive item offers to un-archive a kept video and to archive one that is
        // not kept.
        menuArchive?.setTitle(if (video.isKept) R.string.archive_not else R.string.archive)
    }

    private fun postUpdateAddress(video: Video) {
        post { updateAddressText(video) }
    }

    private fun updateAddressText(video: Video) {
        // Set address
        var addressString = video.address
        if (StringUtils.isEmpty(addressString)) {
            // Without an address the row shows " ~ " followed by the formatted stop time.
            addressString = " ~ " + timeFormat.format(video.stopAt)
        }

        // Only update view when value is changed
        if (vTvAddress.tag != null && vTvAddress.tag == addressString) {
            return
        }
        vTvAddress.tag = addressString

        // Update address text
        if (vTvAddress.text == null || addressString != vTvAddress.text.toString()) {
            vTvAddress.text = addressString
        }
    }

    private fun postUpdateSelection(video: Video) {
        // Posted like the other updates, so selection changes appear on the next UI loop pass.
        post { updateSelectionOverlay(video) }
    }
}
