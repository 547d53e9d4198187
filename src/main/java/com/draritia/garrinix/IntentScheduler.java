package com.draritia.garrinix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * Starts a service intent later through AlarmManager. One alarm per action and component: a new
 * schedule replaces the earlier one, extras included.
 */
public final class IntentScheduler {
    private IntentScheduler() {
    }

    /**
     * The intent must name its service; it is started as a foreground service delayMillis from
     * now, even if the device sleeps meanwhile.
     */
    public static void schedule(Context context, Intent intent, long delayMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis,
                createPendingIntent(context, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Cancels what schedule set up for this action, for the calling service (context is that
     * service).
     */
    public static void cancel(Context context, String action) {
        PendingIntent pendingIntent = createPendingIntent(context,
                new Intent(action, null, context, context.getClass()), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    /** A service start that the system runs for the app, in the foreground from Android 8 on. */
    static PendingIntent createPendingIntent(Context context, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getService(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
