package com.ws.socialtransfer.activity.step_childs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.widget.Toast
import com.connection.ConnectJNI
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.util.DbTableUtils
import com.ws.socialtransfer.util.PinyinUtil
import com.ws.socialtransfer.util.ToIosDataUploadUtil
import pendingintent.PendingIntentHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.config.ConstantStatus
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.EncryptedFileUtil
import mt.cydalin.baselibrary.utils.ExecutorsTool
import mt.cydalin.baselibrary.utils.FileCopyByUriFromWARunnable
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.WBNameHelper
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics

/**
 * 正在传输的过程 包括错误提示、传输成功跳转
 */
class TransferActivity : BaseFragment(), ConnectJNI.IOnConnect, IBaseFragment.FragmentListener<TransferPage>, ConnectJNI.onTransferCallBack {
    /**
     * 传输阶段的数据
     * */
    private var doTransferStep = 0
    private var originBattery = 0F
    private var startTime: Long = 0

    /**
     * 是否已跳转到传输完成页
     * */
    private var redirectDone = false
    private var tmpPath: String = ""
    enum class TransferPage {
        WhatsappInstaled, //whatsapp 安装完成
        OpenFindMyPhone,
        UnlockPhone,
        Transfering,  //传输中
        TransferDone,  //传输结束
        StartTransfer,
        Failed, //失败
        NoTmp, //无备份保存位置
        DeniedAuth,//拒绝授权，重新弹窗授权
        Auth//授权中
    }
    private var progressNum = 1
    private fun copyFileFromWAWBDir() {
        val dbFile = File(tmpPath + "/Databases/wss_app.db")
        try {
            //直连存储卡，不需要拷贝文件
            if (!hasStoragePermission()&&FileUtils.getFileSize(dbFile)>10) {
                //创建备用目录
                val backupSubDir = BaseApplication.getInstance().whatsAppDataPath + "/wss_app/"
                FileUtils.createDir(backupSubDir)
                val t1 = System.currentTimeMillis()
                launch(Dispatchers.Main) {
                    progress_cb(50.0)
                }
                val allFileList = DbTableUtils.getFileList(dbFile.path)
                val size = allFileList.size
                var count = 0
                // Poll interval grows with the file count: 300 files wait 2 s between checks, 6000
                // wait 10 s, 20000 wait 20 s.
                val sleepTem = when {
                    size < 500 -> 2000L
                    size < 5000 -> 5000L
                    size < 10000 -> 10000L
                    else -> 20000L
                }
                KLog.d(TAG, "all file count:" + size + "  use time:" + (System.currentTimeMillis() - t1))
                if (size > 0) {
                    val path: String = allFileList[0].path
                    val c = "/" + FileUtils.getTransAppName() + "/"
                    val appFlagLocation = path.indexOf(c, 0, false)
                    // Prefix of the first file path up to and including "/<trans app name>/";
                    // moveDbInfo rewrites paths under this prefix to backupSubDir.
                    val waBackupDir = path.substring(0, appFlagLocation + c.length)
                    launch(Dispatchers.Main) {
                        progress_cb(51.0)
                    }
                    KLog.d(TAG, "start thread to copy files from wa to app")
                    val threadMap: MutableMap<String, Boolean> = LinkedHashMap()
                    // Reset before starting so an interruption left over from an earlier run does
                    // not end the wait loop at once.
                    ConstantStatus.threadTaskNeedInterrupted = false
                    // Under 100 files one task, under 500 two halves, otherwise 8 chunks; each
                    // chunk is tracked in threadMap under its first file's path.
                    if (size < 100) {
                        threadMap[allFileList[0].path] = false
                        ExecutorsTool.mExecute.execute(FileCopyByUriFromWARunnable(allFileList, backupSubDir) { path, _ -> threadMap[path!!] = true })
                    } else if (size < 500) {
                        val list0 = allFileList.subList(0, size / 2)
                        if (list0.size > 0) {
                            threadMap[list0[0].path] = false
                            ExecutorsTool.mExecute.execute(FileCopyByUriFromWARunnable(list0, backupSubDir) { path, _ -> threadMap[path!!] = true })
                        }
                        val list1 = allFileList.subList(size / 2, size)
                        if (list1.size > 0) {
                            threadMap[list1[0].path] = false
                            ExecutorsTool.mExecute.execute(FileCopyByUriFromWARunnable(list1, backupSubDir) { path, _ -> threadMap[path!!] = true })
                        }
                    } else {
                        val threadCount = 8 //默认启用8个线程
                        val sunSize = size / threadCount
                        var i = 0
                        while (i < threadCount) {
                            if (i != threadCount - 1) { //除最后一个以外
                                val childList = allFileList.subList(i * sunSize, (i + 1) * sunSize)
                                if (childList.size > 0) {
                                    threadMap[childList[0].path] = false
                                    ExecutorsTool.mExecute.execute(FileCopyByUriFromWARunnable(childList, backupSubDir) { path, _ -> threadMap[path!!] = true })
                                }
                            } else {
                                // The last chunk takes the remainder: 1003 files give sunSize 125,
                                // seven chunks of 125 and a last chunk of 128.
                                val childList = allFileList.subList(i * sunSize, size)
                                if (childList.size > 0) {
                                    threadMap[childList[0].path] = false
                                    ExecutorsTool.mExecute.execute(FileCopyByUriFromWARunnable(childList, backupSubDir) { path, _ -> threadMap[path!!] = true })
                                }
                            }
                            i++
                        }
                    }
                    KLog.d(TAG, "all " + threadMap.size + " thread had been start， looper wait for finish")
                    var sleep = true
                    // Waits until every entry in threadMap is true, or until an interruption is
                    // flagged or the coroutine stops being active.
                    while (sleep && !ConstantStatus.threadTaskNeedInterrupted) {
                        if (!isActive) {
                            break
                        }
                        try {
                            Thread.sleep(sleepTem)
                        } catch (e: Exception) {
                            KLog.v(TAG, "sleep error")
                        }

                        sleep = false
                        count = 0
                        val threadSize = threadMap.size
                        val it: Iterator<Map.Entry<String, Boolean>> = threadMap.entries.iterator()
                        while (it.hasNext()) {
                            val entry = it.next() as Map.Entry<String, Boolean>
                            if (!entry.value) {
                                sleep = true
                            } else {
                                count++
                                launch(Dispatchers.Main) {
                                    // Copy progress spans 50 to 60: with 8 chunks and 4 finished
                                    // this reports 55.
                                    progress_cb(50 + count * 10.0 / threadSize)
                                }
                            }
                        }
                    }

                    KLog.d(TAG, "copy all files finish  use time:" + (System.currentTimeMillis() - t1))
                    // Runs after the wait loop, so the database is rewritten only once copying has
                    // stopped.
                    DbTableUtils.moveDbInfo(dbFile.path, waBackupDir, backupSubDir)
                    KLog.d(TAG, "change db info finish  use time:" + (System.currentTimeMillis() - t1))
                }
            }
        } catch (e: Exception) {
            // Any failure here is only printed; the caller carries on as if copying had ended.
            e.printStackTrace()
        }
    }

