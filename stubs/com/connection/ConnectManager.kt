/*
 * Stand-in for ConnectManager of the native iPhone link (USB pairing with the iPhone, its device
 * info, the iTunes-style backup of an app's data and the restore to the iPhone), which can't be
 * had here. It works on the simulated iPhone of ConnectJNI.device(): it reports that device as
 * connected, drives the callbacks the app waits for from what it is handed, and writes and reads
 * real iOS backup folders: <dir>/<udid>/Manifest.db (table Files) and each app file under
 * <xx>/<sha1 of "domain-relativePath">.
 * Listeners are kept per tag (setmOnConnect/setmCallBack); into(tag) makes a tag the owner of
 * the backups and transfers that follow. Connect events are posted to the main thread; backup
 * and transfer events come on the calling thread while the (blocking) call runs.
 */
package com.connection

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.usb.Usbmuxd
import com.velrerio.ChatConverter
import mt.cydalin.baselibrary.BaseApplication
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ConnectManager(context: Context) {

    private val appContext: Context = context.applicationContext ?: context
    private val mainHandler = Handler(Looper.getMainLooper())
    private val onConnects = ConcurrentHashMap<String, ConnectJNI.IOnConnect>()
    private val callBacks = ConcurrentHashMap<String, ConnectJNI.onTransferCallBack>()
    private val canceled: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Volatile
    private var currentTag: String? = null

    @Volatile
    private var connectedNode: ConnectJNI.NodeId? = null

    @Volatile
    private var change2Native = false

    init {
        val device = ConnectJNI.device()
        if (device.dataDir == null) {
            device.dataDir = File(appContext.filesDir, "iphone")
        }
    }

    /** A device is connected and still on the cable. */
    val isConnect: Boolean
        get() = connectedNode != null && ConnectJNI.device().plugged

    /** The pairing record (the iPhone trusts this phone) exists. */
    val isMainKeyExists: Boolean
        get() = ConnectJNI.device().trusted

    val isDeviceLocked: Boolean
        get() = ConnectJNI.device().locked

    /** Makes tag the owner of the backups and transfers that follow. */
    fun into(tag: String) {
        currentTag = tag
        canceled.remove(key("backup", tag))
        canceled.remove(key("transfer", tag))
    }

    fun reSetTag() {
        currentTag = null
    }

    fun setmOnConnect(tag: String, listener: ConnectJNI.IOnConnect?) {
        if (listener == null) onConnects.remove(tag) else onConnects[tag] = listener
    }

    fun setmCallBack(tag: String, callBack: ConnectJNI.onTransferCallBack?) {
        if (callBack == null) callBacks.remove(tag) else callBacks[tag] = callBack
    }

    fun setChange2Native(change: Boolean) {
        change2Native = change
    }

    @Volatile
    private var usbReady = false

    /** Starts the USB layer (once); devices are opened later by getUUid. */
    fun initUsb() {
        usbReady = true
    }

    fun cancelConnect(tag: String) {
        canceled.add(key("connect", tag))
    }

    fun cancelTransfer(tag: String) {
        canceled.add(key("transfer", tag))
    }

    fun cancelBackup(tag: String) {
        canceled.add(key("backup", tag))
    }

    /**
     * Opens the USB device and reads the iPhone's UDID. Null when the device is not an Apple
     * device, the app has no permission for it, or no iPhone is on the cable.
     */
    fun getUUid(usbManager: UsbManager?, usbDevice: UsbDevice): String? {
        val device = ConnectJNI.device()
        if (usbDevice.vendorId != APPLE_VENDOR_ID || !device.plugged) return null
        if (usbManager != null && !usbManager.hasPermission(usbDevice)) return null
        Usbmuxd.addDevice(device.udid)
        return device.udid
    }

    /**
     * Pairs with the device opened under uuid, on a worker thread. The listener of tag gets
     * onStepChange, onUserInteraction(NeedAuth / NeedPwd) while the iPhone waits for "Trust" or
     * its passcode (up to CONNECT_TIMEOUT_MS), then one onConnectResult.
     */
    fun startConnect(tag: String, uuid: String, vid: Int, pid: Int) {
        canceled.remove(key("connect", tag))
        Thread({
            val device = ConnectJNI.device()
            postStep(tag, 1)
            if (vid != APPLE_VENDOR_ID || !device.plugged || uuid != device.udid || !Usbmuxd.hasDevice(uuid)) {
                postResult(tag, ConnectJNI.State.Fail, ConnectJNI.ERR_CONNECT_FAIL, "device $uuid not found")
                return@Thread
            }
            val deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS
            var asked: ConnectJNI.ConnectUserInteraction? = null
            while (!device.trusted || device.locked) {
                val need = if (!device.trusted) ConnectJNI.ConnectUserInteraction.NeedAuth
                else ConnectJNI.ConnectUserInteraction.NeedPwd
                if (need != asked) {
                    asked = need
                    mainHandler.post { onConnects[tag]?.onUserInteraction(need) }
                }
                if (isCanceled("connect", tag)) {
                    postResult(tag, ConnectJNI.State.Cancel, ConnectJNI.ERR_CANCELED, "canceled")
                    return@Thread
                }
                if (!device.plugged) {
                    postResult(tag, ConnectJNI.State.DeviceRemove, ConnectJNI.ERR_DEVICE_REMOVED, "device removed")
                    return@Thread
                }
                if (System.currentTimeMillis() > deadline) {
                    postResult(tag, ConnectJNI.State.Timeout, ConnectJNI.ERR_CONNECT_FAIL, "timeout")
                    return@Thread
                }
                Thread.sleep(200)
            }
            if (isCanceled("connect", tag)) {
                postResult(tag, ConnectJNI.State.Cancel, ConnectJNI.ERR_CANCELED, "canceled")
                return@Thread
            }
            postStep(tag, 2)
            val node = ConnectJNI.NodeId(uuid, nextNodeId.incrementAndGet())
            connectedNode = node
            val result = ConnectJNI.ConnectResult(
                ConnectJNI.State.Success, ConnectJNI.ErrorInfo(ConnectJNI.OK, "Success"), ConnectJNI.Node(node)
            )
            mainHandler.post { onConnects[tag]?.onConnectResult(result) }
        }, "ConnectManager-connect").start()
    }

    fun getBaseInfo(uuid: String, id: Int): ConnectJNI.BaseInfo? {
        val device = ConnectJNI.device()
        return if (device.plugged && uuid == device.udid) device.baseInfo() else null
    }

    /** Local backups of the iPhone are encrypted with a password. */
    fun isNeedPwd(uuid: String, id: Int): Boolean {
        val device = ConnectJNI.device()
        return device.plugged && uuid == device.udid && device.backupPassword != null
    }

    /** Turns backup encryption off with its password; true when it is off afterwards. */
    fun disablePwd(uuid: String, id: Int, pwd: String): Boolean {
        val device = ConnectJNI.device()
        if (!device.plugged || uuid != device.udid) return false
        val current = device.backupPassword ?: return true
        if (current != pwd) return false
        device.backupPassword = null
        return true
    }

    /**
     * "Reset all settings" on the iPhone, which removes the backup password; the iPhone restarts,
     * so the connection ends. Refused (BackupResult_cb -1004) while Find My iPhone is on.
     */
    fun cleaniTunesBackupPassowrd(uuid: String, id: Int, logDir: String) {
        val device = ConnectJNI.device()
        val log = Log(logDir)
        val callBack = currentTag?.let { callBacks[it] }
        if (!device.plugged || uuid != device.udid) {
            log.write("clean password: device $uuid not connected")
            callBack?.BackupResult_cb(ConnectJNI.ERR_DEVICE_REMOVED, "BACKUP_E_DEVICE_REMOVED")
            return
        }
        if (device.findMyPhone) {
            log.write("clean password: Find My iPhone is on")
            callBack?.BackupResult_cb(ConnectJNI.ERR_FIND_MY_IPHONE, "Find My iPhone is on")
            return
        }
        device.backupPassword = null
        connectedNode = null
        log.write("clean password: settings reset, iPhone restarts")
    }

    /**
     * Backs the app's data on the iPhone (kindId = ConnectJNI.SocialAppKind.id) up into
     * <tmpDir>/<uuid>/ as an iOS backup. Reports Backupprogress_cb 0..100 and one BackupResult_cb.
     */
    fun socialAppIOSBackupToAndroid(uuid: String, id: Int, tmpDir: String, logDir: String, kindId: Int): Boolean {
        val tag = currentTag
        return backup(tag, uuid, kindId, tmpDir, Log(logDir), callBackOf(tag))
    }

    /**
     * The steps of a move from Android to the iPhone: 1 backs the iPhone's app data up into
     * <tmpPath>/<uuid>/, 2 checks it, 3 converts the Android chats into it, 4 restores it to the iPhone.
     */
    fun socialAppAndroidToIOS2(
        uuid: String, id: Int, rootPath: String, tmpPath: String, socialId: Int,
        logDir: String, isTry: Boolean, store: Long, step: Int
    ): Boolean {
        val tag = currentTag
        val callBack = callBackOf(tag)
        val log = Log(logDir)
        log.write("toIOS step=$step uuid=$uuid root=$rootPath tmp=$tmpPath app=$socialId try=$isTry store=$store native=$change2Native")
        val device = ConnectJNI.device()
        if (store > device.dataAvailable) {
            callBack?.BackupResult_cb(ERR_NO_SPACE_IPHONE, "InsufficientFreeDevice")
            callBack?.transferStep(step, ERR_NO_SPACE_IPHONE)
            return false
        }
        val ok = when (step) {
            1 -> backup(tag, uuid, socialId, tmpPath, log, callBack)
            2, 3 -> {
                val (from, to) = if (step == 2) 60.0 to 70.0 else 70.0 to 85.0
                var exists = File(File(tmpPath, uuid), "Manifest.db").isFile
                if (!exists) log.write("step $step: no backup in $tmpPath")
                callBack?.progress_cb(from)
                // Step 3 makes the restore packet: the Android data in <tmpPath>/Databases, its
                // media in rootPath, converted into the backup by the chat converter.
                if (exists && step == 3) exists = ChatConverter.and2Ios(
                    rootPath, File(tmpPath, uuid).path, tmpPath, isTry, socialId == ConnectJNI.SocialAppKind.WABusiness_Social.id, false
                ) == 0
                if (exists) callBack?.progress_cb(to)
                exists && checkDevice(uuid, socialId, callBack)
            }
            4 -> restore(tag, uuid, socialId, File(tmpPath, uuid), log, callBack)
            else -> false
        }
        callBack?.transferStep(step, if (ok) 0 else ConnectJNI.ERR_UNKNOWN)
        return ok
    }

    /**
     * Works on the app's data on the iPhone: isUninstall removes it, isRestore restores the
     * backup in <tmpPath>/<udid>/ to it (isGoImg: media included; all files are restored).
     */
    fun transAppToIos(
        uuid: String?, tmpPath: String, callBack: ConnectJNI.onTransferCallBack?,
        isRestore: Boolean, isGoImg: Boolean, isUninstall: Boolean
    ): Boolean {
        val device = ConnectJNI.device()
        val udid = uuid ?: device.udid
        val kind = ConnectJNIUtil.getSocialId()
        if (!checkDevice(udid, kind, callBack)) return false
        var ok = true
        if (isUninstall) {
            val appDir = File(device.dataDir, ConnectJNI.SocialAppKind.ofId(kind)!!.domain())
            ok = !appDir.exists() || appDir.deleteRecursively()
            callBack?.progress_cb(if (isRestore) 50.0 else 100.0)
        }
        if (ok && isRestore) {
            ok = restore(currentTag, udid, kind, File(tmpPath, udid), Log(tmpPath), callBack)
        }
        callBack?.transferStep(4, if (ok) 0 else ConnectJNI.ERR_UNKNOWN)
        return ok
    }

    /**
     * Backs the current app's data up into <WhatsApp data path>iosback_merge/<uuid>/, where the
     * merge with the iPhone's own chats reads it; its end is reported as that merge waits for it.
     */
    fun transData(uuid: String): Boolean {
        val root = BaseApplication.getInstance().getWhatsAppDataPath() + "iosback_merge"
        val tag = currentTag
        return backup(tag, uuid, ConnectJNIUtil.getSocialDBId(), root, Log(root), callBackOf(tag), MERGE_BACKUP_DONE)
    }

    private fun callBackOf(tag: String?) = tag?.let { callBacks[it] }

    private fun checkDevice(uuid: String, kindId: Int, callBack: ConnectJNI.onTransferCallBack?): Boolean {
        val device = ConnectJNI.device()
        val error = when {
            !device.plugged -> ConnectJNI.ERR_DEVICE_REMOVED to "BACKUP_E_DEVICE_REMOVED"
            uuid != device.udid || !device.trusted -> ConnectJNI.ERR_DISCONNECTED to "DisConnection"
            ConnectJNI.SocialAppKind.ofId(kindId) == null || !device.isInstalled(kindId) ->
                ConnectJNI.ERR_APP_NOT_INSTALLED to "AppIsNoInstalled"
            else -> null
        }
        if (error != null) callBack?.BackupResult_cb(error.first, error.second)
        return error == null
    }

    private fun backup(
        tag: String?, uuid: String, kindId: Int, tmpDir: String, log: Log,
        callBack: ConnectJNI.onTransferCallBack?, done: Pair<Int, String> = ConnectJNI.OK to "Success"
    ): Boolean {
        log.write("backup uuid=$uuid app=$kindId to $tmpDir")
        if (!checkDevice(uuid, kindId, callBack)) {
            log.write("backup refused")
            return false
        }
        val device = ConnectJNI.device()
        if (device.backupPassword != null) {
            log.write("backup refused: backup is encrypted")
            callBack?.BackupResult_cb(ConnectJNI.ERR_BACKUP_ENCRYPTED, "BackupIsEncrypted")
            return false
        }
        val kind = ConnectJNI.SocialAppKind.ofId(kindId)!!
        val appDir = File(device.dataDir, kind.domain())
        if (!File(appDir, CHAT_STORAGE).isFile) {
            IphoneAppData.seed(appDir)
        }
        val files = appDir.walkTopDown().filter { it.isFile }.toList()
        val target = File(tmpDir, uuid)
        target.mkdirs()
        callBack?.Backupprogress_cb(0.0)
        val rows = ArrayList<Array<String>>()
        files.forEachIndexed { index, file ->
            if (tag != null && isCanceled("backup", tag)) {
                log.write("backup canceled")
                callBack?.BackupResult_cb(ConnectJNI.ERR_CANCELED, "canceled")
                return false
            }
            if (!device.plugged) {
                log.write("backup: device removed")
                callBack?.BackupResult_cb(ConnectJNI.ERR_DEVICE_REMOVED, "BACKUP_E_DEVICE_REMOVED")
                return false
            }
            val relativePath = file.relativeTo(appDir).invariantSeparatorsPath
            val fileId = sha1(kind.domain() + "-" + relativePath)
            file.copyTo(File(target, fileId.substring(0, 2) + "/" + fileId), overwrite = true)
            rows.add(arrayOf(fileId, kind.domain(), relativePath))
            callBack?.Backupprogress_cb((index + 1) * 99.0 / files.size)
        }
        writeManifest(File(target, "Manifest.db"), rows)
        log.write("backup done: ${files.size} files")
        callBack?.Backupprogress_cb(100.0)
        callBack?.BackupResult_cb(done.first, done.second)
        return true
    }

    private fun restore(
        tag: String?, uuid: String, kindId: Int, backupDir: File, log: Log,
        callBack: ConnectJNI.onTransferCallBack?
    ): Boolean {
        log.write("restore $backupDir to $uuid")
        if (!checkDevice(uuid, kindId, callBack)) return false
        val manifest = File(backupDir, "Manifest.db")
        if (!manifest.isFile) {
            log.write("restore: no Manifest.db")
            callBack?.BackupResult_cb(ERR_NO_MANIFEST, "Manifest not found")
            return false
        }
        val device = ConnectJNI.device()
        val rows = ArrayList<Array<String>>()
        SQLiteDatabase.openDatabase(manifest.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT fileID, domain, relativePath FROM Files WHERE flags = ?", arrayOf("1")).use { c ->
                while (c.moveToNext()) rows.add(arrayOf(c.getString(0), c.getString(1), c.getString(2)))
            }
        }
        callBack?.progress_cb(85.0)
        rows.forEachIndexed { index, (fileId, domain, relativePath) ->
            if (tag != null && isCanceled("transfer", tag)) {
                log.write("restore canceled")
                callBack?.BackupResult_cb(ConnectJNI.ERR_CANCELED, "canceled")
                return false
            }
            val source = File(backupDir, fileId.substring(0, 2) + "/" + fileId)
            if (source.isFile) {
                source.copyTo(File(File(device.dataDir, domain), relativePath), overwrite = true)
            }
            callBack?.progress_cb(85.0 + (index + 1) * 15.0 / rows.size)
        }
        log.write("restore done: ${rows.size} files")
        callBack?.progress_cb(100.0)
        return true
    }

    private fun writeManifest(file: File, rows: List<Array<String>>) {
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)"
            )
            db.execSQL("CREATE TABLE Properties (key TEXT PRIMARY KEY, value BLOB)")
            for ((fileId, domain, relativePath) in rows) {
                val values = ContentValues()
                values.put("fileID", fileId)
                values.put("domain", domain)
                values.put("relativePath", relativePath)
                values.put("flags", 1)
                db.insert("Files", null, values)
            }
        }
    }

    private fun postStep(tag: String, step: Int) {
        mainHandler.post { onConnects[tag]?.onStepChange(step) }
    }

    private fun postResult(tag: String, state: ConnectJNI.State, code: Int, desc: String) {
        val result = ConnectJNI.ConnectResult(state, ConnectJNI.ErrorInfo(code, desc), null)
        mainHandler.post { onConnects[tag]?.onConnectResult(result) }
    }

    private fun isCanceled(kind: String, tag: String) = canceled.contains(key(kind, tag))

    private fun key(kind: String, tag: String) = "$kind:$tag"

    /** Appends lines to <logDir>/connection.log, as the native link writes its logs there. */
    private class Log(logDir: String) {
        private val file = File(logDir, "connection.log")

        fun write(line: String) {
            try {
                file.parentFile?.mkdirs()
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                file.appendText("$time $line\n")
            } catch (e: Exception) {
                // a log that can't be written is skipped
            }
        }
    }

    companion object {
        const val APPLE_VENDOR_ID = 0x05ac
        const val CHAT_STORAGE = "ChatStorage.sqlite"
        const val CONNECT_TIMEOUT_MS = 60_000L
        private const val ERR_NO_SPACE_IPHONE = 106
        private const val ERR_NO_MANIFEST = 205
        private val MERGE_BACKUP_DONE = 1 to "BACKUP_E_FILTER_COMPLETE"
        private val nextNodeId = AtomicInteger(0)

        fun sha1(text: String): String =
            MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
