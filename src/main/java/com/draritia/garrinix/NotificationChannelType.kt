package com.draritia.garrinix

import android.app.NotificationManager

/**
 * The app's notification channels: id (also shown as the channel name) and importance.
 */
enum class NotificationChannelType(val id: String, val importance: Int) {
    RECORD("record", NotificationManager.IMPORTANCE_LOW),
    UPLOAD("upload", NotificationManager.IMPORTANCE_LOW),
    DEFAULT("default", NotificationManager.IMPORTANCE_DEFAULT)
}
