/*
 * Reacts to Bluetooth link broadcasts by matching the device address against address lists kept in
 * preferences. onReceive drops intents with no action or extras, then sends ACL connected events
 * to the start path and ACL disconnected events to the stop path. The connect path acts only while
 * AppState.isAutoStarted is false, and the disconnect path acts only while it is true. Both lists
 * are re-read from preferences on each event, so setting changes take effect on the next
 * broadcast.
 */
package com.draritia.garrinix.hardware

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.draritia.android.log.LogByCodeLab
import com.draritia.android.util.BundleBuilder
import com.draritia.garrinix.AppState
import com.draritia.garrinix.AutoStartHelper
import com.draritia.garrinix.Analytics
import com.draritia.garrinix.DebugFlags
import com.draritia.garrinix.DebugLog
import com.draritia.garrinix.Preferences
import com.draritia.garrinix.service.ScheduleService
import com.draritia.preference.widget.CheckBoxListPreference

class BluetoothEventReceiver : BroadcastReceiver() {
    private val logTag = BluetoothEventReceiver::class.java.simpleName

    override fun onReceive(context: Context, intent: Intent) {
        if (LogByCodeLab.d()) {
            LogByCodeLab.i(logTag, "onReceive() - " + intent.action)
        }
        // The helpers depend on this early return, because getBluetoothDevice asserts that the
        // bundle is non-null.
        if (intent.action == null || intent.extras == null) return

        when (intent.action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> handleAclConnected(context, intent)
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> handleAclDisconnected(context, intent)
        }
    }

    private fun handleAclConnected(context: Context, intent: Intent) {
        // Start autostart routine when auto-start device is connected and not auto started yet.
        if (AppState.isAutoStarted()) return

        // A missing EXTRA_DEVICE gives null, and the event is then ignored.
        val device = getBluetoothDevice(intent.extras) ?: return
        val address = device.address
        // When the address is in the PRF_AUTO_START list, this logs an "auto_start" analytics
        // event tagged "Bluetooth" and calls AutoStartHelper.startAutoStart.
        if (containsAddress(autoStartAddresses, address)) {
            if (AppState.isAutoStarted()) {
                ScheduleService.startCancel(context)
            } else {
                // autostart is started from here.
                Analytics.logEvent("auto_start",
                        BundleBuilder().putString("item_name", "Bluetooth").toBundle())

                AutoStartHelper.startAutoStart()
            }
        }
    }

    private fun handleAclDisconnected(context: Context, intent: Intent) {
        // Start autostop routine.
        // Disconnected device is auto-stop device and auto started.
        if (AppState.isAutoStarted().not()) return

        val device = getBluetoothDevice(intent.extras) ?: return
        val address = device.address
        if (AppState.isAutoStarted()) {
            // Only addresses in the PRF_AUTO_STOP list lead to ScheduleService.startWait; other
            // disconnects leave the state unchanged.
            if (containsAddress(autoStopAddresses, address)) {
                ScheduleService.startWait(context)
            }
        }
    }

    private fun getBluetoothDevice(bundle: Bundle?): BluetoothDevice? {
        val device = bundle!!.getParcelable<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        if (DebugFlags.isEnabled()) {
            DebugLog.info(logTag + ".getBluetoothDevice() - " + device!!.name + ": " + device.address)
        }
        return device
    }

    /**
     * Rebuilt on every access from the stored preference string through
     * CheckBoxListPreference.getValueArray.
     */
    private val autoStartAddresses: Array<String>
        get() {
            val addresses = Preferences.getString(Preferences.PRF_AUTO_START, "")
            return CheckBoxListPreference.getValueArray(addresses)
        }

    private val autoStopAddresses: Array<String>
        get() {
            val addresses = Preferences.getString(Preferences.PRF_AUTO_STOP, "")
            return CheckBoxListPreference.getValueArray(addresses)
        }

    /**
     * Matching is exact, case-sensitive string equality, so "AA:BB" and "aa:bb" do not match. It
     * returns false when the array is empty.
     */
    private fun containsAddress(addresses: Array<String>, address: String): Boolean {
        for (item in addresses) {
            if (address == item) {
                return true
            }
        }
        return false
    }
}
