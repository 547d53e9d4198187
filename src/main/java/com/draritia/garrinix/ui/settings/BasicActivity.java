/*
 * Builds the basic settings screen from preference_basic and handles its storage, reset,
 * auto-upload, account and Wi-Fi entries. onCreate fills the storage list from StorageDirectories
 * and the account list from the device's "com.google" accounts, then registers this activity as a
 * change or click listener. onPreferenceChange and onPreferenceClick then branch on the preference
 * key. A storage choice or turning on auto-upload only takes effect when AutoPreferences.isPro is
 * true; otherwise a ProPrompt is shown. Picking an account starts authorization through an
 * Authorizer, whose results arrive in the three callbacks at the end, and each of those only logs.
 */
package com.draritia.garrinix.ui.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;

import com.draritia.garrinix.AutoIntent;
import com.draritia.garrinix.R;

import unnamed.AutoPreferences;
import unnamed.Authorizer;
import unnamed.AuthorizerProvider;
import unnamed.BasePreferenceActivity;
import unnamed.Constants;
import unnamed.LogHelper;
import unnamed.ProPrompt;
import unnamed.StorageDirectories;

public class BasicActivity extends BasePreferenceActivity implements OnPreferenceChangeListener, OnPreferenceClickListener, Authorizer.Callback<String> {
	/**
	 * Kept as a field so onPreferenceChange can write the chosen value and summary itself.
	 */
	ListPreference storagePreference; 
	ListPreference accountPreference;
	CheckBoxPreference autoUploadPreference;
	/**
	 * The reset dialog is built on the first reset click and reused after that; cautionDialog is
	 * rebuilt every time it is shown.
	 */
	Dialog resetDialog;
	Dialog cautionDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preference_basic);
		getListView().setScrollingCacheEnabled(false);
		
		//STORAGE
		storagePreference = (ListPreference)findPreference("elfprxhfl");
		// The summary shows the current directory even when the list below ends up disabled.
		storagePreference.setSummary(AutoPreferences.getStorageDirectory().toString());
		StorageDirectories.load();
		// With one label or none there is nothing to choose from, so the preference is disabled
		// and gets no listener.
		if(StorageDirectories.labels.length>1) {
			storagePreference.setEntries(StorageDirectories.labels);
			// The paths are copied first so that adding the suffix leaves StorageDirectories.paths
			// unchanged.
			String[] values = new String[StorageDirectories.paths.length];
			System.arraycopy(StorageDirectories.paths, 0, values, 0, StorageDirectories.paths.length);
			// Each entry value is the chosen root plus "/GarriNix/", so a root of "/sdcard" is
			// stored as "/sdcard/GarriNix/".
			for(int i=0;i<values.length;i++) values[i] = values[i] + "/GarriNix/";
			storagePreference.setEntryValues(values);
			storagePreference.setOnPreferenceChangeListener(this);
		} else {
			storagePreference.setEnabled(false);
		}
		
		//RESET
		findPreference("dlslt").setOnPreferenceClickListener(this);
		
		//AUTO UPLOAD
		autoUploadPreference = (CheckBoxPreference)findPreference("dhxhdjqfhem");
		accountPreference = (ListPreference)findPreference("djqfhemdjzkdnsxm");
		if(autoUploadPreference!=null) autoUploadPreference.setOnPreferenceClickListener(this);
		
		//Accounts
		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager.getAccountsByType("com.google");
		// With no such accounts the list is disabled and never reaches onPreferenceChange.
		if(accounts==null || accounts.length==0) {
			accountPreference.setEnabled(false);
		} else {
			String[] names = new String[accounts.length];
			// Each account name is used as both the shown label and the stored value.
			for(int i=0;i<accounts.length;i++) names[i] = accounts[i].name;
			accountPreference.setOnPreferenceChangeListener(this);
			accountPreference.setEntries(names);
			accountPreference.setEntryValues(names);
		}
		
		//Wifi Settings
		Preference wifiPrefs = findPreference("djqfhemghkdlvkdl");
		wifiPrefs.setOnPreferenceClickListener(this);
		
		// The flag defaults to true, which means Wi-Fi only; a stored false switches the summary
		// to the Wi-Fi and 3G text.
		if(!AutoPreferences.get().getBoolean("djqfhemghkdlvkdl", true)) {
			wifiPrefs.setSummary(getString(R.string.camera_upload_tour_connection_wifi_3g));
		}
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if("elfprxhfl".equals(key)){
			if(AutoPreferences.isPro(this)) {
				storagePreference.setValue(newValue.toString());
				storagePreference.setSummary(newValue.toString());
			} else {
				storagePreference.setValue(Constants.DEFAULT_STORAGE_PATH);
				storagePreference.setSummary(Constants.DEFAULT_STORAGE_PATH);
				ProPrompt.show(this);
			}
		} else if("djqfhemdjzkdnsxm".equals(key)) {
			String account = newValue.toString();
			// The authorizer reports back through this activity's Callback methods. The caution
			// dialog opens right away and does not wait for the result.
			Authorizer authorizer = new AuthorizerProvider.Factory().getAuthorizer(this, "youtube");
			authorizer.authorize(account, this, this);
			showCautionDialog();
		}
		return true;
	}

	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean ret = true;
		final String key = preference.getKey();
		if("dlslt".equals(key)) {
			if(resetDialog==null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.settings_init)
				.setIcon(android.R.drawable.ic_delete)
				.setPositiveButton(android.R.string.yes, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// All stored preferences are cleared, and commit writes them before the
						// next line ends the process.
						AutoPreferences.get().edit().clear().commit();
						// The whole process is killed right away; the activity does not go through
						// a normal finish.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				})
				.setNegativeButton(android.R.string.no, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				resetDialog = builder.create();
			}
			resetDialog.show();
		} else if("dhxhdjqfhem".equals(key)) {
			// Without pro, the checkbox is forced back to unchecked and the upgrade prompt is
			// shown.
			if(!AutoPreferences.isPro(this)) {
				((CheckBoxPreference)preference).setChecked(false);
				AutoPreferences.get().edit().putBoolean("dhxhdjqfhem", false);
				ProPrompt.show(this);
			} else {
				// By the time the click listener runs, isChecked already holds the new state, so
				// the caution shows only when auto-upload has just been turned on.
				if(autoUploadPreference.isChecked()) showCautionDialog();
			}
		} else if("djqfhemghkdlvkdl".equals(key)) {
			// The stored flag is flipped, not read from the widget. From the default true, the
			// first click stores false and shows the Wi-Fi and 3G summary.
			boolean current = AutoPreferences.get().getBoolean("djqfhemghkdlvkdl", true);
			boolean wifiOnly = !current;
			AutoPreferences.get().edit().putBoolean("djqfhemghkdlvkdl", wifiOnly).commit();
			if(wifiOnly) preference.setSummary(getString(R.string.camera_upload_tour_connection_wifi_only)); 
			else preference.setSummary(getString(R.string.camera_upload_tour_connection_wifi_3g));
		} else ret = false;
		// Returns false for keys not handled here, so the default click handling still applies.
		return ret;
	}
	
	/**
	 * Builds a new non-cancelable dialog on each call. OK only closes it, and the second button
	 * opens the YouTube site through AutoIntent.forUrl.
	 */
	private void showCautionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_caution_title))
		.setCancelable(false)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(getString(R.string.dialog_auto_upload))
		.setPositiveButton(android.R.string.ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
		.setNegativeButton("Youtube.com", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(AutoIntent.forUrl("http://youtube.com"));
					}
				});
		cautionDialog = builder.create();
		cautionDialog.show();
	}

	@Override
	public void onCanceled() {
		// None of the authorization callbacks changes any state; each one only writes a debug
		// line.
		LogHelper.debug(Authorizer.Callback.class.getSimpleName() + ".onCanceled()");
	}

	@Override
	public void onError(Exception e) {
		LogHelper.debug(Authorizer.Callback.class.getSimpleName() + ".onError()");
	}

	@Override
	public void onSuccess(String result) {
		// The authorization result is not logged, it may hold a token.
		LogHelper.debug(Authorizer.Callback.class.getSimpleName() + ".onSuccess()");
	}
}