    /**
     * 旧的联系人备份model，将其放入新的在进行查看动作
     * 将联系人文件从原始的ios备份方式，复制到tmp中
     */
    private fun copyOldContactBackupFile() {
        if (SaveUtils.isTransContacts()) {
            if (SaveUtils.isNeedMergeIosData()) {
                val iosDataPath = SaveUtils.getMergeToAndroidIosBackupPath()
                val wbNameHelper = WBNameHelper
                // The old contacts backup path is the merge path with the iOS data name swapped
                // for the contacts data name.
                val oldContactPath = iosDataPath.replace(wbNameHelper.iosDataName, wbNameHelper.contactIosDataName)
                val oldContactFile = File(oldContactPath)
                if (oldContactFile.exists()) {
                    // Copied into tmpPath/<keyUuid>/ so it sits with the rest of the current
                    // backup.
                    FileUtils.copyFile(oldContactPath, tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + wbNameHelper.contactIosDataName)
                    KLog.d(TAG, "copyOldContactBackupFile   old:" + oldContactPath + "  new:" + tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + wbNameHelper.contactIosDataName)
                }else {
                    KLog.d("old Contact file not exit")
                }
            }
        }
    }

    private fun deleteAndStart() {
        activity?.runOnUiThread {
            val tips = UIUtils.getString(R.string.deleting_data)
            showLoadingDialog(tips)
            // Runs transAppToIos with uninstall set and restore off, under the loading dialog
            // shown above.
            launch {
                ToIosApplication.instance
                        .connectManager.transAppToIos(null, tmpPath, this@TransferActivity, isRestore = false, isGoImg = false, isUninstall = true)
            }
        }
    }

