/*
 * Starts the iOS-to-Android transfer. renameTmpIosDbAndStart moves the temporary database, named
 * by the key UUID, to a timestamped name. It then calls deleteAndStartTransfer with that name on
 * the main dispatcher. That function hands the path to deleteFileFolderInBackground and closes the
 * loading dialog. It records the starting battery and a cleared result, then starts the transfer.
 */
package com.ws.socialtransfer.activity.step_childs

import com.ws.socialtransfer.ToIosApplication
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.klog.KLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.utils.SaveInstanceUtil

fun TransferActivity.deleteAndStartTransfer(newPath: String) {

    ToIosApplication.mInstance.deleteFileFolderInBackground(
        newPath,
        TAG
    )

    dismissLoadingDialog()

    KLog.e(TAG, "deleteAndStart  --  startIosToAndroidTransfer")
    // The event gets a formatted interval string, while the raw battery value is what gets saved.
    val battery = ToolUtil.batteryFormatIntervalStr(originBattery)
    sendEvent("Merge_Battery", battery)
    SaveUtils.saveMergeBattery(originBattery)
    // Clears the stored transfer result to false with an empty message before the new run.
    SaveUtils.saveMergeToAndTransResult(false, "")
    startIosToAndroidTransfer()
}


/**
 * 重命名临时 iOS 数据库文件并启动传输
 *
 * @param activity 调用的 Activity
 */
internal suspend fun renameTmpIosDbAndStart(activity: TransferActivity) {
    // With tmp path /x/ and uuid abc this gives /x/abc_<millis>, so each renamed copy gets its own
    // name.
    val newDbPath = "${activity.getTmpIosDbPath()}${SaveInstanceUtil.getInstance().getKeyUuid()}_${System.currentTimeMillis()}"
    val tmpFile = File("${activity.getTmpIosDbPath()}${SaveInstanceUtil.getInstance().getKeyUuid()}")
    if (tmpFile.exists()) {
        tmpFile.renameTo(File(newDbPath))
    }
    // The new path is passed on whether or not the rename ran, and deleteAndStartTransfer runs on the
    // main thread.
    withContext(Dispatchers.Main) {
        activity.deleteAndStartTransfer(newDbPath)
    }
}
