package com.cydalin.whatsdeleted.alive

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import cn.cydalin.whatsstatus.utils.WhatsStatusFileObserver
import com.cydalin.whatsdeleted.NotifyCache
import com.cydalin.whatsdeleted.bean.NotifyDatabase
import java.io.File
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * Reads the notifications of WhatsApp and WhatsApp Business and hands title and text to the
 * NotifyCache, which records the messages and marks the deleted ones. The user grants the access
 * in the system's notification access settings. It also keeps a copy of each media file WhatsApp
 * receives, so that the file of a deleted media message can be listed.
 */
class WhatsNotificationListenerService : NotificationListenerService() {

    private var notifyCache: NotifyCache? = null

    private val mediaObservers = ArrayList<WhatsStatusFileObserver>()

    override fun onListenerConnected() {
        super.onListenerConnected()
        KLog.d("WhatsNotificationListener", "connected")
        if (notifyCache == null) {
            notifyCache = NotifyCache(applicationContext)
        }
        watchMedia()
    }

    override fun onDestroy() {
        mediaObservers.forEach { it.stopWatching() }
        super.onDestroy()
    }

    /** Watches the media folders of WhatsApp and WhatsApp Business (both layouts), as the status saver watches statuses. */
    private fun watchMedia() {
        mediaObservers.forEach { it.stopWatching() }
        mediaObservers.clear()
        for (type in 0..1) {
            for (root in listOf(FileUtils.getWutsNewDir(type), FileUtils.getWutsOldDir(type))) {
                for (folder in MEDIA_FOLDERS) {
                    val dir = "${root}Media/${FileUtils.getStatusesAppName(type)} $folder/"
                    if (File(dir).isDirectory) {
                        mediaObservers.add(WhatsStatusFileObserver(dir) { path, name -> keepMedia(path, "$folder/$name") }.apply { startWatching() })
                    }
                }
            }
        }
    }

    /** Copies a received media file into the app's folder, as <received folder>/<name>, and keeps it in media_file. */
    private fun keepMedia(path: String, name: String) {
        GlobalExecutorService.execute {
            // Waits, as the status copy does, for WhatsApp to finish writing the file.
            Thread.sleep(2_000L)
            val copy = File(filesDir, "whats_deleted/$name")
            if (FileUtils.copyFile(path, copy.path)) {
                NotifyDatabase.getInstance(applicationContext).fileDao.insertMedia(copy.path, File(path).lastModified())
            }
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
        private val MEDIA_FOLDERS = listOf("Images", "Video", "Audio", "Documents", "Animated Gifs", "Stickers")
    }
}
