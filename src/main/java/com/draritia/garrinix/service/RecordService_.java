/*
 * Assigns the inherited BaseRecordService fields: three system managers plus session, power and
 * state helpers built from this service. They are therefore already set when the base onCreate
 * runs.
 */
package com.draritia.garrinix.service;

import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;
import android.view.WindowManager;

import com.draritia.garrinix.BaseRecordService;
import com.draritia.garrinix.RecordPowerHelper;
import com.draritia.garrinix.RecordSessionFactory;
import com.draritia.garrinix.RecordStateHelper;

/** Recording service that injects its system services and helpers before creation. */
public final class RecordService_ extends BaseRecordService {
	private void initSystemServices() {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		recordSession = RecordSessionFactory.create((Context) this);
		powerHelper = RecordPowerHelper.create(this);
		stateHelper = RecordStateHelper.create(this);
	}

	@Override
	public void onCreate() {
		initSystemServices();
		// The order matters because the fields must be assigned before super.onCreate, so the base
		// class sees them during its own creation.
		super.onCreate();
	}
}
