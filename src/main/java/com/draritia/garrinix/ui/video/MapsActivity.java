/*
 * Shows a recorded video's route on a map, with a menu for switching views and acting on the
 * video. onCreate reads a video id from the launching intent, looks the video up in
 * VideoRegistry's cache, inflates the map layout and then calls refreshView. refreshView fills the
 * action bar and starts an asynchronous location query, whose rows come back through
 * onQueryComplete and go to the MapController. The options menu is built from the video's location
 * and image counts, and selections are handled in onOptionsItemSelected. PlayerMapActivity reuses
 * this class, and some branches behave differently when this is an instance of it.
 */
package com.draritia.garrinix.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.draritia.android.database.NotifyingQueryHandler;
import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.AutoIntent;
import com.draritia.garrinix.R;
import com.draritia.garrinix.control.VideoController;
import com.draritia.garrinix.AppPrefs;
import com.draritia.garrinix.MediaContract;
import com.draritia.garrinix.ContentModel;
import com.draritia.garrinix.VideoRegistry;
import com.draritia.garrinix.DialogUtils;
import com.draritia.garrinix.BaseActivity;
import com.draritia.garrinix.MapController;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.provider.model.LocationModel;
import com.draritia.garrinix.provider.model.VideoModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapsActivity extends BaseActivity implements View.OnClickListener, NotifyingQueryHandler.AsyncQueryListener {

	/**
	 * Intent extra key set to true when the video-only view is chosen; switchActivity carries it
	 * to PlayerMapActivity in the reused intent.
	 */
	final String onlyVideoLabel = "Only Video";

	/**
	 * Menu item ids for the items this class creates; onOptionsItemSelected matches on them.
	 */
	static final int OPTION_ARCHIVE = 131;
	static final int OPTION_SATELLITE = 132;
	static final int OPTION_VIEWTYPE_BOTH = 133;
	static final int OPTION_VIEWTYPE_MAP = 135;
	static final int OPTION_VIEWTYPE_VIDEO = 134;

	MapController mapHelper;
	VideoController videoController;
	/**
	 * Null until the first query finishes; after that the same synchronized list is cleared and
	 * refilled, so the MapController keeps one instance.
	 */
	List<LocationModel> locations;
	ViewGroup groupVideo;
	SubMenu viewSubMenu;
	SubMenu moreSubMenu;
	MenuItem archiveItem;
	MenuItem satelliteItem;
	TextView textSpeed;
	TextView textSpeedUnit;
	ViewGroup vParent;
	
	Activity activity = null;
	/**
	 * Read once, when the activity is constructed.
	 */
	SharedPreferences preferences = AppPrefs.getPreferences();
	
	public VideoModel video = null;
	public VideoModel getVideo() {
		return video;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.actionbar_background_translucent)));

		activity = this;
		loadVideoFromIntent();

		setContentView(R.layout.player_map_layout);
		vParent = findViewById(R.id.vParent);

		// If the intent had no extras, video stays null, so the activity closes here without
		// building any views.
		if (video == null || vParent == null) {
			finish();
		} else {
			attachMapLayout(vParent);
			setupVideoViews();
			refreshView();
		}

	}

	/**
	 * Reuses the current intent, so any extras already on it travel to the next activity along
	 * with the video id.
	 */
	void switchActivity(Class<?> activity) {
		final Intent intent = getIntent();
		intent.putExtra("_id", video.Id);

		intent.setClass(this.activity, activity);
		// The old screen closes before the new one starts; the transition set just below is
		// applied to the launch.
		finish();
		startActivity(intent);
		overridePendingTransition(R.anim.slide_from_right, R.anim.article_detail_old_out);
	}

	void attachMapLayout(ViewGroup vParent) {
		getLayoutInflater().inflate(R.layout.player_map_item, vParent);
		// Created after the map layout is inflated into vParent.
		mapHelper = new MapController(this);
	}

	void setupVideoViews() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		groupVideo = findViewById(R.id.rLayoutVideo);
		if (groupVideo != null) {

			textSpeed = groupVideo.findViewById(R.id.textSpeed);
			textSpeedUnit = groupVideo.findViewById(R.id.textSpeedUnit);
			// The speed views are hidden when this preference is false; its default is true.
			if (!AppPrefs.getBoolean("tmvlemtys", true)) {
				textSpeed.setVisibility(View.GONE);
				textSpeedUnit.setVisibility(View.GONE);
			}

		}
	}
	
	void loadVideoFromIntent() {
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The id is looked up in an in-memory cache; if nothing is cached for it, video stays
			// null and onCreate finishes.
			video = VideoRegistry.getCache().get(extras.getLong("_id"));
		} else {
			if (Logger.isDebug()) {Logger.w("getIntent().getExtras() is null");}
			finish();
		}
	}

	@Override
	public void onDeleteComplete(int token, Object cookie, int result) {}

	@Override
	public void onInsertComplete(int token, Object cookie, Uri uri) {}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// A repeated query clears the existing list rather than replacing it, because mapHelper
		// may already hold a reference to it.
		if (locations != null) {
			locations.clear();
		} else {
			locations = Collections.synchronizedList(new ArrayList<LocationModel>());
		}

		// All rows are copied out before the cursor is closed.
		final List<LocationModel> data = ContentModel.getObjects(LocationModel.class, cursor);
		if (!cursor.isClosed()) {
			cursor.close();
		}

		locations.addAll(data);

		if (mapHelper != null) {
			mapHelper.setLocations(locations);
		}

	}

	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {}

	@Override
	public void onClick(View view) {}

	/**
	 * The label is "mph" only when the stored string is exactly "2.237", which is also the
	 * default; any other value shows "Km/h".
	 */
	protected synchronized void refreshView() {
		if (textSpeedUnit != null) {
			final String spUnit = preferences.getString("tmvlxm", "2.237");
			final String unitString ;
			if ("2.237".equals(spUnit)) {
				unitString = "mph";
			} else {
				unitString = "Km/h";
			}
			textSpeedUnit.setText(unitString);
		}

		final ActionBar actionBar = getSupportActionBar();

		// The subtitle is set only for a non-empty address; otherwise any earlier subtitle is left
		// as it was.
		if (video.Address != null && !"".equals(video.Address)) {
			actionBar.setSubtitle(video.Address);
		}

		// DateFormat treats a Number argument as epoch milliseconds, so the video id is shown as a
		// date and time.
		actionBar.setTitle(DateFormat.getDateTimeInstance().format(video.Id));
		updateArchiveTitle();

		// This activity is the listener, so the rows sorted by _id arrive in onQueryComplete. Each
		// refresh creates a new handler.
		final NotifyingQueryHandler mHandler = new NotifyingQueryHandler(getContentResolver(), this);
		mHandler.startQuery(MediaContract.LocationUris.buildVideoLocationsUri(video.Id), null, null, null,
				"_id ASC");
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Ids 5 to 11 are plain numbers that this method shares with the items added in
		// onCreateOptionsMenu. Here, if uploadVideo returns false, the video's content URI is
		// opened with a generic view intent.
		case 5:
			final boolean handlerExists = VideoModel.uploadVideo(activity, video);
			if (!handlerExists) {
				final Intent intent = AutoIntent.createViewIntent(video.ContentUri);
				startActivity(intent);
			}
			break;
		case 6:
			VideoModel.backupHistory(activity, video);
			break;
		case 7:
			VideoModel.shareVideo(activity, video);
			break;
		case 11:
			try {
				// The toast and finish happen only when delete returns true; a false result does
				// nothing visible.
				if (video.delete()) {
					AutoApplication.showToast(R.string.toast_erase_success);
					finish();
				}
			} catch (Exception e) {
				AutoApplication.showToast(R.string.toast_erase_fail);
			}
			break;
		case 8:
			DialogUtils.showImages(activity, video);
			break;
		case OPTION_VIEWTYPE_BOTH:
			switchActivity(PlayerMapActivity.class);
			break;
		case OPTION_VIEWTYPE_MAP:
			switchActivity(MapsActivity.class);
			break;

		case OPTION_VIEWTYPE_VIDEO:
			// In a PlayerMapActivity this does nothing; otherwise the video-only flag is put on
			// the intent before switching.
			if (!(this instanceof PlayerMapActivity)) {
				final Intent intent = getIntent();
				intent.putExtra(onlyVideoLabel, true);
				switchActivity(PlayerMapActivity.class);
			}
			break;

		case OPTION_SATELLITE:
			if (mapHelper != null) {
				// switches between the two map types
				mapHelper.setMapType(5 - mapHelper.getMapType());
			}
			break;
		case OPTION_ARCHIVE :
			// The title is updated right away so the menu shows the new kept state without being
			// rebuilt.
			video.toggleVideoIsKept();
			updateArchiveTitle();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean result;
		if (video == null) {
			result = super.onCreateOptionsMenu(menu);
		} else {

			// The view-switch submenu appears only when the video has recorded locations.
			if (video.LocationCount > 0) {
				viewSubMenu = menu.addSubMenu(R.string.show_map);
				MenuItemCompat.setShowAsAction(viewSubMenu.getItem().setIcon(R.drawable.ic_action_slideshow),
						MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

				viewSubMenu.add(Menu.FIRST, OPTION_VIEWTYPE_BOTH, 0, R.string.button_both);
				viewSubMenu.add(Menu.FIRST, OPTION_VIEWTYPE_MAP, 0,  R.string.show_map);
				viewSubMenu.add(Menu.FIRST, OPTION_VIEWTYPE_VIDEO, 0,  R.string.show_video);
			}

			// The satellite toggle also needs a created map, so it is missing if the map was not
			// ready when the menu was built.
			if (video.LocationCount > 0 && mapHelper !=null && mapHelper.map != null) {
				final SubMenu sub = menu.addSubMenu(Menu.NONE, OPTION_SATELLITE, Menu.NONE, "Satellite");
				satelliteItem = sub.getItem();
				MenuItemCompat.setShowAsAction(satelliteItem.setIcon(R.drawable.ic_action_map), MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			moreSubMenu = menu.addSubMenu("More");
			MenuItemCompat.setShowAsAction(moreSubMenu.getItem().setIcon(R.drawable.ic_action_overflow),
					MenuItem.SHOW_AS_ACTION_IF_ROOM);

			final SubMenu sub = moreSubMenu.addSubMenu(Menu.NONE, OPTION_ARCHIVE, Menu.NONE, R.string.archive);
			archiveItem = sub.getItem();
			archiveItem.setIcon(R.drawable.ic_action_important);
			// The same title rule as updateArchiveTitle, applied when the item is first created.
			if (video.IsKept) {
				archiveItem.setTitle(R.string.archive_not);
			} else {
				archiveItem.setTitle(R.string.archive);
			}
			MenuItemCompat.setShowAsAction(archiveItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

			MenuItem item = moreSubMenu.add(Menu.NONE, 7, Menu.NONE, R.string.share);
			item.setIcon(R.drawable.ic_action_share);


			if (video.LocationCount > 0) {
				item = moreSubMenu.add(Menu.NONE, 6, Menu.NONE, R.string.e_mail);
				item.setIcon(R.drawable.ic_action_new_email);
			}

			if (video.ImageCount > 0) {
				item = moreSubMenu.add(Menu.NONE, 8, Menu.NONE, R.string.gallery);
				item.setIcon(R.drawable.ic_action_picture);
			}

			moreSubMenu.add(Menu.NONE, 11, Menu.NONE, R.string.delete)
			.setIcon(R.drawable.ic_action_discard);

			result = true;
		}

		return result;
	}

	/**
	 * Does nothing until onCreateOptionsMenu has created archiveItem.
	 */
	protected void updateArchiveTitle() {
		if (archiveItem != null) {
			if (video.IsKept) {
				archiveItem.setTitle(R.string.archive_not);
			} else {
				archiveItem.setTitle(R.string.archive);
			}
		}
	}

	@Override
	public void finish() {
		// The closing transition is applied on every finish, including the one switchActivity
		// makes.
		super.finish();
		overridePendingTransition(R.anim.article_detail_old_in, R.anim.slide_to_right);

	}

	/**
	 * Only a PlayerMapActivity whose video is playing hides the bar; in any other case the task
	 * returns without changing anything.
	 */
	Runnable hideActionBarTask = new Runnable() {

		@Override
		public void run() {
			final PlayerMapActivity activity;
			if (MapsActivity.this instanceof PlayerMapActivity) {
				activity = (PlayerMapActivity) MapsActivity.this;
			} else {return;}

			if (getSupportActionBar() != null && activity.videoView.isPlaying()) {
				getSupportActionBar().hide();
			}
		}
	};

	/**
	 * Posts the task on vParent to run after 1000 ms; vParent is non-null once onCreate has built
	 * the views.
	 */
	void hideActionBarDelayed() {
		if (getSupportActionBar() != null)
			vParent.postDelayed(hideActionBarTask, 1000);
	}



}
