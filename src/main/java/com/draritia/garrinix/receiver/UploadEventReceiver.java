/*
 * Checks for an active network whenever it receives a broadcast. When there is one and uploads are
 * enabled, it calls UploadService.onNetworkChanged; otherwise it disables its own manifest
 * component so that later broadcasts stop reaching it. Errors are logged rather than propagated.
 */
package com.draritia.garrinix.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draritia.garrinix.Preferences;
import com.draritia.garrinix.AppLogger;
import com.draritia.garrinix.service.UploadService;

public class UploadEventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			ConnectivityManager conMan = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (conMan != null) {
				NetworkInfo netInfo = conMan.getActiveNetworkInfo();

				// With no active network nothing happens, and the receiver is not disabled either.
				if (netInfo != null) {
					if (Preferences.getBoolean(Preferences.KEY_UPLOAD_ENABLED, false))
						UploadService
								.onNetworkChanged(context);
					else {
						PackageManager packageManager = context.getPackageManager();
						ComponentName component = new ComponentName(context,
								UploadEventReceiver.class);
						// Once disabled, the receiver stays off until its enabled setting is
						// changed again; DONT_KILL_APP keeps the running process alive during the
						// change.
						packageManager.setComponentEnabledSetting(component,
								PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
								PackageManager.DONT_KILL_APP);
					}
				}
			}
		} catch (Throwable e) {
			AppLogger.logError(e);
		}
	}
}
