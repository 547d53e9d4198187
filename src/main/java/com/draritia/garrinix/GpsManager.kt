/*
 * Shares one fused-location subscription among keyed listeners. addListener stores a listener and,
 * if no updates are running, starts one-second updates delivered on the main looper. Each result
 * is pushed to every listener and then kept as lastLocation. removeListener stops the updates once
 * the map is empty, so a later addListener starts them again.
 */
package com.draritia.garrinix

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.util.WeakHashMap

class GpsManager(var context: Context) {
    private var updatesRequested = false
    /**
     * Weak keys: an entry disappears once its key is no longer referenced elsewhere, without
     * removeListener being called.
     */
    private var listeners: WeakHashMap<Any, GpsListener> = WeakHashMap()
    var lastLocation: Location? = null
        private set

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)

            Logger2.debug("PeriodicLocationReceiver", "onLocationResult: ${locationResult.lastLocation}")

            locationResult.lastLocation?.let {
                for (listener in listeners.values) {
                    listener.onLocationChanged(it)
                }
                // Stored after the loop, so listeners still read the previous fix from
                // lastLocation while they are being notified.
                lastLocation = it
            }
        }
    }

    fun getListeners(): WeakHashMap<Any, GpsListener> = listeners


    fun removeListener(key: Any) {
        listeners.remove(key)
        // Updates stop only when no listeners remain; the next addListener then requests them
        // anew.
        if (listeners.isEmpty()) {
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(locationCallback)
            updatesRequested = false
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestUpdates() {
        // Without a fix yet, restart the pending request
        if (lastLocation == null && updatesRequested) {
            // Until a first fix arrives, every addListener call cancels and re-issues the request.
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(locationCallback)
            updatesRequested = false
        }

        if (!updatesRequested) {
            // Asks for updates at a 1000 ms interval.
            val locationRequest = LocationRequest.Builder(1000L)
                .build()

            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )

            updatesRequested = true
        }
    }


    @Synchronized
    fun addListener(key: Any, locationListener: GpsListener) {
        // A repeated key replaces its earlier listener rather than adding a second one.
        listeners[key] = locationListener

        requestUpdates()
    }


    fun interface GpsListener {
        fun onLocationChanged(location: Location)
    }
}
