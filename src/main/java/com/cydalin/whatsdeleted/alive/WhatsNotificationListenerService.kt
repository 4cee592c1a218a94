package com.cydalin.whatsdeleted.alive

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.cydalin.whatsdeleted.NotifyCache
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * Reads the notifications of WhatsApp and WhatsApp Business and hands title and text to the
 * NotifyCache, which records the messages and marks the deleted ones. The user grants the access
 * in the system's notification access settings.
 */
class WhatsNotificationListenerService : NotificationListenerService() {

    private var notifyCache: NotifyCache? = null

    override fun onListenerConnected() {
        super.onListenerConnected()
        KLog.d("WhatsNotificationListener", "connected")
        if (notifyCache == null) {
            notifyCache = NotifyCache(applicationContext)
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null || sbn.packageName !in WHATSAPP_PACKAGES) {
            return
        }
        val extras = sbn.notification?.extras ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: return
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: return
        val cache = notifyCache ?: NotifyCache(applicationContext).also { notifyCache = it }
        try {
            cache.onNotifyObserve(sbn, title, text)
        } catch (e: Exception) {
            KLog.e("WhatsNotificationListener", "onNotifyObserve failed: $e")
        }
    }

    companion object {
        private val WHATSAPP_PACKAGES = setOf("com.whatsapp", "com.whatsapp.w4b")
    }
}
