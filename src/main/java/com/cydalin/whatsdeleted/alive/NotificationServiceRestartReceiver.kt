/*
 * Restarts KeepAliveService when a boot-completed broadcast or the custom restart broadcast
 * arrives. onReceive filters the action, and restartNotificationService uses a stored preference
 * and the platform level to decide whether and how to start the service.
 */
package com.cydalin.whatsdeleted.alive

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.utils.klog.KLog

class NotificationServiceRestartReceiver : BroadcastReceiver() {

    private fun restartNotificationService(context: Context) {
        val preferences: SharedPreferences =
            context.getSharedPreferences("whats_deleted", Activity.MODE_PRIVATE)
        // A missing key reads as false, so nothing is started until "show_first_guide" has been
        // stored as true.
        val showFirstGuide = preferences.getBoolean("show_first_guide", false)
        if (!showFirstGuide) {
            return
        }
        val intent = Intent(context, KeepAliveService::class.java)
        try {
            // From Android 12 onward, apps in the background may not start foreground services, so
            // the start is skipped whenever isBackground() reports true.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && BaseApplication.getInstance()
                    .isBackground()
            ) {
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O onward only a foreground start is attempted, and only when
                // FOREGROUND_SERVICE is granted; otherwise nothing is started.
                if (ContextCompat.checkSelfPermission(
                        context,
                        android.Manifest.permission.FOREGROUND_SERVICE
                    ) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    context.startForegroundService(intent)
                }
            } else {
                context.startService(intent)
            }
        } catch (e: IllegalStateException) {
            // The platform reports refused service starts with IllegalStateException; such a
            // failure is only logged, and the receiver returns normally.
            KLog.e("NotifServiceRestart", "Unable to restart notification service")
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action: String? = intent?.action
        KLog.d("onReceive action=$action")
        if (Intent.ACTION_BOOT_COMPLETED == action ||
            "Mutsapper-RestartService-Broadcast" == action
        ) {
            // A null context skips the restart entirely.
            context?.let { restartNotificationService(it) }
        }
    }
}
