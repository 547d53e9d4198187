/*
 * Handles the app's record broadcasts. While a recording runs, record and record-context events
 * become bus events; every other action is forwarded to RecordService_ as a service start. After
 * any broadcast with a non-null action, it tries to collapse the notification panel.
 */
package com.draritia.garrinix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draritia.android.util.StringUtils;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.AppEventBus;
import com.draritia.garrinix.RecordContextEvent;
import com.draritia.garrinix.RecordEvent;
import com.draritia.garrinix.RecordingStatus;
import com.draritia.garrinix.recorder.RecordService_;

import java.lang.reflect.Method;

public class RecordEventReceiver extends BroadcastReceiver {
    static final String TAG = "RecordEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an action is ignored entirely, including the panel collapse.
        if(intent.getAction() != null) {
            Logger.v(TAG, "onReceive() Action is: " + intent.getAction());
            String keyType;
            switch (intent.getAction()) {
                case "com.draritia.garrinix.action.RECORD_EVENT":
                    keyType = intent.getStringExtra("KEY_TYPE");
                    // A missing or empty KEY_TYPE skips the event. A name that matches no enum
                    // constant makes valueOf throw, which is caught and logged below.
                    if (!StringUtils.isEmpty(keyType)) {
                        try {
                            RecordEvent.RecordEventType type = RecordEvent.RecordEventType.valueOf(keyType);

                            // Events are posted only while recording; otherwise the parsed type is
                            // dropped without any log.
                            if (RecordingStatus.isRecording()) {
                                AppEventBus.getInstance().post(new RecordEvent(type));
                            }

                        } catch (Throwable e) {
                            Logger.e(e);
                        }
                    }
                    break;
                case "com.draritia.garrinix.action.RECORD_CONTEXT_EVENT":
                    keyType = intent.getStringExtra("KEY_TYPE");
                    // Uses the same parsing and recording check as above, but against
                    // RecordContextEventType, and posts a RecordContextEvent.
                    if (!StringUtils.isEmpty(keyType)) {
                        try {
                            RecordContextEvent.RecordContextEventType type = RecordContextEvent.RecordContextEventType.valueOf(keyType);

                            if (RecordingStatus.isRecording()) {
                                AppEventBus.getInstance().post(new RecordContextEvent(type));
                            }

                        } catch (Throwable e) {
                            Logger.e(e);
                        }
                    }
                    break;
                default:
                    // Any other action reuses the received intent, with its action and extras,
                    // retargeted at RecordService_ in this app's own package.
                    intent.setClassName(context.getPackageName(), RecordService_.class.getName());
                    context.startService(intent);
                    break;
            }

            collapseStatusBar(context);
        }
    }

    /**
     * Reaches the framework StatusBarManager by reflection and invokes the first declared method
     * named collapsePanels or collapse with no arguments. Any failure, such as a missing class,
     * method or permission, is logged and ignored.
     */
    void collapseStatusBar(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            // Collapse all notifications
            for (Method method : statusbarManager.getDeclaredMethods()) {
                if ("collapsePanels".equals(method.getName()) || "collapse".equals(method.getName())) {
                    method.invoke(statusBarService);
                    break;
                }
            }
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }
}
