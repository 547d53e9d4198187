/*
 * Turns Bluetooth ACL connect and disconnect broadcasts into recording control by matching the
 * device address against two string sets stored in preferences. While recording, a disconnect of
 * an auto-stop address sends AppStopReceiver a wait broadcast, which arms a delayed stop. A
 * reconnect of such an address sends the cancel broadcast instead. When not recording, connecting
 * an auto-start address logs an analytics event and hands off to AutoStartHelper.
 */
package com.draritia.garrinix.scheduler

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.draritia.garrinix.Analytics
import com.draritia.garrinix.App
import com.draritia.garrinix.AutoStartHelper
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.EventParamsBuilder
import androidx.core.app.NotificationManagerCompat
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.R
import com.draritia.garrinix.recorder.CamcorderRecorder

class BluetoothEventReceiver : BroadcastReceiver() {
    /**
     * Exact, case-sensitive string comparison, the same as triggers.contains(trigger).
     */
    fun containsAddress(triggers: Set<String>, trigger: String): Boolean {
        for (s in triggers) if (trigger == s) return true
        return false
    }

    fun getBluetoothDevice(bundle: Bundle?): BluetoothDevice? {
        // The bundle is non-null because onReceive returns early on missing extras; the device
        // name is read only in debug builds.
        val bluetoothDevice = bundle!!.getParcelable<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        if (App.isDebug()) Logger2.debug(TAG + ".getBluetoothDevice() - " + bluetoothDevice!!.name + ": " + bluetoothDevice.address)
        return bluetoothDevice
    }

    fun getStartAddresses(): Set<String> {
        // A missing preference yields an empty set, so no address matches.
        return PrefKeys.getPreferences().getStringSet(PrefKeys.autoStartPref, HashSet())!!
    }

    fun getStopAddresses(): Set<String> {
        return PrefKeys.getPreferences().getStringSet(PrefKeys.autoStopPref, HashSet())!!
    }

    fun handleConnected(context: Context, intent: Intent) {
        val bluetoothDevice = getBluetoothDevice(intent.extras) ?: return
        val address = bluetoothDevice.address
        // While recording, an auto-stop address that reconnects cancels the stop its disconnect
        // scheduled; otherwise only addresses in the auto-start set start recording.
        val triggers = if (CamcorderRecorder.isRecording()) getStopAddresses() else getStartAddresses()
        if (!containsAddress(triggers, address)) return
        if (CamcorderRecorder.isRecording()) {
            AppStopReceiver.sendCancelBroadcast(context)
        } else {
            Analytics.logEvent("auto_start", EventParamsBuilder().put("item_name", "Bluetooth").build())
            val starter = AutoStartHelper(context)
            // The analytics event is already logged when shouldSkip ends the start with nothing
            // else done.
            if (starter.shouldSkip()) {
                return
            }
            // Below Android 11 (API 30), and only when the helper asks for it, a foreground
            // service starts directly; otherwise the helper's notification is posted under id
            // 123456.
            if (starter.needsForeground() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                context.startForegroundService(starter.createServiceIntent())
            } else {
                val notification = starter.createNotification()
                NotificationManagerCompat.from(context).notify(123456, notification)
            }
        }
    }

    fun handleDisconnected(context: Context, intent: Intent) {
        // Disconnects are ignored unless recording, and only addresses in the stop set arm the
        // delayed stop.
        if (!CamcorderRecorder.isRecording()) return
        val bluetoothDevice = getBluetoothDevice(intent.extras) ?: return
        val address = bluetoothDevice.address
        if (CamcorderRecorder.isRecording()) {
            val triggers = getStopAddresses()
            if (containsAddress(triggers, address)) {
                val notiText = context.getString(R.string.disconnected)
                AppStopReceiver.sendWaitBroadcast(context, notiText)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (App.isDebug()) Logger2.debug(TAG, "onReceive() - " + intent.action)

        // Broadcasts without an action or extras are dropped before any device lookup; actions
        // other than ACL connect and disconnect do nothing.
        if (intent.action == null){
            return
        }
        if (intent.extras == null){
            return
        }
        when (intent.action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                handleConnected(context, intent)
            }
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                handleDisconnected(context, intent)
            }
        }
    }

    companion object {
        private const val TAG = "BluetoothEventReceiver"
    }
}
