/*
 * Runs a shutdown countdown on an IntentService worker thread. startWait sends ACTION_WAIT, which
 * posts the notification and hands ServiceUtil.startSchedule the ACTION_STOP action with 10,000
 * ms. ACTION_STOP comes from that schedule or the notification's stop button; it removes the
 * notification and posts a REQUEST_STOP event. ACTION_CANCEL comes from cancelWait or the cancel
 * button and undoes the wait.
 */
package com.draritia.garrinix.scheduler;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.draritia.android.service.ServiceUtil;
import com.draritia.garrinix.R;
import com.draritia.garrinix.StopRequestEvent;
import com.draritia.garrinix.AppLog;
import com.draritia.garrinix.ChannelType;
import com.draritia.garrinix.NotificationHelper;
import com.draritia.garrinix.EventBus;
import com.draritia.garrinix.NotificationBuilder;

public class AppStopService extends IntentService {

    private static final String ACTION_WAIT = "com.draritia.garrinix.action.ACTION_WAIT";
    private static final String ACTION_CANCEL = "com.draritia.garrinix.action.ACTION_CANCEL";
    private static final String ACTION_STOP = "com.draritia.garrinix.action.ACTION_STOP";
    /**
     * The same ID is used to post and to cancel, so every branch acts on the one notification.
     */
    private static final int NOTI_ID = 42;

    public AppStopService() {
        // The string only names the worker thread that handles intents.
        super("ScheduleService");
    }

    public static void startWait(Context context) {
        // A null context is ignored silently and no intent is sent.
        if (context == null)
            return;
        Intent intent = new Intent(context, AppStopService.class);
        intent.setAction(ACTION_WAIT);
        context.startService(intent);
    }

    public static void cancelWait(Context context) {
        if (context == null)
            return;
        Intent intent = new Intent(context, AppStopService.class);
        intent.setAction(ACTION_CANCEL);
        context.startService(intent);
    }

    public Notification buildNotification() {
        NotificationBuilder.Builder builder = NotificationHelper.INSTANCE
                .createBuilder(this, ChannelType.RECORD);
        builder.a(R.drawable.ic_noti_unlink); // smallIcon
        builder.d(getString(R.string.app_name));

        builder.a((CharSequence) getString(R.string.shutting_down));
        builder.b(getString(R.string.disconnected));

        // Tapping the notification body sends the same stop intent as the stop button.
        PendingIntent actionPendingIntent = PendingIntent.getService(this, 0, new Intent(ACTION_STOP, null, this, AppStopService.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.a(actionPendingIntent, true);

        builder.a(0, getText(R.string.stop), actionPendingIntent);

        // Both PendingIntents use request code 0 but differ by action, so FLAG_CANCEL_CURRENT on
        // one does not replace the other.
        PendingIntent cancelAction = PendingIntent.getService(this, 0, new Intent(ACTION_CANCEL, null, this, AppStopService.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.a(0, getText(R.string.cancel), cancelAction);
        return builder.b();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is possible when the system restarts the service, and it is skipped.
        if (intent == null)
            return;

        AppLog.i("RecordService: onStart(), action: " + intent.getAction());
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Without a NotificationManager, no action runs, not even the stop event.
        if (nm == null)
            return;

        if (ACTION_STOP.equals(intent.getAction())) {
            nm.cancel(NOTI_ID);
            EventBus.getDefault().d(new StopRequestEvent(StopRequestEvent.Type.REQUEST_STOP));

        } else if (ACTION_WAIT.equals(intent.getAction())) {
            nm.notify(NOTI_ID, buildNotification());
            ServiceUtil.startSchedule(this, ACTION_STOP, 10_000L);

        } else if (ACTION_CANCEL.equals(intent.getAction())) { // 취소한 경우 그대로 종료
            // The schedule is matched by the ACTION_STOP string that the wait branch passed.
            ServiceUtil.stopSchedule(this, ACTION_STOP);
            nm.cancel(NOTI_ID);
            stopSelf();

        }
    }
}
