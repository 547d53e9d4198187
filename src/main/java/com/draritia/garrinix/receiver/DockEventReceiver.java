/*
 * Starts recording, or in schedule mode starts or stops the schedule service, in response to dock
 * and power broadcasts. Each broadcast first reduces two stored checkbox-list preference values to
 * trigger levels 0, 1 or 2. It then matches the intent action and dock state against those levels.
 */
package com.draritia.garrinix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draritia.android.constant.DebugConfig;
import com.draritia.garrinix.AppFlags;
import com.draritia.garrinix.AppPrefs;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.RecordController;
import com.draritia.garrinix.service.ScheduleService;
import com.draritia.preference.widget.CheckBoxListPreference;

public class DockEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DebugConfig.isShowLogCat()) {
			Logger.i("DockMountedReceiver: " + intent.getAction());
		}

		int autoStartTrigger = 0;
		int autoStopTrigger = 0;
		try {
			String autoStart = AppPrefs.getString("dhxhtmxkxm", "2");
			String autoStop = AppPrefs.getString("dhxhtmxkq", "1");
    		// A "1" wins and ends the scan, while a "2" holds only until a later "1" appears. For
    		// values {"2","1"} the level is 1, for {"2"} it is 2, and for no match it stays 0.
    		for (String value: CheckBoxListPreference.getValueArray(autoStart)) {
    			if (value.equals("1")) {
    				autoStartTrigger = 1;
    				break;
    			} else if (value.equals("2")) {
    				autoStartTrigger = 2;
    			}
    		}
    		for (String value: CheckBoxListPreference.getValueArray(autoStop)) {
    			if (value.equals("1")) {
    				autoStopTrigger = 1;
    				break;
    			} else if (value.equals("2")) {
    				autoStopTrigger = 2;
    			}
    		}

		} catch (Throwable e) {
			// Any failure reading or parsing the preferences drops the broadcast without starting
			// or stopping anything.
			Logger.e(e);
			return;
		}
		if (intent.getAction() != null) {
			// Stays -1 when the intent has no extras, so none of the dock-state tests below can
			// match.
			int dockState = -1;
			if (intent.getExtras() != null) {
				dockState   = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
			}
			if (DebugConfig.isShowLogCat()) {
				Logger.i("autoStartTrigger: " + autoStartTrigger + ", autoStopTrigger:" + autoStopTrigger);
			}
			if (AppFlags.scheduleMode) {
				// Level 1 allows both power and dock events, but level 2 allows only dock events.
				// The power tests need exactly 1, while the dock tests accept 1 or more.
				if ((autoStopTrigger == 1 && intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) ||
						(intent.getAction().equals(Intent.ACTION_DOCK_EVENT) && dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED && autoStopTrigger >= 1)) {
					ScheduleService.scheduleStop(context);
				} else if ((autoStopTrigger == 1 && intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) ||
						(intent.getAction().equals(Intent.ACTION_DOCK_EVENT) && dockState == Intent.EXTRA_DOCK_STATE_CAR && autoStopTrigger >= 1)) {
					ScheduleService.scheduleStart(context);
				}
			} else {
				// Outside schedule mode the broadcast can only start a recording, never stop one,
				// and this branch is driven by autoStartTrigger.
				if ((autoStartTrigger == 1 && intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) ||
						(intent.getAction().equals(Intent.ACTION_DOCK_EVENT) && dockState == Intent.EXTRA_DOCK_STATE_CAR && autoStartTrigger >= 1)) {
					RecordController.startRecord();
				}
			}
		}

	}
}
