/*
 * Plays one recorded video full screen and, when the recording has stored locations and maps are
 * available, shows a map beside it that follows playback. A background thread ticks once a second
 * and posts updateRunnable to the UI thread, which turns the player position into an index into
 * the inherited locations list and then calls updateGpsValues to refresh the speed text, the
 * action bar and the map. Playback starts in onPrepared after a short delay, seeking to the "seek
 * to" position that onSaveInstanceState stored and onCreate copied back into the intent. The
 * options menu switches between video only and video plus map, and toggles the speed overlay,
 * keeping both choices in AppPrefs.
 */
package com.draritia.garrinix.ui.video;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.draritia.garrinix.ActionUtil;
import com.draritia.garrinix.AppInitializer;
import com.draritia.garrinix.AppPrefs;
import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.DialogUtils;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.MapController;
import com.draritia.garrinix.R;
import com.draritia.garrinix.control.MapsFragment;
import com.draritia.garrinix.control.VideoController;
import com.draritia.garrinix.provider.model.LocationModel;
import com.draritia.garrinix.provider.model.VideoModel;

import java.text.DateFormat;

@SuppressWarnings("deprecation")
public class PlayerMapActivity extends MapsActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, Animation.AnimationListener {
    /**
     * Tag for the debug lines written in onResume and onPause.
     */
    static final String TAG = PlayerMapActivity.class.getSimpleName();
    /**
     * Menu id for the speed toggle added to viewSubMenu; onOptionsItemSelected matches on it.
     */
    static final int OPTION_SPEED = 136;

    VideoView videoView;
    MenuItem speedMenuItem;
    /**
     * Set in onPrepared when a video with locations is taller than it is wide; onAnimationEnd
     * reads it to choose the screen orientation.
     */
    boolean portraitVideo;
    /**
     * Index into locations of the fix shown now; updateRunnable moves it and updateGpsValues reads
     * it.
     */
    int currentIndex;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The fullscreen flag is added before super.onCreate, so it is already on the window when
        // the superclass builds its layout.
        super.onCreate(savedInstanceState);
        AppInitializer.initialize(this);

