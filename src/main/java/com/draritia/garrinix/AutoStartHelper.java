package com.draritia.garrinix;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.draritia.garrinix.recorder.RecordService;
import com.draritia.garrinix.ui.camera.CamcorderActivity_;

/**
 * Starts recording for an automatic trigger (an auto-start Bluetooth device), the way
 * ActivityHelper.startRecording does from the app: with a multitasking app set, RecordService
 * records in the background; otherwise the camcorder screen opens and starts at once.
 */
public class AutoStartHelper {
    private static final String ACTION_START = "com.draritia.garrinix.action.START_RECORD";
    private final Context context;

    public AutoStartHelper(Context context) {
        this.context = context;
    }

    /**
     * Nothing to start while the camcorder screen has the camera.
     */
    public boolean shouldSkip() {
        return CameraFactory.getInstance().getCurrentActivity() != null;
    }

    /**
     * Recording runs in the foreground service rather than on the camcorder screen.
     */
    public boolean needsForeground() {
        String app = PrefReader.getString(PrefKeys.multitaskingAppPref, null);
        return app != null && app.contains(":");
    }

    public Intent createServiceIntent() {
        return new Intent(ACTION_START, null, context, RecordService.class);
    }

    /**
     * Asks the user to tap to start recording, in the service or on the camcorder screen.
     */
    public Notification createNotification() {
        PendingIntent start;
        if (needsForeground()) {
            start = IntentScheduler.createPendingIntent(context, createServiceIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = new Intent(context, CamcorderActivity_.class)
                    .putExtra(PrefKeys.directStartPref, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            start = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return ChannelNotifier.INSTANCE.createBuilder(context, NotificationChannelType.RECORD)
                .setSmallIcon(R.drawable.ic_noti_start)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.auto_start_message))
                .setContentIntent(start)
                .setAutoCancel(true)
                .build();
    }
}
