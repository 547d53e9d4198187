/*
 * Shows the route of one recorded video on a map. The video is picked by the "id" extra from
 * VideosManager's video map, and the menu can archive, share or delete it or switch the map type.
 * onCreate binds the toolbar and parent layout, then initFromIntent sets the action bar titles,
 * initialises MapHelper and starts a thread that queries Location rows through the DAO. The rows
 * are appended to locations and drawn on the UI thread. The activity closes when the video is
 * missing or has no locations.
 */
package com.draritia.garrinix.ui.player;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.draritia.garrinix.ActivityHelper;
import com.draritia.garrinix.App;
import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.BaseActivity;
import com.draritia.garrinix.Logger2;
import com.draritia.garrinix.MapHelper;
import com.draritia.garrinix.R;
import com.draritia.garrinix.StringUtils;
import com.draritia.garrinix.model.Location;
import com.draritia.garrinix.model.LocationDao;
import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.model.VideoManager;
import com.draritia.garrinix.model.VideosManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MapsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created with this activity when the field is initialised; its init() runs later, in
     * initFromIntent.
     */
    public MapHelper mapHelper = new MapHelper(this);

    /**
     * Built on the first formatStartDate call and then reused, so the orientation at that first
     * call decides the pattern.
     */
    public SimpleDateFormat dateFormat;
    public Dialog shareDialog;
    public Toolbar toolbar;
    public ViewGroup parentLayout;
    public MenuItem archiveItem;
    public SubMenu moreMenu;
    public MenuItem satelliteItem;

    /**
     * Filled by the background query in loadLocations and read by showLocations on the UI thread.
     */
    public List<Location> locations = new ArrayList<>();
    public Video video = null;

    public void updateArchiveTitle() {
        if (archiveItem != null) {

            // archiveItem is set only in onCreateOptionsMenu, after its null check on video, so
            // video is set whenever this branch runs.
            if (video.getIsKept()) {
                archiveItem.setTitle(R.string.archive_not);
            } else {
                archiveItem.setTitle(R.string.archive);
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void finish() {
        super.finish();
        // The close animation is set right after finishing, so the screen slides down as it
        // leaves.
        overridePendingTransition(0, R.anim.slide_to_bottom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);
        toolbar = findViewById(R.id.action_bar_container);
        parentLayout = findViewById(R.id.vGroupParent);
        initFromIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Without a video, the menu stays as the base class builds it, with no archive, share or
        // delete items.
        if (video == null) {
            return super.onCreateOptionsMenu(menu);
        }

        int locationCount = video.getLocationCount();
        if (locationCount > 0) {
            // The satellite item is added only if the map already exists when the menu is built.
            if (mapHelper != null && mapHelper.map != null) {
                satelliteItem = menu.addSubMenu(Menu.NONE, 132, Menu.NONE, "Satellite").getItem();
                satelliteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        moreMenu = menu.addSubMenu("More");
        moreMenu.getItem().setIcon(R.drawable.ic_more_vert_24).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        archiveItem = moreMenu.addSubMenu(Menu.NONE, 131, Menu.NONE, R.string.archive).getItem();
        // A kept video shows the undo label, and any other video shows the archive label.
        if (video.getIsKept()) {
            archiveItem.setTitle(R.string.archive_not);
        } else {
            archiveItem.setTitle(R.string.archive);
        }
        archiveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        moreMenu.add(Menu.NONE, 7, Menu.NONE, R.string.share);
        moreMenu.add(Menu.NONE, 11, Menu.NONE, R.string.delete);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // ids of the items added in onCreateOptionsMenu
        switch (id) {
            // The success toast and the close happen only when deleteAsync returns true; an
            // exception shows the failure toast, and false shows nothing.
            case 11:
                try {
                    if (VideoManager.INSTANCE.deleteAsync(video)) {
                        App.getInstance().showToast(R.string.toast_erase_success);
                        finish();
                    }
                } catch (Exception e) {
                    App.getInstance().showToast(R.string.toast_erase_fail);
                }
                break;

            case 7:
                // A video without locations is shared directly; otherwise the share dialog is
                // built once and reused.
                if (video.getLocationCount() == 0) {
                    VideoManager.INSTANCE.shareVideo(this, video);
                } else {
                    if (shareDialog == null) {
                        shareDialog = ActivityHelper.createShareDialog(this, video).create();
                    }

                    shareDialog.show();
                }
                break;
            case 131:
                // The kept flag is toggled first, so the snackbar text and the menu title both
                // reflect the new state.
                video.toggleVideoIsKept();
                AutoApplication.showSnackbar(parentLayout, video.getIsKept() ? R.string.toast_archive : R.string.toast_archive_not);
                updateArchiveTitle();
                break;
            case 132:
                if (mapHelper != null) {
                    // Subtracting from 5 swaps between two types that sum to 5: 1 becomes 4, and 4
                    // becomes 1.
                    mapHelper.setMapType(5 - mapHelper.getMapType());
                }
                break;
            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    @Override
    public void onStop() {
        // The share dialog is dismissed when the activity stops, but the field keeps it for reuse
        // on the next share.
        ActivityHelper.dismissDialog(shareDialog);
        super.onStop();
    }

    /**
     * Called only from the thread started in initFromIntent, so the database query stays off the
     * UI thread.
     */
    private void loadLocationsForVideo() {

        loadLocations(video.getStartAt());
    }

    public void initFromIntent() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // An absent "id" extra reads as 0.
            long id = extras.getLong("id");
            video = VideosManager.INSTANCE.getVideoMap().get(id);
        } else {
            if (App.isDebug()) {
                Logger2.debug("getIntent().getExtras() is null");
            }
            // finish() does not return here, but video is still null, so the check below ends the
            // method.
            finish();
        }

        if (video == null || video.getLocationCount() == 0) {
            finish();
            return;
        }

        setSupportActionBar(toolbar);
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.auto_indigo_trans)));

            if (!StringUtils.isEmpty(video.getAddress())) {
                // The address is wrapped in small tags so it renders smaller than normal text.
                bar.setSubtitle(Html.fromHtml("<small>" + video.getAddress() + "</small>", Html.FROM_HTML_MODE_COMPACT));
            }
            // The title is the start date, which drops the year in portrait.
            bar.setTitle(Html.fromHtml("<small>" + formatStartDate(video.getStartAt()).trim() + "</small>", Html.FROM_HTML_MODE_COMPACT));
        }
        updateArchiveTitle();
        mapHelper.init();
        new Thread(() -> loadLocationsForVideo()).start();
    }

    public void showLocations() {
        if (mapHelper != null) {
            mapHelper.drawLocations(locations);
        }
    }

    public String formatStartDate(long millis) {

        if (dateFormat == null) {
            dateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
            try {
                final int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // In portrait, the regex matches a run of y letters together with the
                    // non-letters around it and replaces the match with one space, so "M/d/yy
                    // h:mm:ss a" becomes "M/d h:mm:ss a".
                    dateFormat.applyPattern(dateFormat.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", " "));
                }
            } catch (Throwable e) {
                Logger2.error(e);
            }
        }
        // trim drops the space left when the year sat at an edge, as when "yy/M/d h:mm" becomes "
        // M/d h:mm".
        return dateFormat.format(millis).trim();
    }

    public void loadLocations(long videoId) {

        // Selects the Location rows whose VideoId equals the argument, running on the calling
        // thread.
        List<Location> list = App.getInstance().getDaoSession().getLocationDao().queryBuilder().where(LocationDao.Properties.VideoId.eq(videoId)).build().list();

        // Nothing is stored once the activity is finishing; otherwise drawing is posted to the UI
        // thread.
        if (list != null && !isFinishing()) {
            locations.addAll(list);
            runOnUiThread(this::showLocations);
        }
    }
}
