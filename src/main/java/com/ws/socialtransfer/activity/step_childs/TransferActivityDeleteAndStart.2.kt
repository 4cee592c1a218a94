package com.ws.socialtransfer.activity.step_childs

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.utils.SaveInstanceUtil

/**
 * 重命名临时 iOS 数据库文件并启动传输
 *
 * @param activity 调用的 Activity
 */
internal suspend fun renameTmpIosDbAndStart(activity: TransferActivity) {
    // The millisecond suffix gives each run its own file name, for example "<uuid>_<millis>".
    val newDbPath = "${activity.tmpIosDbPath}${SaveInstanceUtil.getInstance().getKeyUuid()}_${System.currentTimeMillis()}"
    val tmpFile = File("${activity.tmpIosDbPath}${SaveInstanceUtil.getInstance().getKeyUuid()}")
    if (tmpFile.exists()) {
        tmpFile.renameTo(File(newDbPath))
    }
    // The new path is passed on whether or not the rename ran, and startTransferWithDb runs on the
    // main thread.
    withContext(Dispatchers.Main) {
        activity.startTransferWithDb(newDbPath)
    }
}
