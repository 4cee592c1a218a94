package com.cydalin.whatsdeleted.alive

import android.app.Notification
import android.os.FileObserver
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import cn.cydalin.whatsstatus.utils.WhatsStatusFileObserver
import com.cydalin.whatsdeleted.NotifyCache
import com.cydalin.whatsdeleted.bean.NotifyDatabase
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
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

    // (folders made later are watched from the observers' thread)
    private val mediaObservers = CopyOnWriteArrayList<FileObserver>()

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

    /**
     * Watches the media folders of WhatsApp and WhatsApp Business (both layouts), as the status saver watches statuses,
     * the week folders of voice notes, and the folders WhatsApp makes later; each copy is kept as <folder>/<app>/<name>.
     */
    private fun watchMedia() {
        mediaObservers.forEach { it.stopWatching() }
        mediaObservers.clear()
        for (type in 0..1) {
            val app = FileUtils.getStatusesAppName(type)
            for (root in listOf(FileUtils.getWutsNewDir(type), FileUtils.getWutsOldDir(type))) {
                watchFolders(File("${root}Media"), false) { dir, made ->
                    MEDIA_FOLDERS.find { dir.name == "$app $it" }?.let { folder ->
                        if (folder == "Voice Notes") {
                            watchFolders(dir, made) { week, new -> watchFiles(week, "$folder/$app", new) }
                        } else {
                            watchFiles(dir, "$folder/$app", made)
                        }
                    }
                }
            }
        }
    }

    /** Hands [found] each folder in [dir]: those there now (made later if [made]), and those made from now on. */
    private fun watchFolders(dir: File, made: Boolean, found: (File, Boolean) -> Unit) {
        if (!dir.isDirectory) {
            return
        }
        mediaObservers.add(object : FileObserver(dir.path, CREATE) {
            override fun onEvent(event: Int, path: String?) {
                File(dir, path ?: return).takeIf { it.isDirectory }?.let { found(it, true) }
            }
        }.apply { startWatching() })
        dir.listFiles(File::isDirectory)?.forEach { found(it, made) }
    }

    /** Keeps the files received in [dir] as <kind>/<name>; in a folder [made] after the listener connected, those already in it too. */
    private fun watchFiles(dir: File, kind: String, made: Boolean) {
        val observer = WhatsStatusFileObserver("${dir.path}/") { path, name -> keepMedia(path, "$kind/$name") }
        mediaObservers.add(observer.apply { startWatching() })
        if (made) {
            dir.list()?.forEach { observer.onEvent(FileObserver.CREATE, it) }
        }
    }

    /** Copies a received media file into the app's folder, as <received folder>/<app>/<name>, and keeps it in media_file. */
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
        private val MEDIA_FOLDERS = listOf("Images", "Video", "Audio", "Documents", "Animated Gifs", "Stickers", "Voice Notes")
    }
}
