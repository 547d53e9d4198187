/*
 * Lists the recorded videos through a VideoListFragment found in the layout, and sends the menu's
 * delete-all and filter choices to that fragment. On create it shows either the guide overlay or a
 * notice dialog, depending on stored preferences and on whether VideoRegistry holds any video.
 * Dialogs are dismissed in onStop and the guide overlay in onPause, and finish plays a slide-out
 * transition.
 */
package com.draritia.garrinix.ui.video;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.draritia.garrinix.Analytics;
import com.draritia.garrinix.AppPrefs;
import com.draritia.garrinix.BaseActivity;
import com.draritia.garrinix.DialogUtils;
import com.draritia.garrinix.GuideOverlay;
import com.draritia.garrinix.R;
import com.draritia.garrinix.VideoRegistry;

import java.util.ArrayList;

public class VideoListActivity extends BaseActivity {
    protected VideoListFragment videoListFragment;
    AlertDialog alertDialog, noticeDialog;
    /**
     * True between onStart and onStop.
     */
    public boolean isActivityStarted = false;
    /**
     * Read when the activity object is built, so AppPrefs must be usable before this activity is
     * created.
     */
    SharedPreferences prefs = AppPrefs.getPrefs();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        videoListFragment = (VideoListFragment) getSupportFragmentManager().findFragmentById(R.id.android_list);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(DialogUtils.getIcon(R.drawable.ic_action_home));
        actionBar.setDisplayHomeAsUpEnabled(true);

        Analytics.EventTracker et = null;
        if (et != null)
            et.trackEvent("ENTER_VIDEO_LIST");
        // The guide wins when its preference is false and at least one video exists. Otherwise the
        // notice path runs, and only while AppPrefs reports the notice as not yet shown.
        if (!AppPrefs.getBoolean("vjtmxmqleldh", true) && VideoRegistry.getAll().size() > 0) {
            showGuide(false);
        } else if (!AppPrefs.isNoticeShown(this)) {
            showNoticeIfNeeded();
        }
    }

    /**
     * Nothing is shown when the registry is empty. With always true, null is passed in place of
     * the preference key, and two of the four steps point at the same imageType view.
     */
    void showGuide(boolean always) {
        if (VideoRegistry.getAll().size() > 0) {
            final ArrayList<GuideOverlay.GuideItem> guideItems = new ArrayList<>();
            guideItems.add(new GuideOverlay.GuideItem(R.id.rLayoutParent, getString(R.string.guide_list)));
            guideItems.add(new GuideOverlay.GuideItem(R.id.textTime, getString(R.string.guide_list_1)));
            guideItems.add(new GuideOverlay.GuideItem(R.id.imageType, getString(R.string.guide_menu)));
            guideItems.add(new GuideOverlay.GuideItem(R.id.imageType, getString(R.string.guide_archive)));

            GuideOverlay.getInstance().show(this, guideItems, always ? null : "vjtmxmqleldh");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video_list, menu);
        DialogUtils.prepareMenu(menu);
        return true;
    }


    @Override
    protected void onPause() {
        // The overlay is dismissed on pause so it is not left attached when the activity leaves
        // the foreground.
        GuideOverlay.getInstance().dismiss();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuGuide:
                showGuide(true);
                break;
            case R.id.menuDeleteAll:
                videoListFragment.showDeleteAllDialog();
                break;
            case R.id.menuFilterAll:
            case R.id.menuFilterArchive:
            case R.id.menuFilterCollision:
            case R.id.menuFilterStandard:
                // All four filter items share one path, and the menu id itself tells loadVideos
                // which filter to apply.
                videoListFragment.loadVideos(item.getItemId());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onStop() {
        isActivityStarted = false;

        // Both dialogs are dismissed here on every stop.
        DialogUtils.dismissDialog(alertDialog);
        DialogUtils.dismissDialog(noticeDialog);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActivityStarted = true;
    }

    private void showNoticeIfNeeded() {
        // The notice dialog opens only while this flag is false. Its reference is kept so onStop
        // can dismiss it.
        if (!prefs.getBoolean("ehsty", false)) {
            noticeDialog = DialogUtils.showNoticeDialog(this);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set right after super.finish so it is used for this activity's exit.
        overridePendingTransition(R.anim.article_detail_old_in, R.anim.slide_to_right);
    }
}
