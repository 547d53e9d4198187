/*
 * Responds to this widget's lifecycle broadcasts by logging the widget ids involved, then asks
 * WidgetRefresher to redraw on update or first enable.
 */
package com.draritia.garrinix.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

import com.draritia.garrinix.Logger2
import com.draritia.garrinix.WidgetRefresher

/**
 * Implementation of App Widget functionality.
 */
class RecordWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // A null id array skips the logging instead of throwing.
        appWidgetIds?.forEach { appWidgetId ->
            Logger2.debug(TAG, "RecordWidgetProvider.onUpdate(), appWidgetId: $appWidgetId")
        }
        // Called once per broadcast, not once per id, and passes null rather than the received
        // ids.
        WidgetRefresher.refresh(null)

    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)

        appWidgetIds?.forEach { appWidgetId ->
            Logger2.debug(TAG, "RecordWidgetProvider.onDeleted(), appWidgetId: $appWidgetId")
        }
    }

    /**
     * Android sends this when the first instance of this widget is placed.
     */
    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        Logger2.debug(TAG, "RecordWidgetProvider.onEnabled()")

        WidgetRefresher.refresh(null)
    }

    /**
     * Sent after the last instance is removed; only logging happens here.
     */
    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        Logger2.debug(TAG, "RecordWidgetProvider.onDisabled()")
    }

    companion object {
        private val TAG = "RecordWidgetProvider"
    }
}
