/*
 * Reads device conditions on demand from Android system services: network connectivity, charging
 * state, free space under the app's external files directory, external storage mount state and
 * allowed location providers. Each call queries afresh; the object keeps no state beyond a log
 * tag.
 */
package com.draritia.garrinix

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.util.Log

object EnvironmentChecker {

    @SuppressLint("MissingPermission")
    fun isNetworkConnected(context: Context): Boolean {
        // Any Throwable, such as a missing service or denied permission, becomes false.
        return try {
            val mgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = mgr.activeNetworkInfo
            networkInfo != null && networkInfo.isConnectedOrConnecting
        } catch (th: Throwable) {
            false
        }
    }

    // Flag for battery status
    fun isCharging(context: Context): Boolean {

        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // A null receiver just returns the last sticky battery broadcast without subscribing; the
        // !! below throws if none came.
        val batteryStatus = context.registerReceiver(null, ifilter)

        // Counts as charging while charging or when already full
        val status = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL

    }

    fun getAvailableStorageBytes(context: Context): Long {
        val stats = StatFs(context.getExternalFilesDir(null)!!.absolutePath)
        // Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
        // 4,096,000.
        return stats.availableBlocksLong * stats.blockSizeLong
    }

    fun isExternalStorageMounted() = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

    fun getGpsEnabled(context: Context): Boolean? {
        val providers = Settings.Secure.getString(context.contentResolver,
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED) ?: return null

        // A list naming both gps and network yields true; network alone yields false; neither
        // yields null.
        return when {
            providers.indexOf("gps", 0) >= 0 -> {
                Log.i(TAG, "GPS status: on")
                true
            }
            providers.indexOf("network", 0) >= 0 -> {
                Log.i(TAG, "GPS status: off")
                false
            }
            else -> {
                null
            }
        }
    }

    private const val TAG = "CheckEnvironments"
}
