package com.ws.socialtransfer.activity.step_childs

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.text.TextUtils
import com.connection.ConnectJNI
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.util.DbTableUtils
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.bean.events.DeviceDetachedEvent
import mt.cydalin.baselibrary.bean.events.DevicePermissionEvent
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.WBNameHelper
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * Fragment for one transfer step. It reacts to USB permission and detach events, reconnects
 * through the shared connect manager, and stages database copies in a temporary directory before
 * transfer.
 */
class TransferActivity : BaseFragment(), ConnectJNI.IOnConnect, ConnectJNI.onTransferCallBack,
    IBaseFragment.FragmentListener<TransferActivity.TransferPage> {

    var doDataTransfer = false
    private var isAFinish = false
    var isDeviceDisConnect = false
    var isWaiting = false
    private var mUsbManager: UsbManager? = null
    var progressNum = 1
    var tmpPath = ""
    private var tmpDbPath = ""
    private var hadClearCache = true
    private var stepAndResult = ""

    /**
     * Reasons passed to showErrorPage. Each one picks the recovery that the error page offers.
     */
    enum class TransferFailType {
        NoSpacesAndroid,
        NeedReconnect,
        RestartIphone,
        RestartApp,
        NoSpacesIphone,
        TransferRetry,
        NoInstallWhatsApp,
        NeedPassWord,
        ToAndroidRetry,
        NoSpacesAndroidToAndroid
    }

    enum class TransferPage {
        WhatsappInstaled,
        OpenFindMyPhone,
        UnlockPhone,
        Transfering,
        TransferDone,
        StartTransfer,
        Failed,
        NoTmp,
        DeniedAuth,
        Auth
    }

    companion object {
        /**
         * Kept in the companion, so it is shared by every instance. Permission events are dropped
         * while it is false.
         */
        private var isInThePage = false
    }

    /**
     * With no tmpPath, every call builds a new timestamped directory, so two calls give two paths.
     * Otherwise the path stays fixed per keyUuid. Each call also overwrites tmpDbPath.
     */
    fun getTmpDbPath(): String {
        tmpDbPath = if (TextUtils.isEmpty(tmpPath)) {
            BaseApplication.getInstance().whatsAppDataPath.toString() + "/tmp/" + System.currentTimeMillis()
        } else {
            tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getIosDataName()
        }
        KLog.d(TAG, "getTmpDbPath: $tmpDbPath")
        return tmpDbPath
    }

    fun getTmpIosDbPath(): String {
        // No separator is added here, so whatsAppDataPath must already end with one.
        val iosDbPath = BaseApplication.getInstance().whatsAppDataPath + "iosback_merge/"
        KLog.d(TAG, "getTmpDbPath: $iosDbPath")
        return iosDbPath
    }

    private fun onDevicePermissionEvent(event: DevicePermissionEvent) {
        if (!isInThePage) {
            return
        }
        val usbDevice = event.usbDeviceInfo
        // A missing device, or any vendor id other than 0x5ac, is handled as a lost connection. A
        // denied permission does nothing.
        if (usbDevice == null || usbDevice.vendorId != 0x5ac) {
            lostDeviceConnect()
            return
        }
        if (event.hadPermission) {
            KLog.i(TAG, "mUsbPermissionActionReceiver:ACTION_USB_PERMISSION--granted")
            KLog.i(TAG, "mUsbPermissionActionReceiver:ACTION_USB_PERMISSION--null != usbDevice")
            openUsbDevice(usbDevice)
        }
    }

    private fun initToolBarText(initTitle: String) {
        val activity = activity
        // The cast assumes the host activity listens for StepPage values. Other hosts get no
        // title.
        if (activity is IBaseFragment.FragmentListener<*>) {
            (activity as IBaseFragment.FragmentListener<AllStepActivity.StepPage>).onFragmentCallback(
                AllStepActivity.StepPage.InitTitle, initTitle
            )
        }
    }

    private fun onDeviceDetached(event: DeviceDetachedEvent) {
        KLog.e(TAG, "mUsbReceiver--DeviceDetachedEvent")
        isDeviceDisConnect = true
        if (isFragmentRunning()) {
            // When stepAndResult is "5120", a detach is only logged and no error page is shown.
            if (stepAndResult != "5120") {
                // At 80% progress or more, the error is posted to a coroutine and skipped if
                // isAFinish is set by the time it runs. Below 80% it is shown at once.
                if (progressNum >= 80) {
                    launch {
                        if (!isAFinish) {
                            doDataTransfer = false
                            lostDeviceConnect()
                        }
                    }
                } else {
                    doDataTransfer = false
                    lostDeviceConnect()
                }
            } else {
                KLog.d(TAG, "iphone restore finish and restore success,restart now!")
            }
        }
    }

    fun lostDeviceConnect() {
        // The flag is set before cancelling, so callbacks that check it during cancellation
        // already see the disconnect.
        isDeviceDisConnect = true
        val connectManager = ToIosApplication.getInstance().connectManager
        // Both the transfer and the backup are cancelled, because either one may be running.
        connectManager.cancelTransfer(TAG)
        connectManager.cancelBackup(TAG)
        KLog.d(TAG, "lostDeviceConnect--income")
        val deviceLostTip = UIUtils.getString(R.string.device_lost_tip)
        showErrorPage(deviceLostTip, TransferFailType.NeedReconnect)
    }

    private fun needSetPassword() {
        KLog.e(TAG, "needSetPassword--income")
        val needSetPasswordTip = UIUtils.getString(R.string.need_set_password)
        showErrorPage(needSetPasswordTip, TransferFailType.NeedPassWord)
    }

    private fun needStopBackupInIphone() {
        val need_stop_backup_tip = UIUtils.getString(R.string.wait_iphone_backup_finish)
        showErrorPage(need_stop_backup_tip, TransferFailType.TransferRetry)
    }

    private fun handleConnectResult(result: ConnectJNI.ConnectResult) {
        KLog.d(TAG, "onConnectResult--result:$result")
        if (ConnectJNI.State.Success == result.state) {
            val node = result.node
            // Only a successful result that has a node id saves the ids and starts the transfer.
            // Every other outcome ends in the reconnect page.
            if (node != null && node.id != null) {
                SaveUtils.getInstance(UIUtils.getContext()).putString("key_uuid", result.node.id.uuid)
                SaveUtils.getInstance(UIUtils.getContext()).putInt("key_id", result.node.id.id)
                // The flags are cleared so a detach or finish from the previous attempt does not
                // affect the new one.
                doDataTransfer = false
                isAFinish = false
                isWaiting = false
                isDeviceDisConnect = false
                startTransfer()
            } else {
                lostDeviceConnect()
            }
        } else {
            lostDeviceConnect()
        }
    }

    private fun openUsbDevice(device: UsbDevice) {
        if (mUsbManager == null) {
            val activity: Context? = activity
            // Created lazily from the activity. It stays null if the fragment is detached.
            mUsbManager = activity?.getSystemService(Context.USB_SERVICE) as UsbManager?
        }
        KLog.d("openUsbDevice: transfer reconnect !")
        // The callback is registered before startConnect, so the connect result can reach this
        // fragment.
        ToIosApplication.getInstance().connectManager.setmOnConnect(TAG, this)
        launch {
            var uuid = ""
            try {
                val deviceUuid = ToIosApplication.getInstance().connectManager
                    .getUUid(mUsbManager, device)
                if (deviceUuid != null) {
                    uuid = deviceUuid
                }
            } catch (e: CancellationException) {
                KLog.e(TAG, "uuidTask task canceled")
            }
            if (TextUtils.isEmpty(uuid)) {
                // lostDeviceConnect shows UI, so it is switched to the main dispatcher.
                launch(Dispatchers.Main) {
                    lostDeviceConnect()
                }
                return@launch
            }
            KLog.i(TAG, "openUsbDevice:startConnect--" + uuid.trim())
            try {
                val vendorId = device.vendorId
                val productId = device.productId
                SaveUtils.getInstance(UIUtils.getContext()).putInt("vendorId", vendorId)
                SaveUtils.getInstance(UIUtils.getContext()).putInt("productId", productId)
                // The uuid is saved trimmed, the same form passed to startConnect.
                SaveUtils.getInstance(UIUtils.getContext()).putString("deviceUUid", uuid.trim())
                KLog.i(TAG, "startConnect--uuid:" + uuid.trim() + " vid:" + vendorId + "  pid:" + productId)
                if (!TextUtils.isEmpty(uuid)) {
                    ToIosApplication.getInstance().connectManager
                        .startConnect(TAG, uuid.trim(), vendorId, productId)
                } else {
                    withContext(Dispatchers.Main) {
                        lostDeviceConnect()
                    }
                }
            } catch (e: Exception) {
                KLog.i(TAG, "openUsbDevice-exception:$e")
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    lostDeviceConnect()
                }
            }
        }
    }

    private fun prepareBackupDirAndData(tmpDataPath: String): Array<Long?> {
        KLog.d(
            TAG, "start Transfer--WhatsApp path:" + FileUtils.getWutsAppRootPath("")
                    + "start Transfer--tmpDataPath: " + tmpDataPath
                    + " --wss_app.db- " + SaveUtils.getWssAppDbPath()
                    + " --msgstore.db- " + SaveUtils.getNeedTransDataDb()
        )
        val tmpDataPathFile = File(tmpDataPath)
        try {
            // A mkdirs failure is only logged here. Copy results and file sizes show it later.
            tmpDataPathFile.mkdirs()
        } catch (e: SecurityException) {
            KLog.e(TAG, "start Transfer--tmpDataPath:create dir error:$e")
        }
        val wutsAppFilePath = SaveUtils.getWutsFilePath()
        val wutsAppFile = File(wutsAppFilePath)
        val copyFolder_other_file = FileUtils.copyFile(
            SaveUtils.getWutsFilePath(), tmpDataPath + "/" + wutsAppFile.name
        )
        val wssAppFile = File(SaveUtils.getWssAppDbPath())
        val targetWssAppPath = tmpDataPath + "/" + wssAppFile.name
        val copyFolder_wss_app = FileUtils.copyFile(wssAppFile.path, targetWssAppPath)
        val msgStoreFile = File(SaveUtils.getNeedTransDataDb())
        // The message store is always saved as msgstore.db, whatever the source is called. wss_app
        // keeps its source name.
        val targetMsgStorePath = tmpDataPath + "/msgstore.db"
        val copyFolder_msg_store = FileUtils.copyFile(msgStoreFile.path, targetMsgStorePath)

        if (SaveUtils.isNeedTransStickerData()) { //需要转移贴纸数据库
            val stickerParsePath: String = SaveUtils.getStickerParseDbPath()
            val stickerParseFile = File(stickerParsePath)
            KLog.d(
                "sticker file size:"
                        + stickerParseFile.list()?.size
            )
            FileUtils.copyFolder(stickerParseFile, File("$tmpDataPath/stickers/"))
        }
        if (SaveUtils.isTransContacts()) {
            val contactDbSource = FileUtils.getContactsDbPath()
            KLog.d("contacts file size:" + FileUtils.getFileSize(contactDbSource))
            val contactFile = File(contactDbSource)
            val tmpTempFile = File(tmpDataPath)
            if (contactFile.exists()) {
                FileUtils.copyFolder(
                    contactFile, File(
                        tmpTempFile.parent
                                + "/" + contactFile.name
                    )
                )
                copyOldContactBackupFile()
            } else {
                KLog.d("contacts file want to trans, but no exist.")
            }
        }
        KLog.d(
            "isNeedMergeIosData:" + SaveUtils.isNeedMergeIosData()
                    + "  isTransferChatSetting:" + SaveUtils.isTransferChatSetting()
        )
        // Wallpapers and chat settings are copied only when iOS data is not being merged. A size
        // of 1 or less counts as nothing to copy.
        if (!SaveUtils.isNeedMergeIosData() && SaveUtils.isTransferChatSetting()) {
            val wallpaperParsePath: String = SaveUtils.getWallpapersParseDbPath()
            if (FileUtils.getFolderSize(wallpaperParsePath) > 1) {
                val wallpaperParseFile = File(wallpaperParsePath)
                FileUtils.copyFolder(
                    wallpaperParseFile, File(
                        "$tmpDataPath/"
                                + wallpaperParseFile.name
                    )
                )
                KLog.d("copy wallpaper success ")
            }


            val chatSettingsPath: String = SaveUtils.getChatSettingsParseDbPath()
            if (FileUtils.getFileSize(chatSettingsPath) > 1) {
                val chatSettingsFile = File(chatSettingsPath)
                FileUtils.copyFolder(
                    chatSettingsFile, File(
                        "$tmpDataPath/"
                                + chatSettingsFile.name
                    )
                )
                KLog.d("copy chatsetting success ")
            }
        }
        KLog.d(
            TAG,
            "startTransfer:  $copyFolder_other_file--copyFolder_wss_app--$copyFolder_wss_app--copyFolder_msg_store--$copyFolder_msg_store"
        )
        val copyFolder_wss_appSize = FileUtils.getFileSize(File(targetWssAppPath))
        val copyFolder_msg_storeSize = FileUtils.getFileSize(File(targetMsgStorePath))
        KLog.d(
            TAG, "startTransfer: copyFolder_wss_app--" + copyFolder_wss_appSize
                    + "--copyFolder_msg_store--" + copyFolder_msg_storeSize
        )
        KLog.d(
            TAG, "startTransfer: base_wss_app--" + FileUtils.getFileSize(wssAppFile)
                    + "--base_msg_store--" + FileUtils.getFileSize(msgStoreFile)
        )
        // Marks that staged copies now exist on disk.
        hadClearCache = false
        KLog.d(TAG, "FINISH")
        // Order: copied wss_app size, copied msgstore size, source wss_app size, source msgstore
        // size. For example, 4096 against a source of 8192 shows a truncated copy.
        return arrayOf(
            copyFolder_wss_appSize, copyFolder_msg_storeSize,
            FileUtils.getFileSize(wssAppFile), FileUtils.getFileSize(msgStoreFile)
        )
    }

    private fun prepareContactBackupDirAndData(tmpDataPath: String) {
        KLog.d(
            TAG, "start Transfer--WhatsApp path:" + FileUtils.getWutsAppRootPath("")
                    + "start Transfer--tmpDataPath: " + tmpDataPath
                    + " --wss_app.db- " + SaveUtils.getWssAppDbPath()
                    + " --msgstore.db- " + SaveUtils.getNeedTransDataDb()
        )
        val tmpDataPathFile = File(tmpDataPath)
        try {
            tmpDataPathFile.mkdirs()
        } catch (e: SecurityException) {
            KLog.e(TAG, "start Transfer--tmpDataPath:create dir error:$e")
        }

        // Both databases get fixed names inside tmpDataPath.
        val tmpWssPath = "$tmpDataPath/wss_app.db"
        val wssAppFile = File(tmpWssPath)
        FileUtils.copyFiles(
            UIUtils.getContext(), "wss_app.db", wssAppFile
        )
        val targetMsgStorePath = "$tmpDataPath/msgstore.db"
        val msgStoreFile = File(targetMsgStorePath)
        FileUtils.copyFiles(
            UIUtils.getContext(), "msgstore.db", msgStoreFile
        )

        if (SaveUtils.isTransContacts()) {
            val contactDbSource = FileUtils.getContactsDbPath()
            KLog.d("contacts file size:" + FileUtils.getFileSize(contactDbSource))
            val contactFile = File(contactDbSource)
            val tmpTempFile = File(tmpDataPath)
            if (contactFile.exists()) {
                FileUtils.copyFolder(
                    contactFile, File(
                        tmpTempFile.parent
                                + "/" + contactFile.name
                    )
                )
            } else {
                KLog.d("contacts file want to trans, but no exist.")
            }
        }
        // Runs even when contact transfer is off, unlike prepareBackupDirAndData, which calls it
        // only when the contacts file exists.
        copyOldContactBackupFile()
    }


    //打印数据库信息
    private fun printDatabaseInfo(isCalledByError: Boolean) {
        launch {
            val baseWssPathFile = File(SaveUtils.getWssAppDbPath())
            // Reads from tmpPath/Databases, not from the tmpDataPath that the prepare methods
            // used.
            val wssFile = File(tmpPath + "/Databases/" + baseWssPathFile.name)
            val wss_app_size = FileUtils.getFileSize(wssFile)
            val baseMsgStorePathFile = File(SaveUtils.getNeedTransDataDb())
            val msgStoreFile = File(tmpPath + "/Databases/msgstore.db")
            val msg_store_size = FileUtils.getFileSize(msgStoreFile)
            KLog.d(TAG, "MsgFile--" + msgStoreFile.path + "--WssFile--" + wssFile.path)
            KLog.d(
                TAG, "MsgFile exists--" + msgStoreFile.exists()
                        + "--WssFile exists--" + wssFile.exists()
            )
            KLog.d(
                TAG, "copyFolder_wss_app--" + wss_app_size
                        + "--copyFolder_msg_store--" + msg_store_size
            )
            KLog.d(
                TAG, "base_wss_app--" + FileUtils.getFileSize(baseWssPathFile)
                        + "--base_msg_store--" + FileUtils.getFileSize(baseMsgStorePathFile)
            )
            if (isCalledByError) {
                //If there is an error and the size of the msgstore.db database file is greater than 20K, print this message
                if (msg_store_size > (20 * 1024).toLong()) {
                    val table_names = DbTableUtils.getTableNames(msgStoreFile.path)
                    KLog.d(TAG, "table names:$table_names")
                }
                // The report is sent only on the error path, whatever the file sizes are.
                sendReport(
                    "transfer failed report", "msg.arg2 == -1001 && msg.arg1 == 8，"
                            + "database error or miss"
                )
            }
        }
    }
}
