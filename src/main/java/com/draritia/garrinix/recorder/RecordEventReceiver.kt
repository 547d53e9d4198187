/*
 * Routes recorder broadcasts. Two actions carry an enum name under KEY_TYPE. That name becomes a
 * RecorderEvent or RequestEvent, which is posted on the default EventBus, but only while
 * CamcorderRecorder reports recording. Every other action is forwarded, with its extras, to
 * RecordService as a foreground service start. After any non-null action, the receiver tries to
 * collapse the status bar panel through reflection.
 */
package com.draritia.garrinix.recorder

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import de.greenrobot.event.EventBus
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.StringUtils
import com.draritia.garrinix.TaskQueue

class RecordEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == null) return
        Logger2.info(TAG, "onReceive() Action is: " + intent.action)
        when (intent.action) {
            "com.draritia.garrinix.action.RECORD_EVENT" -> {
                val eventType = intent.getStringExtra("KEY_TYPE")
                if (!StringUtils.isEmpty(eventType)) {
                    try {
                        // valueOf throws for a name that is not an EventType constant; the catch
                        // below logs it and nothing is posted.
                        val type = RecorderEvent.EventType.valueOf(eventType!!)
                        if (CamcorderRecorder.isRecording()) {
                            EventBus.getDefault().post(RecorderEvent(type))
                        }
                    } catch (e: Throwable) {
                        Logger2.error(e)
                    }
                }
            }
            "com.draritia.garrinix.action.RECORD_CONTEXT_EVENT" -> {
                val requestType = intent.getStringExtra("KEY_TYPE")
                if (!StringUtils.isEmpty(requestType)) {
                    try {
                        val type = RequestEvent.RequestType.valueOf(requestType!!)
                        if (CamcorderRecorder.isRecording()) {
                            EventBus.getDefault().post(RequestEvent(type))
                        }
                    } catch (e: Throwable) {
                        Logger2.error(e)
                    }
                }
            }
            else -> {
                // Rewriting the target component sends any other action to RecordService, keeping
                // the action and extras.
                intent.setClassName(context.packageName, RecordService::class.java.name)
                try {
                    TaskQueue().flush()
                    context.startForegroundService(intent)
                } catch (e: IllegalStateException) {
                    Logger2.error(e)
                }
            }
        }
        collapseStatusBar(context)
    }

    @SuppressLint("PrivateApi")
    fun collapseStatusBar(context: Context) {
        try {
            val statusBarService = context.getSystemService("statusbar")
            // Invokes the first declared StatusBarManager method named collapsePanels or collapse,
            // with no arguments, on the statusbar service; any reflection failure is logged and
            // ignored.
            val statusBarManager = Class.forName("android.app.StatusBarManager")
            val methods = statusBarManager.declaredMethods
            for (method in methods) {
                if ("collapsePanels" == method.name || "collapse" == method.name) {
                    method.invoke(statusBarService)
                    break
                }
            }
        } catch (e: Exception) {
            Logger2.error(e)
        }
    }

    companion object {
        private const val TAG = "RecordEventReceiver"
    }
}
