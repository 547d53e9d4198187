/*
 * An on-screen video control bar that inflates its own layout and wires the play/pause, rewind,
 * fast-forward, previous/next buttons and a seek bar to a MediaPlayerControl. show() makes the bar
 * visible, refreshes the progress views and queues a FADE_OUT message that later calls hide(). A
 * SHOW_PROGRESS message repeatedly calls updateProgress() while playback runs, the bar is shown
 * and no drag is in progress. Key, touch and trackball input call show() to restart the fade
 * timer. initControls must run before anything formats a time, since it creates the formatter, and
 * playerControl must be set before show() or any key handling.
 */
package com.draritia.garrinix.ui.player

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.draritia.garrinix.ActivityHelper
import com.draritia.garrinix.ControllerIds
import com.draritia.garrinix.R
import com.draritia.garrinix.control.TintImageView
import java.util.Formatter
import java.util.Locale

class VideoController(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Assigned only in setMediaPlayer; reading it earlier throws, and show, updateProgress and key
     * handling all read it.
     */
    lateinit var playerControl: MediaController.MediaPlayerControl
    /**
     * Lets show() and hide() animate and notify the listener only when the state actually flips.
     */
    var showing = false
    /**
     * True while the user holds the seek thumb; updateProgress then returns 0 without touching the
     * views, and the progress loop stops rescheduling.
     */
    var dragging = false
    /**
     * Set by setNavListeners; together with fromXml it decides in initControls whether the
     * prev/next buttons start hidden.
     */
    var listenersSet = false
    /**
     * Shared buffer behind formatter; stringForTime clears it before each format because Formatter
     * appends.
     */
    var formatBuilder: StringBuilder? = null
    var formatter: Formatter? = null
    var visibilityChangeListener: VisibilityChangeListener? = null
    var fromXml = true


    interface VisibilityChangeListener {
        /**
         * 컨트롤러의 가시성이 변경될 때 호출됩니다.
         * @param shown 컨트롤러가 현재 보이는지 여부 (true: 보임, false: 숨김)
         */
        fun onShowingChanged(shown: Boolean)
    }

    /**
     * SHOW_PROGRESS reschedules itself to land near the next whole second of playback, e.g. pos
     * 12,340 ms gives a delay of 1000 − 340 = 660 ms, so the next update comes at about 13,000 ms.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                FADE_OUT -> hide()
                SHOW_PROGRESS -> {
                    val pos = updateProgress()
                    if (!dragging && showing && playerControl.isPlaying) {
                        val msg = obtainMessage(SHOW_PROGRESS)
                        sendMessageDelayed(msg, (1000 - pos % 1000).toLong())
                    }
                }

            }
        }

    }

    init {
        setId(R.id.mediaController)
        setGravity(Gravity.CENTER)
        inflate(getContext(), R.layout.media_controller, this)
    }

    /**
     * Toggles playback, then show() restarts the fade timer so the bar stays up after the tap.
     */
    private val mPlayPauseListener = OnClickListener {
        doPauseResume()
        show()
    }

    /**
     * The cast requires the hosting context to be a PlayerActivity; the true flag selects the next
     * video and prev passes false.
     */
    var nextListener: OnClickListener? = OnClickListener {
        val activity = context as PlayerActivity
        ActivityHelper.openAnotherVideo(activity, activity.currentVideo, true)
    }

    var prevListener: OnClickListener? = OnClickListener {
        val activity = context as PlayerActivity
        ActivityHelper.openAnotherVideo(activity, activity.currentVideo, false)
    }

    /**
     * Returns silently if the layout has no pause button.
     */
    private fun updatePlayPauseButton() {
        val pauseButton =
            findViewById<TintImageView?>(ControllerIds.pauseButton) ?: return

        // 현재 재생 상태에 따라 버튼에 표시될 이미지를 결정합니다.
        if (playerControl.isPlaying) {
            // 비디오가 재생 중일 때는 '재생 중' 아이콘 (예: 일시정지 버튼)을 설정합니다.
            pauseButton.setImageResource(R.drawable.ic_pause_24)
        } else {
            // 비디오가 일시정지 상태이거나 멈춰있을 때는 '일시정지됨' 아이콘 (예: 재생 버튼)을 설정합니다.
            pauseButton.setImageResource(R.drawable.ic_play_arrow_24)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.getKeyCode()
        // Only the first ACTION_DOWN without auto-repeat acts, so holding a key toggles playback
        // once.
        val uniqueDown =
            (event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN)
        if ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK) || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            || (keyCode == KeyEvent.KEYCODE_SPACE)
        ) {
            if (uniqueDown) {
                doPauseResume()
                show()
                val pauseButton =
                    findViewById<TintImageView?>(ControllerIds.pauseButton)
                pauseButton?.requestFocus()
            }
            // Returned for ACTION_UP and repeats too, so these keys never reach other handlers.
            return true
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !playerControl.isPlaying) {
                playerControl.start()
                updatePlayPauseButton()
                show()
            }
            return true
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && playerControl.isPlaying) {
                playerControl.pause()
                updatePlayPauseButton()
                show()
            }
            return true
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            || (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
            || (keyCode == KeyEvent.KEYCODE_CAMERA)
        ) {
            // Passed on without show(), so volume or camera keys do not bring up the controls.
            return super.dispatchKeyEvent(event)
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (uniqueDown) {
                hide()
            }
            return true
        }
        // Any other key reveals the bar and is then dispatched normally.
        show()
        return super.dispatchKeyEvent(event)
    }

    fun doPauseResume() {
        if (playerControl.isPlaying) {
            playerControl.pause()
        } else {
            playerControl.start()
        }
        updatePlayPauseButton()
    }

    private val mSeekListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(bar: SeekBar) {
            // One hour of timeout keeps the bar from fading mid-drag; onStopTrackingTouch restores
            // the default.
            show(3600000)

            dragging = true
            handler.removeMessages(SHOW_PROGRESS)
        }

        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            // updateProgress also changes the progress, which fires this callback with fromUser
            // false, so only user drags seek.
            if (!fromUser) return

            // Progress runs 0..1000 (setMax in initControls); Long avoids overflow, e.g. duration
            // 7,200,000 × 500 = 3.6e9 exceeds Int, while the division gives 3,600,000 ms.
            val newPosition = playerControl.duration.toLong() * progress / 1000L
            playerControl.seekTo(newPosition.toInt())
            val mCurrentTime =
                findViewById<TextView?>(ControllerIds.currentTime)
            if (mCurrentTime != null) mCurrentTime.setText(stringForTime(newPosition.toInt()))
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            dragging = false
            updateProgress()
            updatePlayPauseButton()
            show()
            // Restarts the progress loop that onStartTrackingTouch stopped.
            handler.sendEmptyMessage(SHOW_PROGRESS)
        }
    }

    fun hide() {
        if (showing) {
            // An IllegalArgumentException is only logged; showing is still cleared afterwards.
            try {
                handler.removeMessages(SHOW_PROGRESS)
                ActivityHelper.animateViewOut(this, false)
                visibilityChangeListener?.onShowingChanged(false)
            } catch (ex: IllegalArgumentException) {
                Log.w("MediaController", "already removed")
            }
            showing = false
        }
    }

    /**
     * Truncates to whole seconds: 3,725,000 ms gives 1:02:05, and 65,000 ms gives 01:05 with no
     * hour field.
     */
    private fun stringForTime(timeMs: Int): String {
        val totalSeconds: Int = timeMs / 1000

        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600

        formatBuilder!!.setLength(0)
        return if (hours > 0) {
            formatter!!.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            formatter!!.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    /**
     * Returns the playback position in ms so the handler can align its next tick.
     */
    private fun updateProgress(): Int {
        if (dragging) {
            return 0
        }

        val position = playerControl.currentPosition
        val duration = playerControl.duration
        val progress = findViewById<SeekBar?>(ControllerIds.progressBar)
        if (progress != null) {
            if (duration > 0) {
                // use long to avoid overflow
                val pos = 1000L * position / duration
                progress.progress = pos.toInt()
            }
            val percent = playerControl.bufferPercentage
            // Buffer percentage 0..100 is multiplied by 10 to match the same scale, e.g. 45 gives
            // 450.
            progress.setSecondaryProgress(percent * 10)
        }

        val mEndTime = findViewById<TextView?>(ControllerIds.endTime)
        if (mEndTime != null) mEndTime.setText(stringForTime(duration))
        val mCurrentTime =
            findViewById<TextView?>(ControllerIds.currentTime)
        if (mCurrentTime != null) mCurrentTime.setText(stringForTime(position))

        return position
    }

    /**
     * A timeout of 0 queues no new fade and leaves any pending one in place.
     */
    fun show(timeout: Int = sDefaultTimeout) {
        if (!showing) {
            updateProgress()
            val pauseButton =
                findViewById<TintImageView?>(ControllerIds.pauseButton)
            pauseButton?.requestFocus()
            showing = true
            ActivityHelper.animateViewIn(
                this,
                true,
            )
            visibilityChangeListener?.onShowingChanged(true)
        }
        updatePlayPauseButton()

        handler.sendEmptyMessage(SHOW_PROGRESS)
        val msg = handler.obtainMessage(FADE_OUT)
        if (timeout != 0) {
            // Removing the old fade first means only the latest call's timeout counts.
            handler.removeMessages(FADE_OUT)
            handler.sendMessageDelayed(msg, timeout.toLong())
        }
    }

    private val mRewListener: OnClickListener = OnClickListener {
        // Seeks 5000 ms back; fast-forward below seeks 15000 ms ahead.
        val pos = playerControl.currentPosition - 5000
        playerControl.seekTo(pos)
        updateProgress()
        show()
    }

    private val mFfwdListener: OnClickListener = OnClickListener {
        val pos = playerControl.currentPosition + 15000
        playerControl.seekTo(pos)
        updateProgress()
        show()
    }

    /**
     * Throws if the pause, fast-forward, rewind, end-time or current-time views are missing; the
     * seek bar is optional.
     */
    fun initControls(v: ViewGroup) {
        val pauseButton =
            findViewById<TintImageView?>(ControllerIds.pauseButton)
        pauseButton!!.requestFocus()
        pauseButton.setOnClickListener(mPlayPauseListener)
        val mFfwdButton =
            findViewById<TintImageView?>(ControllerIds.ffwdButton)
        mFfwdButton!!.setOnClickListener(mFfwdListener)
        val mRewButton = findViewById<TintImageView?>(ControllerIds.rewButton)
        mRewButton!!.setOnClickListener(mRewListener)

        // Hidden unless created from XML; setNavListeners() shows them again
        val mNextButton =
            findViewById<TintImageView?>(ControllerIds.nextButton)
        if (!fromXml && !listenersSet) {
            mNextButton!!.setVisibility(View.GONE)
        }
        val mPrevButton =
            findViewById<TintImageView?>(ControllerIds.prevButton)
        if (!fromXml && !listenersSet) {
            mPrevButton!!.setVisibility(View.GONE)
        }

        val mProgress =
            findViewById<SeekBar?>(ControllerIds.progressBar)
        if (mProgress != null) {
            mProgress.setOnSeekBarChangeListener(mSeekListener)
            mProgress.setMax(1000)
        }

        val mEndTime = findViewById<TextView?>(ControllerIds.endTime)
        val mCurrentTime =
            findViewById<TextView?>(ControllerIds.currentTime)
        val stroke = 1f
        // Opaque black, one-pixel shadow so the time text stays readable over video.
        mEndTime!!.setShadowLayer(stroke, stroke, stroke, -0x1000000)
        mCurrentTime!!.setShadowLayer(stroke, stroke, stroke, -0x1000000)
        formatBuilder = StringBuilder()
        formatter = Formatter(formatBuilder, Locale.getDefault())
        installPrevNextListeners()
    }

    /**
     * A button whose listener is null stays clickable-wired but disabled.
     */
    fun installPrevNextListeners() {
        val mNextButton =
            findViewById<TintImageView?>(ControllerIds.nextButton)
        if (mNextButton != null) {
            mNextButton.setOnClickListener(nextListener)
            mNextButton.setEnabled(nextListener != null)
        }

        val mPrevButton =
            findViewById<TintImageView?>(ControllerIds.prevButton)
        if (mPrevButton != null) {
            mPrevButton.setOnClickListener(prevListener)
            mPrevButton.setEnabled(prevListener != null)
        }
    }

    /**
     * Passing the current defaults to setNavListeners marks listenersSet true and installs them.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initControls(this)
        setNavListeners(nextListener, prevListener)
    }

    /**
     * Any touch restarts the fade timer and is consumed; performClick on ACTION_UP keeps
     * accessibility click handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        show()
        if (event.action == MotionEvent.ACTION_UP) {
            performClick()
        }
        return true
    }


    override fun onTrackballEvent(ev: MotionEvent): Boolean {
        show()
        // Not consumed, so the trackball event still propagates after revealing the bar.
        return false
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Keeps the support action bar in step with this view's visibility, only when the context
        // is an AppCompatActivity.
        if (getContext() is AppCompatActivity) {
            val actionBar = (getContext() as AppCompatActivity).supportActionBar
            if (actionBar != null) {
                if (visibility == VISIBLE) actionBar.show()
                else actionBar.hide()
            }
        }
    }

    fun setMediaPlayer(player: MediaController.MediaPlayerControl) {
        playerControl = player
        // Shows the bar immediately, which formats times, so initControls must already have run.
        show()
    }


    fun setNavListeners(next: OnClickListener?, prev: OnClickListener?) {
        nextListener = next
        prevListener = prev
        listenersSet = true

        installPrevNextListeners()

        val mNextButton =
            findViewById<TintImageView?>(ControllerIds.nextButton)
        // Re-shows buttons that initControls hid; with fromXml their visibility is never changed
        // here.
        if (mNextButton != null && !fromXml) {
            mNextButton.setVisibility(View.VISIBLE)
        }
        val mPrevButton =
            findViewById<TintImageView?>(ControllerIds.prevButton)
        if (mPrevButton != null && !fromXml) {
            mPrevButton.setVisibility(View.VISIBLE)
        }
    }

    companion object {
        /**
         * Default fade delay in ms; the other two are the handler's message codes.
         */
        private const val sDefaultTimeout = 10000
        private const val FADE_OUT = 1
        private const val SHOW_PROGRESS = 2
    }
}
