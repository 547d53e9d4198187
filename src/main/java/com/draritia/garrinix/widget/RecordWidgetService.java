/*
 * Refreshes every home-screen widget with views that show whether recording is active, handling
 * one intent at a time through IntentService. The intent's action decides the state: with no
 * action the state is read from RecordingStatus, the start action means recording, and any other
 * action means not recording. The updater field must be set before an intent is handled, and the
 * subclass RecordWidgetService_ sets it in onCreate.
 */
package com.draritia.garrinix.widget;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.draritia.garrinix.AppConfig;
import com.draritia.garrinix.RecordingStatus;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.WidgetUpdater;

@SuppressLint("Registered")
public class RecordWidgetService extends IntentService {
    static final String TAG = "RecordWidgetService";

    WidgetUpdater updater;

    public RecordWidgetService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (AppConfig.getInstance().isDebug())
            Logger.debug(TAG, "intent : " + intent);
        if (intent == null)
            return;

        // Without an action the widget shows the current recording state
        boolean isRecording;
        if (intent.getAction() == null) {
            isRecording = RecordingStatus.isRecording();
        } else {
            // Any other non-null action gives false, so an unrecognised action also shows the
            // widget as not recording.
            isRecording = "com.draritia.garrinix.action.START_RECORD".equals(intent.getAction());
        }

        // One RemoteViews is built once and applied to every widget id; this call sits outside the
        // try, so a failure here is not caught.
        final RemoteViews views = updater.createViews(isRecording);
        try {
            final int[] appWidgetIds = updater.getWidgetIds();
            for (int appWidgetId : appWidgetIds) {
                AppWidgetManager.getInstance(RecordWidgetService.this).updateAppWidget(appWidgetId, views);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public static Intent createIntent(Context context, String action) {
        // Builds an explicit intent for RecordWidgetService_, the subclass whose onCreate sets the
        // updater.
        return RecordWidgetService_.builder(context).action(action).get();
    }
}