    private var tryToReconnect = false
    private var mUsbManager: UsbManager? = null
    private fun deviceGetInfoFailed() {
        // A second failure after a reconnect attempt is treated as a lost device.
        if (tryToReconnect) {
            lostDeviceConnect()
        }else {
            if (UIUtils.isDebug()) {
                launch(Dispatchers.Main) {
                    Toast.makeText(UIUtils.getContext(), "device info get failed", Toast.LENGTH_SHORT).show()
                }
            }
            // The first failure cancels the running transfer and backup, then asks for USB
            // permission on every attached device.
            ToIosApplication.instance.connectManager.cancelTransfer(TAG)
            ToIosApplication.instance.connectManager.cancelBackup(TAG)
            tryToReconnect = true
            mUsbManager = activity?.getSystemService(Context.USB_SERVICE) as UsbManager?
            if (mUsbManager != null) {
                //找到所有USB串口设备
                val deviceList = mUsbManager!!.deviceList
                if (deviceList != null && deviceList.isNotEmpty()) {
                    KLog.d("tryGetUsbPermission--device count:" + deviceList.size)
                    var usbDevice: UsbDevice?
                    val iterator: Iterator<Map.Entry<String, UsbDevice>> = deviceList.entries.iterator()
                    while (iterator.hasNext()) {
                        val usbEntry = iterator.next() as Map.Entry<String, UsbDevice>
                        usbDevice = usbEntry.value
                        val nexIntent = Intent("com.android.example.USB_PERMISSION")
                        // From Android 12 (API 31) a PendingIntent must state its mutability; it
                        // is mutable so the system can add the result extras.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                            val mPermissionIntent = PendingIntentHelper.getInstance().getBroadcast(context, 0, nexIntent, 0)
                            mUsbManager?.requestPermission(usbDevice, mPermissionIntent)
                        } else {
                            val mPermissionIntent = PendingIntentHelper.getInstance().getBroadcast(context, 0, nexIntent, PendingIntent.FLAG_MUTABLE)
                            mUsbManager?.requestPermission(usbDevice, mPermissionIntent)
                        }
                    }
                } else {
                    // No attached USB devices means there is nothing to reconnect to.
                    lostDeviceConnect()
                }
            }
            if (mUsbManager == null) {
                lostDeviceConnect()
            }
        }
    }

    /**
     * 客户端自己统计的失败原因上报
     */
    private fun failReason(reason: String, errorCode: Int): String {
        KLog.e("failReson--$reason")
        // Reported together with the current progressNum and the error code.
        ToIosDataUploadUtil.instance.reportInterruption(reason, progressNum, errorCode)
        return reason
    }

    /**
     * 传输完成后上报并清理临时目录
     */
    private fun finishReport() {
        GlobalExecutorService.execute {
            val skuGoldYear = AppKeyAndIdConfig.getInstance().skU_GOLD_YEARLY
            if (skuGoldYear.contains("_number")) {
                if (SaveUtils.getTransType() == 0) {
                    val savedMap = SaveUtils.getInstance(UIUtils.getContext()).getHashMapData("NUMBER_UUID_MAP", Long::class.java)
                    val timeSp = savedMap[SaveInstanceUtil.getInstance().keyUuid]

                    // <= 0 做兼容 第一次 time是空 判断为首次使用 后续大于0的判断才生效
                    if (timeSp ?: -1L <= 0L || ((timeSp ?: -1L) > 0L
                                    && (SaveUtils.getServiceTime() - (timeSp ?: -1L)) >= 12 * 60 * 60 * 1000)) {
                        // An unreadable count becomes -1; a value below 1 is reported but still
                        // decremented and written.
                        val number = StringUtils.toInt(EncryptedFileUtil.readEncryptedFile(), -1)
                        if (number < 1) {
                            DataAnalyticsUtil.sendEvent("TimeCountError", EncryptedFileUtil.readEncryptedFile())
                        }
                        EncryptedFileUtil.writeToEncryptedFile((number - 1).toString())
                        val serviceTime = SaveUtils.getServiceTime()
                        //在 Map 中增加一对新的 key 和 value 这里如果本地没有就新增 如果有就按key覆盖
                        savedMap[SaveInstanceUtil.getInstance().keyUuid] = serviceTime
                        //存到本地
                        SaveUtils.getInstance(UIUtils.getContext()).putHashMapData("NUMBER_UUID_MAP", savedMap)
                        KLog.d("time write to sp:" + SaveInstanceUtil.getInstance().keyUuid + " = " + serviceTime)
                    }
                }
            }

            // Total duration since startTime and battery used since originBattery are reported
            // before the folder is removed.
            val allConsume=System.currentTimeMillis() - startTime
            ToIosDataUploadUtil.instance.reportTransferCompleted(tmpPath,allConsume,originBattery-getBattery())
            //清空备份文件夹
            PinyinUtil.instance.deleteTmpFolder(tmpPath)
        }
    }

    private fun finishTransfer(message: Message) {
        // Only arg2 == 0 counts as a finished transfer; other values are ignored.
        when (message.arg2) {
            0 -> {
                KLog.d(TAG, "mHandler--100% ")
                // redirectDone makes the finish handling, report and page change happen once even
                // if the finish message repeats.
                if (!redirectDone) {
                    sendEvent(AppAnalytics.Home_Action, "Data_Transfer_Finish", "OTG")
                    //重置状态
                    doTransferStep = 0
                    redirectDone = true
                    KLog.d(TAG, "finishTransfer finish click")
                    finishReport()
                    val bundle = Bundle()
                    bundle.putString("tmpPath", tmpPath)
                    toNextPage(AllStepActivity.StepPage.TransferDone, bundle)
                    resetPage()
                }
            }
        }
    }
}