        // Copying the saved bundle into the intent lets onPrepared read "seek to" from getIntent()
        // on both a fresh start and a recreation.
        if (savedInstanceState != null)
            getIntent().putExtras(savedInstanceState);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_background_translucent)));
    }

    @Override
    void attachMapLayout(ViewGroup vParent) {
        getLayoutInflater().inflate(R.layout.player_video_item, vParent);
        if (video.LocationCount > 0 && MapsFragment.isAvailable()) {
            getLayoutInflater().inflate(R.layout.player_map_item, vParent);
            mapHelper = new MapController(this);

            if (isOnlyVideo()) {
                // In video-only mode the map view is shrunk to a width of 1 instead of being
                // removed, so OPTION_VIEWTYPE_BOTH can later widen it again and slide it in.
                if (mapHelper.mapFragment != null && mapHelper.mapFragment.getView() != null)
                    if (mapHelper.mapFragment.getView().getLayoutParams() != null)
                        mapHelper.mapFragment.getView().getLayoutParams().width = 1;
                hideActionBarDelayed();
            }
        }
    }

    @Override
    void setupVideoViews() {
        // The superclass step runs first; initVideoView then looks up rLayoutVideo within the
        // layout that has been built.
        super.setupVideoViews();
        initVideoView();

    }

    void initVideoView() {
        groupVideo = (ViewGroup) findViewById(R.id.rLayoutVideo);
        videoView = (VideoView) groupVideo.findViewById(R.id.video);

        videoController = (VideoController) groupVideo.findViewById(R.id.mediaController);
        // The controller acts on the VideoView, and the VideoView also passes its touches to it,
        // so tapping the video works the controller.
        videoController.setMediaPlayer(videoView);

        videoView.setOnErrorListener(this);
        videoView.setOnTouchListener(videoController);

        videoView.setOnCompletionListener(this);
        // A non-empty FileUri is used first and ContentUri second. With neither, the activity
        // shows an error and finishes, and returns before it attaches the map.
        if (video.FileUri != null && !"".equals(video.FileUri)) {
            videoView.setVideoPath(video.FileUri);
        } else if (video.ContentUri != null) {
            videoView.setVideoPath(video.ContentUri);
        } else {
            AutoApplication.showToast(R.string.video_err);
            finish();
            return;
        }

        if (mapHelper != null)
            mapHelper.attachVideoView(videoView);
    }

    @Override
    protected void onResume() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG + ".onResume()");
        }
        super.onResume();
        // The prepared listener is set again on every resume, so onPrepared, which starts playback
        // and the refresh thread, runs after the player is ready.
        if (videoView != null)
            videoView.setOnPreparedListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This position goes through onCreate into the intent extras and is used as the seek
        // target in onPrepared.
        outState.putInt("seek to", videoView.getCurrentPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The first error marks the intent with "Is Retry" and relaunches this activity through
        // switchActivity, and a second error shows a toast and finishes. Returning true tells
        // MediaPlayer the error was handled, so onCompletion is not called as well.
        if (getIntent().getBooleanExtra("Is Retry", false)) {
            AutoApplication.showToast(R.string.video_err);
            finish();
        } else {
            getIntent().putExtra("Is Retry", true);
            switchActivity(PlayerMapActivity.class);
        }
        return true;
    }

    /**
     * Only one refresh thread runs at a time: onPrepared creates one only while this is null, and
     * onPause interrupts it and clears it.
     */
    Thread refreshThread = null;

    /*Threads*/
    Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            // A fix's playback offset is its CreatedMillis minus video.Id. For example, with
            // video.Id 1000000 and fixes at 1000000, 1002000 and 1004000, the offsets are 0, 2000
            // and 4000 ms. At a position of 3000 with currentIndex 0, the first three tests fail
            // and the loop finds i = 1 (3000 > 2000 and 3000 <= 4000). With zero fixes or one fix
            // the first test is always true, so no list element is read.
            if (locations != null) {
                // When currentIndex has reached the last index it drops back to 0, and this tick
                // updates nothing.
                if (currentIndex >= locations.size()-1) {
                    //동영상이 endPoint에 도달함.
                    currentIndex = 0;
                } else if(videoView.getCurrentPosition() > locations.get(locations.size()-1).CreatedMillis - video.Id ) {
                    //만약 동영상 구간이 끝에 도달한 상태라면 마지막 위치를 표시함.
                    currentIndex = locations.size() - 1;
                    // White marks a fix that matches the position exactly, and yellow marks one
                    // found by the search loop below.
                    textSpeed.setTextColor(Color.WHITE);
                    updateGpsValues();

                } else if(videoView.getCurrentPosition() >= locations.get(currentIndex).CreatedMillis - video.Id
                        && videoView.getCurrentPosition() < locations.get(currentIndex+1).CreatedMillis - video.Id) {
                    //위치의 이동이 없는 경우임 그대로둠
                    if (Logger.isDebugEnabled())
                        Logger.debug("IF :" + (locations.get(currentIndex).CreatedMillis - video.Id) + " " + videoView.getCurrentPosition() + " " + (locations.get(currentIndex + 1).CreatedMillis - video.Id));
                    textSpeed.setTextColor(Color.WHITE);
                    // Inside the current window only index 0 is redrawn, so the first fix appears
                    // without a redraw on every tick.
                    if (currentIndex == 0)
                        updateGpsValues();
                } else if(videoView.getCurrentPosition() >= locations.get(0).CreatedMillis - video.Id) {
                    if (Logger.isDebugEnabled())
                        Logger.debug("EL :" + (locations.get(currentIndex).CreatedMillis - video.Id) + " " + videoView.getCurrentPosition() + " " + (locations.get(currentIndex + 1).CreatedMillis - video.Id));
                    // This linear search runs when the position jumped out of the current window,
                    // for example after a seek. It runs to the end, so the last matching window
                    // wins.
                    for (int i = 0; i < locations.size() - 1; i++) {
                        if (videoView.getCurrentPosition()
                                > locations.get(i).CreatedMillis - video.Id &&
                                videoView.getCurrentPosition()
                                        <= locations.get(i + 1).CreatedMillis - video.Id ) {
                            currentIndex = i;
                            textSpeed.setTextColor(Color.YELLOW);
                            updateGpsValues();
                        }
                    }
                }
            }
        }
    };


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Without locations, the orientation follows the video's shape. For example, a 720x1280
        // frame is taller than wide, so portrait is requested. setFitsSystemWindows is only called
        // on API 16 and up.
        if (video.LocationCount == 0) {
            try {
                if (mediaPlayer.getVideoHeight() > mediaPlayer.getVideoWidth()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        videoView.setFitsSystemWindows(true);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        videoView.setFitsSystemWindows(false);
                }
            } catch (Exception e) {
                ActionUtil.reportError(e);
            }
        } else if (mediaPlayer.getVideoHeight() > mediaPlayer.getVideoWidth()) {
            // With locations, a portrait video gives the map a layout weight of 2 and clears the
            // four parent-alignment rules on the VideoView.
            portraitVideo = true;
            if (mapHelper != null && mapHelper.mapFragment != null) {
                ((LinearLayout.LayoutParams) mapHelper.mapFragment.getView().getLayoutParams()).weight = 2;
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            if (params != null) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            }
        }

        // Playback starts 500 ms after preparation, and only if the view is not already playing.
        videoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoView != null && !videoView.isPlaying()) {
                    videoView.start();

                    videoController.setMediaPlayer(videoView);
                    int seekPosition = 0;
                    if (getIntent().getExtras() != null) {
                        Bundle bundle = getIntent().getExtras();
                        if (bundle.containsKey("seek to"))
                            seekPosition = bundle.getInt("seek to");
                    } else {
                        // With no extras at all the activity finishes, but the refresh thread
                        // below is still started in this same run.
                        finish();
                    }
                    // A position of 0 means there is no saved position, so no seek is done.
                    if(seekPosition != 0) {
                        try {
                            videoView.seekTo(seekPosition);
                        } catch (IllegalStateException e) {
                            ActionUtil.reportError(e, e.getMessage());
                            Logger.error(e);
                        }
                    }



                    if(refreshThread == null) {
                        refreshThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    while (true) {
                                        // The tick only posts updateRunnable, so all view work
                                        // runs on the UI thread. sleep throws InterruptedException
                                        // when onPause interrupts, which ends the loop.
                                        runOnUiThread(updateRunnable);
                                        Thread.sleep(1000);
                                    }
                                } catch (InterruptedException e) {
                                    // interrupted in onPause: stop refreshing
                                }
                            }
                        }, "PlayerView refresher");
                        refreshThread.start();
                    }
                }

            }
        }, 500);
    }


    @Override
    protected void onPause() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG + ".onPause()");
        }
        if (videoView != null) {
            videoView.pause();
        }
        if (refreshThread != null) {
            refreshThread.interrupt();
            // Clearing the reference lets the next onPrepared start a fresh thread.
            refreshThread = null;

        }
        super.onPause();
    }

    protected void updateGpsValues() {
        if (Logger.isDebugEnabled()) {
            Logger.verbose("updateGPSValues called");
        }

        // This reads whatever currentIndex holds, so callers set it first. Both updateRunnable and
        // onAnimationEnd call this.
        final LocationModel loc = locations.get(currentIndex);
        // The speed views are only made visible again here, and only when the preference allows
        // it.
        if (textSpeedUnit.getVisibility() == View.GONE && isSpeedVisible()) {
            textSpeedUnit.setVisibility(View.VISIBLE);
            textSpeed.setVisibility(View.VISIBLE);
        }

        textSpeed.setText(String.valueOf(loc.Speed));
        getSupportActionBar().setTitle(DateFormat.getDateTimeInstance().format(loc.CreatedMillis));
        // A null or empty address leaves the previous subtitle in place.
        if (loc.Address != null && !loc.Address.equals("")) {
            getSupportActionBar().setSubtitle(loc.Address);
        }

        if (mapHelper != null && mapHelper.mapFragment != null) {
            mapHelper.updateLocation(loc);
        }
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        // A zero width or height skips the next-video check, but the action bar is still shown
        // again below.
        if (mp.getVideoHeight() > 0 && mp.getVideoWidth() > 0) {
            final VideoModel nextVideo = video.getAnotherVideo(true);
            // The next video counts only if its Id lies within 10000 ms of this video's
            // CreatedMillis and is a different video. For example, with CreatedMillis 50000 and
            // nextVideo.Id 58000 the gap is 8000, so the toast is shown and DialogUtils.playVideo
            // is called.
            if (nextVideo != null && Math.abs(nextVideo.Id - video.CreatedMillis) < 10000L && video.Id != nextVideo.Id) {
                AutoApplication.showToast(R.string.toast_next_video);
                DialogUtils.playVideo(this, nextVideo, true);
            }
        }

        if (!getSupportActionBar().isShowing())
            getSupportActionBar().show();
    }

    boolean isOnlyVideo() {
        // Video-only mode is on when either the intent extra or the stored preference asks for it.
        return getIntent().getBooleanExtra("Only Video", false) || AppPrefs.getBoolean("Only Video", false);
    }

    boolean isSpeedVisible() {
        // The speed overlay is shown by default when the preference has never been written.
        return AppPrefs.getBoolean("tmvlemtys", true);
    }



    /**
     * This returns null and changes nothing when viewSubMenu does not exist. Otherwise the title
     * names the view mode and adds the speed suffix while speed is hidden.
     */
    String updateMenuTitle() {
        String menuTitle = null;
        if (viewSubMenu != null) {
            menuTitle = isOnlyVideo() ? getString(R.string.show_video) : getString(R.string.button_both);
            if (!isSpeedVisible())
                menuTitle += " / " + getString(R.string.speed) + " X";
            viewSubMenu.getItem().setTitle(menuTitle);
        }
        return menuTitle;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        if (viewSubMenu != null) {
            // The speed item exists only when the superclass built viewSubMenu. Its check state
            // starts from the stored preference.
            speedMenuItem = viewSubMenu.add(Menu.NONE, OPTION_SPEED, Menu.NONE, R.string.speed);
            speedMenuItem.setCheckable(true);
            speedMenuItem.setChecked(isSpeedVisible());
            updateMenuTitle();
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case OPTION_SPEED:
                // The new state is the opposite of what is on screen. Turning speed off hides both
                // views at once.
                boolean visible = textSpeed.getVisibility() != View.VISIBLE;
                // the speed views reappear on the next location update
                if (!visible) {
                    textSpeed.setVisibility(View.GONE);
                    textSpeedUnit.setVisibility(View.GONE);
                }

                if (speedMenuItem != null)
                    speedMenuItem.setChecked(visible);
                // The choice is stored before the menu title is rebuilt, because updateMenuTitle
                // reads it back through isSpeedVisible.
                AppPrefs.getPrefs().edit().putBoolean("tmvlemtys", visible).apply();
                updateMenuTitle();
                return super.onOptionsItemSelected(item);
            case OPTION_VIEWTYPE_BOTH:
                // The extra and the stored preference are both cleared, because isOnlyVideo is
                // true if either one is set.
                getIntent().removeExtra("Only Video");
                if (mapHelper != null && mapHelper.mapFragment != null) {
                    View mapLayout = mapHelper.mapFragment.getView();
                    mapLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // A pending action-bar hide from video-only mode is cancelled so the bar stays
                    // visible with the map.
                    vParent.removeCallbacks(hideActionBarTask);
                    final Animation showAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
                    showAnimation.setFillEnabled(true);
                    showAnimation.setFillAfter(true);
                    // When the slide finishes, onAnimationEnd redraws the current fix and resets
                    // the orientation.
                    showAnimation.setAnimationListener(this);
                    mapLayout.startAnimation(showAnimation);
                }
                if (video.LocationCount > 0) {
                    // A map with a portrait orientation request is switched to landscape.
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                }

                AppPrefs.getPrefs().edit().remove("Only Video").apply();
                updateMenuTitle();
                break;
            case OPTION_VIEWTYPE_VIDEO:
                if (mapHelper != null && mapHelper.mapFragment != null) {
                    View mapLayout = mapHelper.mapFragment.getView();
                    // The map keeps a width of 1 rather than going away, matching what
                    // attachMapLayout does at start, and the action bar hides after 1000 ms.
                    mapLayout.getLayoutParams().width = 1;
                    vParent.postDelayed(hideActionBarTask, 1000);
                    final Animation hideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_to_right);
                    hideAnimation.setFillEnabled(true);
                    hideAnimation.setFillAfter(true);
                    hideAnimation.setAnimationListener(this);
                    mapLayout.startAnimation(hideAnimation);
                }

                AppPrefs.getPrefs().edit().putBoolean("Only Video", true).apply();
                updateMenuTitle();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAnimationEnd(Animation animation) {
        // After either slide, the current fix is drawn again and the orientation is set from
        // portraitVideo. The landscape path clears the parent-alignment rules and applies the
        // params again.
        updateGpsValues();
        try {
            if (portraitVideo) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                if (params != null) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                }
                videoView.setLayoutParams(params);
            }
        } catch (Exception e) {
            Logger.error(e);
            ActionUtil.reportError(e);
        }

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
