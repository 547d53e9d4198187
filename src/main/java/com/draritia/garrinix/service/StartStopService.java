/*
 * Decides whether a Bluetooth, car dock or power event should start recording or affect a running
 * one. Two stored preference lists drive it. The car-dock list names what may start recording when
 * idle. The charging list names what counts as a charger while recording, and its connect and
 * disconnect events go to ScheduleService. Entries are Bluetooth MAC addresses or the tokens
 * CAR_DOCK and ALL_CHARGING. Each start is logged to Analytics with its trigger name and requested
 * through PermissionDialogs.requestStart.
 */
package com.draritia.garrinix.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

import com.draritia.android.util.BundleBuilder;
import com.draritia.garrinix.Analytics;
import com.draritia.garrinix.AppConfig;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.PermissionDialogs;
import com.draritia.garrinix.Prefs;
import com.draritia.garrinix.RecordingStatus;
import com.draritia.preference.widget.CheckBoxListPreference;

import org.androidannotations.api.support.app.AbstractIntentService;

@SuppressLint("Registered")
public class StartStopService extends AbstractIntentService {
    static final String TAG = StartStopService.class.getSimpleName();

    public StartStopService() {
        super(TAG);
    }

    /**
     * Expects the original Bluetooth broadcast; if its extras hold no device, the call ends. Only
     * the first matching entry counts.
     */
    void bluetoothConnected(Intent intent) {
        BluetoothDevice device = getBluetoothDevice(intent.getExtras());
        if(device == null){
            return;
        }
        String mac = device.getAddress();
        // While recording, a charging device that reconnects cancels the stop its disconnect
        // scheduled; otherwise a car dock device starts recording.
        String[] values = RecordingStatus.isRecording() ? getChargingValues() : getCarDockValues();
        for (String value : values) {
            if (mac.equals(value)) {
                if (RecordingStatus.isRecording()) {
                    ScheduleService.onConnected(this);
                } else {
                    Analytics.logEvent("auto_start", new BundleBuilder().putString("item_name", "Bluetooth").toBundle());
                    PermissionDialogs.requestStart();
                }
                break;
            }
        }
    }

    void bluetoothDisconnected(Intent intent) {

        // Disconnects are ignored unless recording, and only devices in the charging list reach
        // ScheduleService.onDisconnected.
        if (RecordingStatus.isRecording()) {
            BluetoothDevice device = getBluetoothDevice(intent.getExtras());
            if (device == null) {
                return;
            }

            String mac = device.getAddress();
            String[] values = getChargingValues();
            for (String value : values) {
                if (mac.equals(value)) {
                    if (RecordingStatus.isRecording()) {
                        ScheduleService.onDisconnected(this);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns null when the extras hold no device. The name and address are logged only in debug
     * mode.
     */
    BluetoothDevice getBluetoothDevice(Bundle extras) {

        BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
        if (device != null && AppConfig.getInstance().isDebug()) {
            Logger.i(TAG + ".getBluetoothDevice() - " + device.getName() + ": " + device.getAddress());
        }
        return device;
    }

    /**
     * Reads the car-dock list, defaulting to the string CAR_DOCK when nothing is stored. Unlike
     * getChargingValues, it is static and needs no instance.
     */
    static String[] getCarDockValues(){
        return CheckBoxListPreference.getValueArray(Prefs.getString(Prefs.carDockSection, "CAR_DOCK"));
    }

    /**
     * Reads the charging list, defaulting to the string ALL_CHARGING when nothing is stored.
     */
    String[] getChargingValues(){
        return CheckBoxListPreference.getValueArray(Prefs.getString(Prefs.chargingSection, "ALL_CHARGING"));
    }

    /**
     * Uses an exact, case-sensitive match. The value must be non-null; null entries in the array
     * simply never match.
     */
    boolean containsValue(String[] array, String value){
        for(String v: array){
            if(value.equals(v)){
                return true;
            }
        }
        return false;
    }

    /**
     * A missing dock state gives -1, which, like desk and other states, matches no case and is
     * ignored. Docking acts only if the relevant list contains CAR_DOCK.
     */
    void carDockEvent(Intent intent) {
        int status = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
        switch (status) {
            case Intent.EXTRA_DOCK_STATE_CAR:
                if(RecordingStatus.isRecording()) {
                    if(containsValue(getChargingValues(), "CAR_DOCK")) {
                        ScheduleService.onConnected(this);
                    }
                }else{
                    if(containsValue(getCarDockValues(), "CAR_DOCK")) {
                        Analytics.logEvent("auto_start", new BundleBuilder().putString("item_name", "Car dock").toBundle());
                        PermissionDialogs.requestStart();
                    }
                }
                break;
            case Intent.EXTRA_DOCK_STATE_UNDOCKED:
                if (RecordingStatus.isRecording()) {
                    if(containsValue(getChargingValues(), "CAR_DOCK")) {
                        ScheduleService.onDisconnected(this);
                    }
                }
                break;
        }
    }

    /**
     * Battery status is read even while recording, but it is used only for the plugged value of
     * the start analytics event, which is -1 when unavailable.
     */
    void powerConnected(Intent intent) {
        Intent batteryStatus = getBatteryIntent();

        if(RecordingStatus.isRecording()) {
            if(containsValue(getChargingValues(), "ALL_CHARGING")) {
                ScheduleService.onConnected(this);
            }
        }else {
            if(containsValue(getCarDockValues(), "ALL_CHARGING")) {
                int plugged = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1): -1;
                Analytics.logEvent("auto_start", new BundleBuilder().putString("item_name", "Charging")
                        .putInt("plugged", plugged).toBundle());
                PermissionDialogs.requestStart();
            }
        }
    }

    /**
     * Registering a null receiver for the sticky battery action returns the last battery intent
     * without keeping a registration. Any exception, including one from the debug log of a null
     * result, is logged and null is returned.
     */
    Intent getBatteryIntent(){
        Intent batteryStatus = null;
        try {
            batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (AppConfig.getInstance().isDebug()) {
                Logger.d(TAG, "Extras() " + batteryStatus.getExtras());
            }
        } catch (Throwable ex) {
            Logger.e(ex);
        }
        return batteryStatus;
    }

    /**
     * Acts only while recording and only when the charging list contains ALL_CHARGING; unplugging
     * while idle does nothing.
     */
    void powerDisconnected(Intent intent) {
        if (RecordingStatus.isRecording()) {
            if(containsValue(getChargingValues(), "ALL_CHARGING")) {
                ScheduleService.onDisconnected(this);
            }
        }
    }
}
