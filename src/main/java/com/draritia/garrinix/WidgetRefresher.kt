package com.draritia.garrinix

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.draritia.garrinix.recorder.CamcorderRecorder
import com.draritia.garrinix.recorder.RecordService
import com.draritia.garrinix.widget.RecordWidgetProvider

/**
 * The home-screen record widgets (RecordWidgetProvider): each shows whether recording runs, and a
 * tap sends TOGGLE_RECORD to RecordService.
 */
object WidgetRefresher {
    private const val ACTION_START = "com.draritia.garrinix.action.START_RECORD"
    private const val ACTION_TOGGLE = "com.draritia.garrinix.action.TOGGLE_RECORD"

    private val context: Context
        get() = App.getInstance().context

    fun getWidgetIds(): IntArray =
        AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, RecordWidgetProvider::class.java))

    fun buildViews(recording: Boolean): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_record)
        views.setImageViewResource(R.id.imageState, if (recording) R.drawable.ic_rec_red else R.drawable.ic_rec_off)
        val intent = Intent(ACTION_TOGGLE, null, context, RecordService::class.java)
        val toggle = IntentScheduler.createPendingIntent(context, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.imageState, toggle)
        return views
    }

    /**
     * Redraws every widget. START_RECORD shows recording and any other action not recording;
     * null shows whether a recorder runs now.
     */
    fun refresh(intent: Intent?) {
        val recording = if (intent == null) CamcorderRecorder.isRecording() else ACTION_START == intent.action
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetIds(), buildViews(recording))
    }
}
