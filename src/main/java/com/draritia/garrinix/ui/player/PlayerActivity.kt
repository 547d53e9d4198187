/*
 * Plays one recorded video, looked up by the "id" extra, and keeps the toolbar title, subtitle and
 * an optional map overlay in step with the GPS fixes recorded for that video. onCreate sets the
 * default layout and calls initViews, which binds the views, picks either the VideoView or an
 * embedded YouTube player, and starts a background thread that loads the fixes into the shared
 * synchronized list. Once the VideoView is prepared, onPrepared chooses portrait or landscape from
 * the video's shape, starts playback and starts a refresher thread. That thread posts
 * refreshPlaybackPosition to the UI thread once a second to move currentLocationIndex. onStop
 * stores the playback position in the intent so the next onPrepared can seek back to it.
 */
package com.draritia.garrinix.ui.player

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.VideoView
import androidx.appcompat.widget.Toolbar
import com.draritia.garrinix.AutoApplication
import com.draritia.garrinix.AutoIntent
import com.draritia.garrinix.App
import com.draritia.garrinix.BaseActivity
import com.draritia.garrinix.ActivityHelper
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.MapHelper
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.R
import com.draritia.garrinix.StringUtils
import com.draritia.garrinix.control.MapsFragment
import com.draritia.garrinix.model.Location
import com.draritia.garrinix.model.Video
import com.draritia.garrinix.model.VideoManager
import com.draritia.garrinix.model.VideosManager
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections

/**
 * Plays online or local video.
 *
 *
 * An [Intent] must have an id of [com.draritia.garrinix.model.Video]
 * as the "id" extra.
 */
@SuppressLint("Registered")
class PlayerActivity : BaseActivity(), MediaPlayer.OnPreparedListener {
    private lateinit var toolbar: Toolbar
    private lateinit var mediaController: VideoController
    private var vGroupPort: ViewGroup? = null
    private var vGroupLand: ViewGroup? = null
    private lateinit var vGroupVideo: ViewGroup
    private lateinit var videoView: VideoView
    private var mapsFragment: MapsFragment? = null
    private lateinit var menuSize: MenuItem
    private lateinit var menuSpeed: MenuItem
    private lateinit var menuArchive: MenuItem
    private lateinit var menuMapType: MenuItem
    lateinit var currentVideo: Video
    private var youTubePlayerView: YouTubePlayerView? = null
    /**
     * Filled by loadLocations on a background thread and read on the UI thread; the synchronized
     * wrapper guards single calls, not the multi-step reads in refreshPlaybackPosition.
     */
    private val locations: MutableList<Location> = Collections.synchronizedList(ArrayList())
    /**
     * Index of the fix currently shown. refreshPlaybackPosition moves it, and updateGpsValues
     * reads it.
     */
    private var currentLocationIndex = 0
    /**
     * One Runnable instance, posted again on every refresher tick.
     */
    private val refreshTask = Runnable { refreshPlaybackPosition() }
    /**
     * Created at most once by startRefresher and interrupted in onDestroy.
     */
    private var refreshThread: Thread? = null
    /**
     * Built on the first formatTitle call and then reused, so the orientation at that moment
     * decides whether the year is dropped.
     */
    private var dateFormatForTitle: SimpleDateFormat? = null
    private var mapOverlay: MapHelper? = null
    /**
     * Created on the first share of a video that has locations, reused afterwards and dismissed in
     * onStop.
     */
    private var shareDialog: Dialog? = null

