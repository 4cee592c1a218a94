/*
 * Checks whether the iOS backup directory holds data after a backup run and moves the flow on. The
 * size is read on the caller's dispatcher. All activity and UI changes then run on the main
 * dispatcher. With data, the path is saved, the result reported and the transfer or disconnect
 * handling follows. Without data, the no-data page may be shown.
 */
package com.ws.socialtransfer.activity.step_childs

import com.ws.socialtransfer.util.ToIosDataUploadUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * 校验iOS备份目录是否有数据并进入下一步
 * @param iosBackDir  iOS备份目录
 * @param keyUuid  备份标识
 */
suspend fun TransferActivity.checkIosBackAndContinue(iosBackDir: String, keyUuid: String) {
    val iosBackDirSize = FileUtils.getFileSize(iosBackDir)
    KLog.d(TAG, "iosBackDirSize = $iosBackDirSize")

    // Any size of zero or less counts as no data.
    val isFileNull = iosBackDirSize <= 0
    withContext(Dispatchers.Main) {
        if (!isFileNull) {
            isTransToAndroid = false
            SaveUtils.saveMergeToAndroidIosBackupPath(iosBackDir)

            // The battery cost is the start level minus the current one, so 80 and 72 report 8.
            ToIosDataUploadUtil.reportResult(
                keyUuid,
                originBattery - getBattery()
            )
            // A lost device takes priority over starting the transfer.
            if (isDeviceDisConnect) {
                lostDeviceConnect()
            } else {
                startTransfer()
            }
        } else {
            // The no-data page appears only while no error code is set; otherwise nothing changes
            // here.
            if (errorCode == 0) {
                setNewFragment(TransferActivity.TransferPage.NoTmp)
            }
        }
    }
}
