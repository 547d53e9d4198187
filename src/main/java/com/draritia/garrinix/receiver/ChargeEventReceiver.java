/*
 * Relays power-connected, power-disconnected and dock broadcasts to StartStopService_ by starting
 * it with the received intent attached. On power connection it also calls
 * UploadService.onNetworkChanged when the upload preference is on. Any exception from these calls
 * is caught and logged, so the receiver returns normally.
 */
package com.draritia.garrinix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draritia.android.log.LogByCodeLab;
import com.draritia.garrinix.Preferences;
import com.draritia.garrinix.AppLogger;
import com.draritia.garrinix.service.StartStopService_;
import com.draritia.garrinix.service.UploadService;

public class ChargeEventReceiver extends BroadcastReceiver {

	static final String TAG = ChargeEventReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents without an action are ignored, which also keeps the String switch below from
		// throwing on a null value.
		if (intent.getAction() != null) {
			if (LogByCodeLab.d())
				LogByCodeLab.i(TAG, "Intent action: " + intent.getAction());

			try {
				switch (intent.getAction()) {
				case Intent.ACTION_POWER_DISCONNECTED:
					StartStopService_.intent(context).powerDisconnected(intent).start();
					break;

				case Intent.ACTION_POWER_CONNECTED:
					StartStopService_.intent(context).powerConnected(intent).start();
					// The preference reads as false when it was never stored, so uploads stay off
					// by default.
					if (Preferences.getBoolean(Preferences.KEY_UPLOAD_ENABLED, false))
						UploadService
								.onNetworkChanged(context);
					break;

				case Intent.ACTION_DOCK_EVENT:
					StartStopService_.intent(context).dockEvent(intent).start();
					break;
				}
			} catch (Throwable e) {
				AppLogger.logError(e);
			}
		}
	}
}
