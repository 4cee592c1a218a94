/*
 * When started, this service puts itself in the foreground under a minimum-priority ongoing
 * notification. On Android N and later it then asks the system to rebind the notification
 * listener. It returns START_STICKY, so the system restarts it after killing it, and each restart
 * repeats the rebind request.
 */
package com.cydalin.whatsdeleted.alive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.service.notification.NotificationListenerService
import androidx.core.app.NotificationCompat
import com.cydalin.whatsdeleted.R
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * A foreground service that keeps the app alive for the notification listener, and asks the
 * system to bind the listener again after the app was stopped.
 */
class KeepAliveService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground runs first, before the rebind request, so the service is already in the
        // foreground whatever happens next.
        startForeground(NOTIFICATION_ID, buildNotification())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // Any exception from the rebind request is only logged, and the service still
                // returns START_STICKY.
                NotificationListenerService.requestRebind(
                    ComponentName(this, WhatsNotificationListenerService::class.java)
                )
            } catch (e: Exception) {
                KLog.e("KeepAliveService", "requestRebind failed: $e")
            }
        }
        return START_STICKY
    }

    private fun buildNotification(): Notification {
        // Notification channels exist only from Android O on. The channel is created once, at
        // minimum importance, and reused after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID, getString(R.string.keep_alive_channel), NotificationManager.IMPORTANCE_MIN
                    )
                )
            }
        }
        // Ongoing keeps the user from swiping the notification away; PRIORITY_MIN is what keeps it
        // low on versions before O, which have no channels.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_deleted_notify)
            .setContentTitle(getString(R.string.keep_alive_title))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "whats_deleted_keep_alive"
        /**
         * startForeground needs a non-zero notification id.
         */
        private const val NOTIFICATION_ID = 0x7d01
    }
}
