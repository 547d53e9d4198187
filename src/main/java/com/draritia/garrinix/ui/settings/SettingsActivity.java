/*
 * Hosts the four settings screens as TabHost tabs, in this order: basic, sensor, record and
 * information. Each tab is an activity started from an Intent with CATEGORY_TAB. Non-pro users see
 * a banner ad unless this object is a SettingsGuide. The starting tab comes from the "select tab"
 * extra. A SecurityException during setup is logged and the activity finishes. Analytics tracking
 * is started in onStart and stopped in onStop, and finish plays a slide-out animation.
 */
package com.draritia.garrinix.ui.settings;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.draritia.garrinix.R;
import com.draritia.garrinix.ui.guide.SettingsGuide;

import unnamed.AutoPreferences;
import unnamed.Constants;
import unnamed.LogHelper;

public class SettingsActivity extends TabActivity {
	protected View informationTab;
	protected View recordTab;
	protected View sensorTab;
	protected View generalTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_layout);

		try {
			TabHost mTabHost = getTabHost();
			// No advertisement in help tutorial.
			if (!AutoPreferences.isPro(this) && !(this instanceof SettingsGuide)) {
				AdView adview = (AdView) this.findViewById(R.id.adView);
				adview.setVisibility(View.VISIBLE);
				AdRequest adRequest = new AdRequest();
				adview.loadAd(adRequest);
			}
			Intent intentGeneralActivity = new Intent(this, BasicActivity.class);
			intentGeneralActivity.addCategory(Intent.CATEGORY_TAB);
			Intent intentSensorActivity = new Intent(this, SensorActivity.class);
			intentSensorActivity.addCategory(Intent.CATEGORY_TAB);
			Intent intentRecordActivity = new Intent(this, RecordActivity.class);
			intentRecordActivity.addCategory(Intent.CATEGORY_TAB);
			Intent intentInformationActivity = new Intent(this, InformationActivity.class);
			intentInformationActivity.addCategory(Intent.CATEGORY_TAB);
			// The order in which tabs are added sets their indexes: 0 basic, 1 sensor, 2 record
			// and 3 information. So a "select tab" value of 3 opens the information tab.
			mTabHost.addTab(mTabHost.newTabSpec("BasicActivity")
					.setIndicator(getString(R.string.settings_basic))
					.setContent(intentGeneralActivity));
			mTabHost.addTab(mTabHost.newTabSpec("SensorActivity")
					.setIndicator(getString(R.string.settings_sensor))
					.setContent(intentSensorActivity));
			mTabHost.addTab(mTabHost.newTabSpec("RecordActivity")
					.setIndicator(getString(R.string.settings_record))
					.setContent(intentRecordActivity));
			mTabHost.addTab(mTabHost.newTabSpec("InformationActivity")
					.setIndicator(getString(R.string.settings_information))
					.setContent(intentInformationActivity));

			// Any extras pick the tab from "select tab", which falls back to 0 when absent; only
			// launches without extras reach the entry event.
			if (getIntent() != null && getIntent().getExtras() != null) {
				Bundle b = getIntent().getExtras();
				int selectedTab = b.getInt("select tab");
				mTabHost.setCurrentTab(selectedTab);
			} else {
				mTabHost.setCurrentTab(0); // General Tab.
				// No event logger is set, so the entry event goes nowhere.
			}
		} catch (SecurityException e) {
			// If setup fails with a SecurityException, it is logged and the screen closes instead
			// of showing half-built tabs.
			LogHelper.error(e);
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Start analytics
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		// Tracking stops before the superclass stop, which mirrors the order used in onStart.
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish, this replaces the default exit transition with the
		// slide-to-right animation.
		overridePendingTransition(R.anim.article_detail_old_in,
				R.anim.slide_to_right);
	}
}
