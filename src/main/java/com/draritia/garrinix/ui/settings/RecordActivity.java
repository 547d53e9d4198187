/*
 * Recording settings tab loaded from preference_record. The recording checkbox depends on
 * AutoPreferences.isPro: without pro the box is forced off and a ProPrompt appears, and with pro
 * turning it on shows a caution dialog. Below Ice Cream Sandwich one preference is removed from
 * the notification category.
 */
package com.draritia.garrinix.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;

import com.draritia.garrinix.R;

import unnamed.AutoPreferences;
import unnamed.BasePreferenceActivity;
import unnamed.ProPrompt;

public class RecordActivity extends BasePreferenceActivity implements OnPreferenceClickListener {
	/**
	 * Reassigned with a new dialog each time the box is turned on.
	 */
	AlertDialog backgroundDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference_record);
		getListView().setScrollingCacheEnabled(false);

		//RECORD
		((Preference)findPreference("qorrmfkdnsem")).setOnPreferenceClickListener(this);

		//NOTIFICATION
		if(VERSION.SDK_INT<VERSION_CODES.ICE_CREAM_SANDWICH) {
			PreferenceCategory category = (PreferenceCategory)findPreference("tlfgjatlf");
			category.removePreference(findPreference("dhxhvhxh"));
		}

	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean ret = true;
		final String key = preference.getKey();
		if("qorrmfkdnsem".equals(key)) {
			if(!AutoPreferences.isPro(this)) {
				((CheckBoxPreference)preference).setChecked(false);
				AutoPreferences.get().edit().putBoolean("qorrmfkdnsem", false);
				ProPrompt.show(this);
			} else {
				// The click listener runs after the checkbox has toggled, so the warning appears
				// only when recording has just been turned on.
				if(((CheckBoxPreference)preference).isChecked()) showBackgroundDialog();
			}
		} else ret = false;
		// Other keys return false so their default click handling still applies.
		return ret;
	}

	private void showBackgroundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_caution_title))
		.setCancelable(false)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(getString(R.string.dialog_background_message))
		.setPositiveButton(android.R.string.ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		;
		backgroundDialog = builder.create();
		backgroundDialog.show();
	}
}
