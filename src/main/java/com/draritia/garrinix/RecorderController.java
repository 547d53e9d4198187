package com.draritia.garrinix;

import android.content.Context;
import android.content.Intent;

import com.draritia.garrinix.recorder.RecordService;

/**
 * The segment timer of background recording: once a segment has run its length, RecordService
 * gets SCHEDULE_RECORD_RESTART and starts the next one.
 */
public class RecorderController {
    public static final String ACTION_RESTART = "com.draritia.garrinix.action.SCHEDULE_RECORD_RESTART";
    private final Context context;

    /**
     * context is the RecordService.
     */
    public RecorderController(Context context) {
        this.context = context;
    }

    /**
     * Ends the current segment intervalMillis from now; an earlier timer is replaced.
     */
    public void start(int intervalMillis) {
        IntentScheduler.schedule(context, new Intent(ACTION_RESTART, null, context, RecordService.class), intervalMillis);
    }

    public void stop() {
        IntentScheduler.cancel(context, ACTION_RESTART);
    }
}