    /**
     * Every event is consumed. A press toggles the media controller, and in full screen the
     * toolbar slides with it. A release calls performClick so click handling and accessibility
     * still see a click.
     */
    private fun onVideoTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (mediaController.showing) {
                mediaController.hide()
                if (isFullScreen) {
                    ActivityHelper.animateViewOut(toolbar, true)
                }
            } else {
                mediaController.show()
                if (isFullScreen) {
                    ActivityHelper.animateViewIn(toolbar, false)
                }
            }
        }

        if (event.action == MotionEvent.ACTION_UP) {
            view!!.performClick()
        }

        return true
    }

    /**
     * Runs on refreshThread. An interrupt during the sleep throws InterruptedException, which ends
     * the loop; that is how onDestroy stops it.
     */
    private fun runRefreshLoop() {
        try {
            while (true) {
                runOnUiThread(refreshTask)
                Thread.sleep(1000)
            }
        } catch (ignored: InterruptedException) {
        }

    }

    /**
     * Maps the playback position to a fix by comparing it with each fix's time minus the video's
     * getStartAt. Example: startAt 1000 and fix times 1000, 3000, 5000 give offsets 0, 2000 and
     * 4000. At position 2500 with index 0, the scan finds i = 1, because 2500 is in (2000, 4000].
     * At 4500 the index jumps to 2.
     */
    private fun refreshPlaybackPosition() {
        if (!isActivityStarted()) {
            return
        }
        val currentPosition = videoView.currentPosition
        // With fewer than two fixes this always returns, so nothing is shown. Once the last fix
        // has been reached, the index is reset to 0, and the following tick searches again from
        // the start.
        if (currentLocationIndex >= locations.size - 1) {
            currentLocationIndex = 0
            return
        }
        val position = currentPosition.toLong()
        if (position > locations[locations.size - 1].time - currentVideo.getStartAt()) {
            currentLocationIndex = locations.size - 1
            updateGpsValues()
        } else if (position >= locations[currentLocationIndex].time - currentVideo.getStartAt() && position < locations[currentLocationIndex + 1].time - currentVideo.getStartAt()) {
            if (App.isDebug()) {
                Logger2.debug("PlayerActivity", "IF :" + (locations[currentLocationIndex].time - currentVideo.getStartAt()) + " " + currentPosition + " " + (locations[currentLocationIndex + 1].time - currentVideo.getStartAt()))
            }
            if (currentLocationIndex == 0) {
                updateGpsValues()
            }
        } else if (position >= locations[0].time - currentVideo.getStartAt()) {
            if (App.isDebug()) {
                Logger2.debug("PlayerActivity", "EL :" + (locations[currentLocationIndex].time - currentVideo.getStartAt()) + " " + currentPosition + " " + (locations[currentLocationIndex + 1].time - currentVideo.getStartAt()))
            }
            for (i in 0 until locations.size - 1) {
                if (position > locations[i].time - currentVideo.getStartAt() && position <= locations[i + 1].time - currentVideo.getStartAt()) {
                    currentLocationIndex = i
                    updateGpsValues()

                }
            }
        }
    }

    /**
     * Also called again from onPrepared for portrait videos and recursively after a layout swap,
     * so every step here must tolerate a second run.
     */
    fun initViews() {

        toolbar = findViewById(R.id.action_bar_container)
        mediaController = findViewById(R.id.mediaController)
        vGroupPort = findViewById(R.id.vGroupPort)
        vGroupLand = findViewById(R.id.vGroupLand)
        videoView = findViewById(R.id.videoView)
        vGroupVideo = findViewById(R.id.vGroupVideo)
        mapsFragment = supportFragmentManager.findFragmentById(R.id.map) as MapsFragment?
        if (isPortraitIntent && vGroupPort == null) {
            setContentView(R.layout.activity_player_port)
            runOnUiThread { initViews() }
            return
        }
        videoView.setOnTouchListener { view, motionEvent -> onVideoTouch(view, motionEvent) }

        val extras = intent.extras
        // Finishes unless the id extra names a video known to VideosManager; afterwards
        // currentVideo is always set.
        if (extras == null || !extras.containsKey("id") || VideosManager.videoMap[extras.getLong("id")] == null) {
            finish()
            if (App.isDebug()) {
                Logger2.debug("getIntent().getExtras() is null")
            }
            return
        }

        currentVideo = VideosManager.videoMap[extras.getLong("id")]!!

        // The overlay exists only when Google Maps is available, the video has locations and the
        // layout contains the map fragment. Every later use checks for null.
        if (!MapsFragment.isGoogleMapsAvailable()) {
            mapOverlay = null
        } else if (currentVideo.getLocationCount() > 0 && mapsFragment != null) {
            mapOverlay = MapHelper(this)
            mapOverlay!!.init()
        }

        // A video without locations either opens its YouTube URL elsewhere and stops here, or gets
        // its orientation locked.
        if (currentVideo.getLocationCount() == 0) {
            if (currentVideo.isYoutubeOnlyType) {
                openYoutubeVideo(currentVideo)
                return
            } else {
                requestedOrientation = if (isPortraitIntent)
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            // The initial title comes from the video's start time; updateGpsValues later replaces
            // it with each fix's time.
            title = formatTitle(currentVideo.getStartAt())
            if (!StringUtils.isBlank(currentVideo.getAddress())) {
                setToolbarSubtitle(currentVideo.getAddress())
            }
        }

        if (currentVideo.isYoutubeOnlyType) {
            setupYouTubePlayer()
        } else {
            setupVideoView()
        }
        if (isFullScreen) {
            // Gives the toolbar, which overlays the video in full screen, a translucent
            // background.
            toolbar.setBackgroundColor(resources.getColor(R.color.auto_indigo_trans, theme))
        }
        // The location query runs off the UI thread; its results reach the views through
        // runOnUiThread.
        Thread { loadLocations() }.start()
    }

    /**
     * Skipped in full screen, and when there is no overlay or no map fragment. frag only serves as
     * that presence check.
     */
    private fun syncMapOverlay() {
        if (isFullScreen) {
            return
        }
        val mOverlay = mapOverlay?: return
        val frag = mapsFragment?: return

        mOverlay.attach(videoView, currentVideo)

        mOverlay.setLocations(locations)
    }

    /**
     * Formats with the locale's short date and medium time, then trims characters up to and
     * including space from both ends, as String.trim does. Removing the year can leave a space at
     * an edge: "yyyy-MM-dd HH:mm:ss" becomes " MM-dd HH:mm:ss" and then "MM-dd HH:mm:ss", while
     * "M/d/yy h:mm:ss a" becomes "M/d h:mm:ss a".
     */
    private fun formatTitle(time: Long): String {
        var start = 0
        if (dateFormatForTitle == null) {
            val dateFormat = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.MEDIUM) as SimpleDateFormat
            dateFormatForTitle = dateFormat
            try {
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // drops the year from the pattern in portrait
                    dateFormat.applyPattern(
                            dateFormat.toPattern().replace("[^\\p{Alpha}]*y+[^\\p{Alpha}]*"
                                    .toRegex(), " "))
                }
            } catch (e: Throwable) {
                Logger2.error(e)
            }
        }
        val dateTime = dateFormatForTitle!!.format(time)
        var end = dateTime.length - 1
        var leadingSpaceTrimming = true
        // First advances start past leading blanks, then moves end back over trailing blanks. An
        // all-blank string ends with start past end, which gives an empty result.
        while (start <= end) {
            val current = when (leadingSpaceTrimming) {
                true -> dateTime[start] <= ' '
                false -> dateTime[end] <= ' '
            }
            if (!leadingSpaceTrimming) {
                if (!current) {
                    break
                }
                end--
            } else {
                if (current) {
                    start++
                } else {
                    leadingSpaceTrimming = false
                }
            }
        }
        return dateTime.subSequence(start, end + 1).toString()
    }

    /**
     * Prefers the landscape group. It throws if the current layout has neither group.
     */
    fun getToastContainer(): ViewGroup {
        return vGroupLand ?: vGroupPort!!
    }

    /**
     * Any returning activity result closes the player.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        finish()
    }

    /**
     * In full screen the toolbar follows the controller's visibility. A non-null URI is preferred
     * over the file path, and with neither available the activity shows an error and finishes.
     */
    private fun setupVideoView() {
        if (isFullScreen) {
            mediaController.visibilityChangeListener = object : VideoController.VisibilityChangeListener {
                override fun onShowingChanged(isShowing: Boolean) {
                    if (isShowing) {
                        if (toolbar.visibility == View.GONE) {
                            ActivityHelper.animateViewIn(toolbar, false)
                        }
                    } else {
                        ActivityHelper.animateViewOut(toolbar, true)
                    }
                }
            }
        }
        val lParams = videoView.layoutParams as RelativeLayout.LayoutParams
        // Stretches the view along the long axis of the chosen orientation; onPrepared then sets
        // the width for non-full-screen layouts.
        if (isPortraitIntent) {
            lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        } else {
            lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        videoView.setOnPreparedListener(this)
        if (currentVideo.getUri() != null) {
            videoView.setVideoPath(currentVideo.getUri()!!.toString())
        } else if (!StringUtils.isBlank(currentVideo.getFilePath())) {
            videoView.setVideoPath(currentVideo.getFilePath())
        } else {
            App.getInstance().showToast(R.string.video_err)
            finish()
        }
    }

    /**
     * Reads the menu items, so it must run only after onCreateOptionsMenu; loadLocations waits for
     * that. Without locations the speed and size items are hidden, and in full screen the speed
     * item is hidden.
     */
    private fun updateMenuItems() {
        if (locations.isEmpty()) {
            menuSpeed.isVisible = false
            menuSize.isVisible = false
        } else if (isFullScreen) {
            menuSpeed.isVisible = false
        } else {
            menuSpeed.isCheckable = true
            menuSpeed.isChecked = mapOverlay != null && mapOverlay!!.isSpeedOverlayOn
        }


        updateArchiveMenuTitle()
        menuSize.setIcon(if (isFullScreen) R.drawable.ic_light_arrow_in else R.drawable.ic_light_arrow_out)
        menuMapType.isVisible = !isFullScreen && mapOverlay != null
    }

    /**
     * Replaces whatever is in the video group with a new YouTube view. When that view is ready,
     * the video is cued at 0 seconds, not played.
     */
    private fun setupYouTubePlayer() {
        youTubePlayerView = YouTubePlayerView(this)
        youTubePlayerView!!.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                val youtubeUrl = currentVideo.getYoutubeUrl()
                // the video id follows the first '='
                val youtubeId = youtubeUrl.substring(youtubeUrl.indexOf("=") + 1)
                youTubePlayer.cueVideo(youtubeId, 0f)
            }
        })
        vGroupVideo.removeAllViews()
        vGroupVideo.addView(youTubePlayerView)

    }

    /**
     * onPrepared can run more than once, and this guard keeps a single refresher thread.
     */
    private fun startRefresher() {
        if (refreshThread == null) {
            refreshThread = Thread(Runnable { runRefreshLoop() }, "PlayerView refresher")
            refreshThread!!.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        initViews()
    }

    /**
     * Assigning menuSpeed here releases the wait loop in loadLocations.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_player, menu)
        if (menu != null) {
            menuSize = menu.findItem(R.id.menuSize)
            menuSpeed = menu.findItem(R.id.menuSpeed)
            menuArchive = menu.findItem(R.id.menuArchive)
            menuMapType = menu.findItem(R.id.menuMapType)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        refreshThread?.interrupt()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        } else if (id == R.id.menuSize) {
            // The size item swaps the current orientation. The activity recreation that follows
            // runs initViews again.
            when (resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                Configuration.ORIENTATION_PORTRAIT -> {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
            return true
        } else if (id == R.id.menuArchive) {
            currentVideo.toggleVideoIsKept()
            AutoApplication.showSnackbar(getToastContainer(), if (currentVideo.isKept) R.string.toast_archive else R.string.toast_archive_not)
            updateArchiveMenuTitle()
            return true
        } else if (id == R.id.menuDelete) {
            try {
                // The success message and finish happen only when deleteAsync returns true. A
                // thrown exception shows the failure message, and the player stays open.
                if (VideoManager.deleteAsync(currentVideo)) {
                    AutoApplication.showSnackbar(getToastContainer(), R.string.toast_erase_success)
                    finish()
                }
            } catch (e: Exception) {
                AutoApplication.showSnackbar(getToastContainer(), R.string.toast_erase_fail)
            }

            return true
        } else if (id == R.id.menuShare) {

            // Videos without locations are shared directly; otherwise a cached dialog offers the
            // choices.
            if (currentVideo.getLocationCount() == 0) {
                VideoManager.shareVideo(this, currentVideo)
            } else {
                if (shareDialog == null) {
                    shareDialog = ActivityHelper.createShareDialog(this, currentVideo).create()
                }
                shareDialog!!.show()
            }
            return true
        } else if (id == R.id.menuMapType) {
            mapOverlay?.let {
                if (mapsFragment != null) {
                    try {
                        // Swaps between two values that sum to 5, so 1 becomes 4 and 4 becomes 1.
                        it.mapType = 5 - it.mapType
                    } catch (e: Throwable) {
                        Logger2.error(e)
                    }

                }
            }
            return true

        } else if (id == R.id.menuSpeed) {
            // Only flips the check mark and stores it under the key shown; the overlay is not
            // changed here.
            val isChecked = !menuSpeed.isChecked
            menuSpeed.isChecked = isChecked
            PrefKeys.edit2().putBoolean("tmvlemtys", isChecked).apply()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns at once if playback is already running. On the first preparation the portrait flag
     * is stored, from whether the video is taller than it is wide. A portrait video then re-runs
     * initViews, which swaps to the portrait layout and prepares again.
     */
    override fun onPrepared(mediaPlayer: MediaPlayer) {

        if (videoView.isPlaying) return
        if (!intent.hasExtra(KEY_PORT)) {
            if (mediaPlayer.videoHeight > mediaPlayer.videoWidth) {
                setPortraitExtra(true)
                videoView.post { initViews() }
                return
            }
            setPortraitExtra(false)
        }


        if (!isFullScreen && mediaPlayer.videoHeight > 0) { // To calculate size of view
            val lParams = videoView.layoutParams
            // Keeps the aspect ratio in integer arithmetic. A view 720 high showing a 1920x1080
            // video gets width 720*1920/1080 = 1280.
            lParams.width = videoView.height * mediaPlayer.videoWidth / mediaPlayer.videoHeight
        }
        videoView.start()
        mediaController.setMediaPlayer(videoView)
        val seekTo: Int
        // The "seek to" extra is written by onStop, so returning to the activity resumes at the
        // saved position.
        if (intent.extras != null) {
            if (intent.extras!!.containsKey("seek to")) {
                seekTo = intent.extras!!.getInt("seek to")
            } else {
                seekTo = 0
            }
        } else {
            seekTo = 0
            finish()
        }

        if (seekTo != 0) {
            try {
                videoView.seekTo(seekTo)
            } catch (e: IllegalStateException) {
                Logger2.error(e)
            }

        }

        startRefresher()
    }

    /**
     * Saves the position only while playing. The later onPrepared reads it back.
     */
    override fun onStop() {
        ActivityHelper.dismissDialog(shareDialog)
        try {
            if (videoView.isPlaying) {
                intent.putExtra("seek to", videoView.currentPosition)
                videoView.stopPlayback()
            }
        } catch (e: Exception) {
            Logger2.error(e)
        }

        super.onStop()
    }

    private fun setToolbarSubtitle(cs: CharSequence) {
        toolbar.subtitle = cs
    }

    /**
     * Finishes first, then hands the URL to another app through a view intent.
     */
    fun openYoutubeVideo(video: Video?) {
        val intent = AutoIntent.createViewIntent(video!!.getYoutubeUrl())
        finish()
        startActivity(intent)
    }

    private fun updateArchiveMenuTitle() {
        if (currentVideo.isKept) {
            menuArchive.setTitle(R.string.archive_not)
        } else {
            menuArchive.setTitle(R.string.archive)
        }
    }

    /**
     * Must run on the UI thread; refreshPlaybackPosition reaches it through runOnUiThread. An
     * address that is blank keeps the previous subtitle.
     */
    private fun updateGpsValues() {
        if (App.isDebug()) {
            Logger2.info("updateGPSValues called")
        }
        val location = locations.get(currentLocationIndex)
        title = formatTitle(location.time)
        val address = location.address
        if (!StringUtils.isBlank(address)) {
            setToolbarSubtitle(address)
        }
        mapOverlay?.updateLocation(location)
    }

    /**
     * Stored on this activity's intent, so initViews and isPortraitIntent see it on later calls.
     */
    fun setPortraitExtra(portrait: Boolean) {
        intent.putExtra(KEY_PORT, portrait)
    }

    /**
     * Runs on the thread started in initViews. Clearing first lets a repeated run replace, rather
     * than append to, the fixes.
     */
    private fun loadLocations() {
        if (locations.isNotEmpty()) {
            locations.clear()
        }

        locations.addAll(VideosManager.getLocationsQueryBuilder(
                currentVideo.getStartAt()
        ).list())

        if (locations.isNotEmpty())
            runOnUiThread { syncMapOverlay() }

        // waits until the options menu has been created
        while (!this::menuSpeed.isInitialized) {
            // Polls every 10 ms until onCreateOptionsMenu has assigned the menu items.
            Thread.sleep(10)
        }
        runOnUiThread { updateMenuItems() }
    }

    /**
     * Full screen means the video group fills its parent in both dimensions, as the chosen layout
     * defines it.
     */
    private val isFullScreen: Boolean

        get() {
            val lParams = vGroupVideo.layoutParams
            return lParams.height == ViewGroup.LayoutParams.MATCH_PARENT && lParams.width == ViewGroup.LayoutParams.MATCH_PARENT
        }

    /**
     * Reads false until setPortraitExtra has stored a value.
     */
    val isPortraitIntent: Boolean
        get() = intent.getBooleanExtra(KEY_PORT, false)

    companion object {
        private const val KEY_PORT = "KEY_PORT"
    }
}
