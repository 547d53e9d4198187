/*
 * Concrete recording service that fills the fields declared in BaseRecordService with three system
 * services and four app helper singletons, then lets the base class start.
 */
package com.draritia.garrinix.recorder;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;
import android.view.WindowManager;

import com.draritia.garrinix.BaseRecordService;
import com.draritia.garrinix.PowerHelper;
import com.draritia.garrinix.RecorderProvider;
import com.draritia.garrinix.ServiceHelper;
import com.draritia.garrinix.StorageHelper;

@SuppressLint("Registered")
public final class RecordService_ extends BaseRecordService {

    private void initServices() {
        windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
        recorderProvider = RecorderProvider.getInstance((Context) this);
        serviceHelper = ServiceHelper.getInstance(this);
        powerHelper = PowerHelper.getInstance(this);
        storageHelper = StorageHelper.getInstance(this);
    }

    @Override
    public void onCreate() {
        // Runs first so BaseRecordService.onCreate already finds windowManager,
        // notificationManager, powerManager, recorderProvider and the helpers set; reversing the
        // order would leave them null during base setup.
        initServices();
        super.onCreate();
    }

}
