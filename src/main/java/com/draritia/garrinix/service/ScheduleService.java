/*
 * Intent-driven delayed stop for recording. A wait request shows a 'shutting down' notification
 * and hands the stop action to ServiceUtil.startSchedule with 10000L; the stop branch clears that
 * notification and posts a REQUEST_STOP RecordEvent on the EventBus; a cancel request passes the
 * stop action to ServiceUtil.stopSchedule, clears the notification and stops the service. All
 * three branches use notification id 42, so the same notification is shown and removed, and
 * tapping it sends the cancel action.
 */
package com.draritia.garrinix.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.draritia.android.service.ServiceUtil;
import com.draritia.garrinix.DebugLog;
import com.draritia.garrinix.EventBus;
import com.draritia.garrinix.NotificationCompat;
import com.draritia.garrinix.NotificationFactory;
import com.draritia.garrinix.NotificationType;
import com.draritia.garrinix.R;
import com.draritia.garrinix.RecordEvent;

public class ScheduleService extends IntentService {
    public ScheduleService() {
        super("ScheduleService");
    }

    /**
     * A null context is ignored without error; otherwise ACTION_WAIT is queued to this service,
     * which builds the notification and schedules the stop.
     */
    public static void startWait(Context context) {
        if (context == null) {
            return;
        }

        Intent waitIntent = new Intent(context, ScheduleService.class);
        waitIntent.setAction("com.draritia.garrinix.action.ACTION_WAIT");
        context.startService(waitIntent);
    }

    /**
     * Same null handling as startWait; queues ACTION_CANCEL, which undoes a pending wait.
     */
    public static void startCancel(Context context) {
        if (context == null) {
            return;
        }
        Intent cancelIntent = new Intent(context, ScheduleService.class);
        cancelIntent.setAction("com.draritia.garrinix.action.ACTION_CANCEL");
        context.startService(cancelIntent);
    }

    public Notification buildNotification() {
        NotificationCompat.Builder builder = NotificationFactory.Companion.newBuilder(this, NotificationType.RECORD);
        builder.setSmallIcon(R.drawable.noti_unlink);
        builder.setTicker(getString(R.string.app_name));
        builder.setContentTitle(getString(R.string.shutting_down));
        builder.setContentText(getString(R.string.app_name));
        // The content intent carries the cancel action, so tapping the notification aborts the
        // scheduled stop rather than opening a screen.
        Intent cancelIntent = new Intent(this, ScheduleService.class);
        cancelIntent.setAction("com.draritia.garrinix.action.ACTION_CANCEL");
        // Request code 0 and flags 0 mean repeated builds reuse the same PendingIntent for this
        // service and action.
        builder.setContentIntent(PendingIntent.getService(this, 0, cancelIntent, 0));

        return builder.build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        DebugLog.i("RecordService: onStart(), action: " + intent.getAction());
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Actions are compared against fixed strings; an intent with any other action is logged
        // and otherwise ignored.
        if ("com.draritia.garrinix.action.ACTION_STOP".equals(intent.getAction())) {
            // Id 42 is the same one notified in the wait branch, so the 'shutting down' notice
            // disappears once the stop is requested.
            notificationManager.cancel(42);
            EventBus.getDefault().post(new RecordEvent(RecordEvent.RecordEventType.REQUEST_STOP));
        } else if ("com.draritia.garrinix.action.ACTION_WAIT".equals(intent.getAction())) {
            notificationManager.notify(42, buildNotification());
            ServiceUtil.startSchedule(this, "com.draritia.garrinix.action.ACTION_STOP", 10000L);
        } else if ("com.draritia.garrinix.action.ACTION_CANCEL".equals(intent.getAction())) {
            // The pending stop is unscheduled using the same action string passed to
            // startSchedule, then the notification is removed and the service stopped.
            ServiceUtil.stopSchedule(this, "com.draritia.garrinix.action.ACTION_STOP");
            notificationManager.cancel(42);
            stopSelf();
        }

    }


}
