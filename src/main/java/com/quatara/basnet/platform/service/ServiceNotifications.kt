package com.quatara.basnet.platform.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.quatara.basnet.R

/**
 * Puts [service] in the foreground with an ongoing notification on its own channel, named and
 * described by the given string resources.
 */
internal fun Service.startInForeground(id: Int, channelId: String, nameRes: Int, descRes: Int, text: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(channelId, getString(nameRes), NotificationManager.IMPORTANCE_LOW)
        channel.description = getString(descRes)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }
    val notification: Notification = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.drawable.ic_launcher_foreground)
        .setContentTitle(getString(nameRes))
        .setContentText(text)
        .setOngoing(true)
        .build()
    ServiceCompat.startForeground(this, id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
}
