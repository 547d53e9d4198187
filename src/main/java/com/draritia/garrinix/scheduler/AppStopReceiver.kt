/*
 * Drives a delayed stop of recording through three explicit broadcasts to this receiver. A wait
 * broadcast carries a text. It shows notification 42 with Stop and Cancel actions and arms an
 * RTC_WAKEUP alarm that delivers the stop broadcast ten seconds later. The stop broadcast, from
 * the alarm or the Stop action, posts a REQUEST_STOP RequestEvent on EventBus. The cancel
 * broadcast disarms the alarm and removes the notification.
 */
package com.draritia.garrinix.scheduler

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.draritia.garrinix.ChannelNotifier
import de.greenrobot.event.EventBus
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.NotificationChannelType
import com.draritia.garrinix.R
import com.draritia.garrinix.recorder.RequestEvent

class AppStopReceiver : BroadcastReceiver() {
    fun buildNotification(context: Context, text: String?): Notification {
        val builder = ChannelNotifier.createBuilder(context, NotificationChannelType.RECORD)
        builder.setSmallIcon(R.drawable.ic_noti_unlink)
        builder.setSubText(context.getString(R.string.app_name))
        builder.setContentTitle(context.getString(R.string.shutting_down))
        if (text != null) {
            builder.setContentText(text)
        }
        val disconnectIntent = createStopIntent(context)
        // Same request code and an equal intent as the alarm, so both resolve to one
        // PendingIntent; FLAG_CANCEL_CURRENT replaces any existing one, and the wait branch builds
        // this before scheduling so the alarm uses the fresh one.
        val disconnectPi: PendingIntent = PendingIntent.getBroadcast(context,
                0, disconnectIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
        // The stop broadcast doubles as the high-priority full-screen intent.
        builder.setFullScreenIntent(disconnectPi, true)
        builder.addAction(0, context.getText(R.string.stop), disconnectPi)
        val cancelIntent = Intent(ACTION_CANCEL, null, context, AppStopReceiver::class.java)
        val cancelPi: PendingIntent = PendingIntent.getBroadcast(context,
                0, cancelIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
        builder.addAction(0, context.getText(R.string.cancel), cancelPi)
        return builder.build()
    }

    fun createStopIntent(context: Context): Intent {
        return Intent(ACTION_STOP, null, context, AppStopReceiver::class.java)
    }

    /**
     * Fires once, 10000 ms from now on the wall clock, and can wake the device; without an update
     * flag, getBroadcast returns any existing matching PendingIntent.
     */
    fun scheduleAlarm(context: Context, intent: Intent) {
        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_MUTABLE)
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmMgr[AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000] = pendingIntent
    }

    /**
     * Builds a PendingIntent equal to the scheduled one, with request code 0 and an equal stop
     * intent, so the alarm match succeeds.
     */
    fun cancelAlarm(context: Context, intent: Intent) {
        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_MUTABLE)
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmMgr.cancel(pendingIntent)
    }

    override fun onReceive(context: Context, intent: Intent) {
        Logger2.info(TAG, "onReceive(), action: " + intent.action)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (ACTION_STOP == intent.action) {
            EventBus.getDefault().post(RequestEvent(RequestEvent.RequestType.REQUEST_STOP))
        } else if (ACTION_WAIT == intent.action) {
            notificationManager.notify(42, buildNotification(context, intent.getStringExtra(KEY_NOTI_TEXT)))
            // The stop alarm is cleared and re-armed, so each wait broadcast restarts the
            // ten-second countdown.
            cancelAlarm(context, createStopIntent(context))
            scheduleAlarm(context, createStopIntent(context))
        } else if (ACTION_CANCEL == intent.action) {
            cancelAlarm(context, createStopIntent(context))
            notificationManager.cancel(42)
        }
    }

    companion object {
        private const val TAG = "AppStopReceiver"
        private const val ACTION_STOP = "com.draritia.garrinix.action.ACTION_STOP"
        private const val ACTION_WAIT = "com.draritia.garrinix.action.ACTION_WAIT"
        private const val ACTION_CANCEL = "com.draritia.garrinix.action.ACTION_CANCEL"
        private const val KEY_NOTI_TEXT = "NOTI_TEXT"
        /**
         * A null context is ignored; the explicit component delivers the broadcast only to this
         * receiver.
         */
        fun sendCancelBroadcast(context: Context?) {
            if (context == null) return;
            val intent = Intent(context, AppStopReceiver::class.java)
            intent.action = ACTION_CANCEL
            context.sendBroadcast(intent)
        }

        fun sendWaitBroadcast(context: Context?, notiText: String) {
            if (context == null) return;
            val intent = Intent(context, AppStopReceiver::class.java)
            intent.action = ACTION_WAIT
            intent.putExtra(KEY_NOTI_TEXT, notiText)
            context.sendBroadcast(intent)
        }
    }
}
