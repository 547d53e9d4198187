/*
 * Creates Android notification channels lazily, once per NotificationChannelType, and returns
 * NotificationCompat builders bound to them. ensureChannel caches the NotificationManager and
 * records each created channel in a map, so later calls return the id without going back to the
 * system. createBuilder always goes through ensureChannel first.
 */
package com.draritia.garrinix

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

import java.util.HashMap

object ChannelNotifier {

    private var notificationManager: NotificationManager? = null
    private val createdChannels = HashMap<NotificationChannelType, Boolean>()

    fun ensureChannel(context: Context, channel: NotificationChannelType): String {
        if (createdChannels.containsKey(channel))
            return channel.id

        val importance = channel.importance
        notificationManager =
            notificationManager ?: context.getSystemService(NotificationManager::class.java)
        notificationManager?.run {
            val ntfChannel =
                NotificationChannel(channel.id, channel.id, importance)
            // Channels below default importance are also created without vibration.
            if (importance < NotificationManager.IMPORTANCE_DEFAULT)
                ntfChannel.enableVibration(false)
            this.createNotificationChannel(ntfChannel)
            // The channel is marked only after creation, so if no NotificationManager was
            // obtained, the next call tries again.
            createdChannels[channel] = true
        }

        return channel.id
    }

    fun createBuilder(context: Context, channel: NotificationChannelType) =
        NotificationCompat.Builder(context, ensureChannel(context, channel))
}
