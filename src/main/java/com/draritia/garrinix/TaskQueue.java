package com.draritia.garrinix;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayDeque;

/**
 * What background recording does around its start. Guarding needs the camera permission. Once it
 * has started, the multitasking app chosen in the settings ("package:activity") is brought to the
 * front; that launch waits in a queue, shared by the whole process, until it is run or flushed.
 */
public class TaskQueue {
    private static final ArrayDeque<Intent> pending = new ArrayDeque<>();

    private static Context context() {
        return App.getInstance().getContext();
    }

    public boolean isAllowed() {
        return context().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Background recording has started: queues the multitasking app, if one is set, and runs the
     * queue.
     */
    public void markStarted() {
        String app = PrefReader.getString(PrefKeys.multitaskingAppPref, null);
        if (app != null) {
            String[] names = app.split(":");
            if (names.length == 2) {
                Intent intent = new Intent(Intent.ACTION_MAIN)
                        .setClassName(names[0], names[1])
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                synchronized (pending) {
                    pending.add(intent);
                }
            }
        }
        runPending();
    }

    /**
     * Starts the queued launches, in order. One that cannot be started is dropped.
     */
    public void runPending() {
        while (true) {
            Intent intent;
            synchronized (pending) {
                intent = pending.poll();
            }
            if (intent == null) {
                return;
            }
            try {
                context().startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                Logger2.error(e);
            }
        }
    }

    /**
     * Drops the queued launches without running them.
     */
    public void flush() {
        synchronized (pending) {
            pending.clear();
        }
    }
}
