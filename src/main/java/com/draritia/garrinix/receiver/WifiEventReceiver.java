/*
 * Uploads stored videos that have no YoutubeUrl yet, in response to connectivity broadcasts, when
 * the upload preference is on. On Wi-Fi it uploads at once, and on other networks only if the
 * second preference is false. With the upload preference off, it disables its own manifest
 * component so later broadcasts are not delivered. On Wi-Fi it also flushes queued analytics hits.
 */
package com.draritia.garrinix.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.analytics.tracking.android.GAServiceManager;
import com.draritia.garrinix.AppPrefs;
import com.draritia.garrinix.VideoRegistry;
import com.draritia.garrinix.provider.model.VideoModel;

public class WifiEventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan != null) {
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();
			if (netInfo != null) {
				if (AppPrefs.getBoolean("dhxhdjqfhem", false)) {
					switch (netInfo.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						uploadPendingVideos(context);
						break;
					default: 
						// not wifi: upload only when the wifi-only setting is off
						if (!AppPrefs.getBoolean("djqfhemghkdlvkdl", true)) {
							uploadPendingVideos(context);
						}
					}
				} else {
					// DONT_KILL_APP keeps the running process alive while this receiver component
					// is switched off.
					context.getPackageManager().setComponentEnabledSetting(
							new ComponentName(context, WifiEventReceiver.class), 
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
							PackageManager.DONT_KILL_APP);
				}
				// Runs whether or not the upload preference is on.
				if (ConnectivityManager.TYPE_WIFI == netInfo.getType()) {
					// send pending analytics hits
					GAServiceManager.getInstance().dispatch();
				}
			}
		}
	}

	void uploadPendingVideos(Context context) {
		for (VideoModel videoModel : VideoRegistry.getVideos().values()) {
			// Videos with a non-null YoutubeUrl are skipped. Every other video is passed to
			// uploadVideo again on each qualifying broadcast.
			if (videoModel.YoutubeUrl == null) {
				VideoModel.uploadVideo(context, videoModel);
			}
		}
	}
}
