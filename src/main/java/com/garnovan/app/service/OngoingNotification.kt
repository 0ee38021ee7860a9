/*
 * Builds the notification a foreground service hands to startForeground: a low-importance channel
 * named by the title string is registered first, then a silent, ongoing notification is built on
 * that channel.
 */
package com.garnovan.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import androidx.core.app.NotificationCompat
import com.garnovan.app.R

/** Creates the channel, named by title, and the silent ongoing notification of a foreground service. */
internal fun Service.ongoingNotification(channel: String, title: Int, text: Int): Notification {
    (getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
        NotificationChannel(channel, getString(title), NotificationManager.IMPORTANCE_LOW)
    )
    // Creating a channel whose id already exists only updates it, so every start of the service
    // may call this.
    return NotificationCompat.Builder(this, channel)
        .setSmallIcon(R.drawable.ic_conversation_service)
        .setContentTitle(getString(title))
        .setContentText(getString(text))
        .setOngoing(true)
        .setSilent(true)
        .build()
}
