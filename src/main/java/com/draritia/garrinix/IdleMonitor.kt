/*
 * Watches RecordingStoppedEvent posts on the default EventBus to notice a change from moving to
 * standing still. register must be called before any event arrives, and reset clears the driving
 * flag and unregisters. The first event with positive speed sets drivingDetected. A later
 * zero-speed event only logs idle when App.isDebug() is true.
 */
package com.draritia.garrinix

import de.greenrobot.event.EventBus

class IdleMonitor {
    private var drivingDetected = false
    private var alreadyTriedToStop = false

    fun reset() {
        drivingDetected = false
        EventBus.getDefault().unregister(this)
    }

    fun register() {
        EventBus.getDefault().register(this)
    }

    fun onEvent(event: RecordingStoppedEvent) {
        if (App.isDebug()) Logger2.debug(
            TAG, "IdleMonitor"
                    + " - speedSum: " + event.speed
                    + ", drivingDetected: " + drivingDetected
                    + ", alreadyTriedToStop: " + alreadyTriedToStop
        )

        // When alreadyTriedToStop is set, every later event is ignored.
        if (alreadyTriedToStop) {
            return
        }

        if (!drivingDetected && event.speed > 0) {
            if (App.isDebug()) {
                Logger2.info(TAG, "IdleMonitor - driving detected.")
            }
            drivingDetected = true
        } else if (drivingDetected && event.speed == 0) {
            if (App.isDebug()) {
                Logger2.info(TAG, "IdleMonitor - idle detected.")
            }
        }
    }

    companion object {
        private const val TAG: String = "IdleMonitor"
    }
}
