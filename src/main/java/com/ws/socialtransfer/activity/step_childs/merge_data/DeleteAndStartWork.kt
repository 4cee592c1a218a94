/*
 * Renames any earlier merge folder for the current key to a new timestamped path. Then, on the
 * main thread, it gives that path to the service, closes the loading dialog, records battery
 * figures and a cleared result, and starts the transfer.
 */
package com.ws.socialtransfer.activity.step_childs.merge_data

import com.ws.socialtransfer.core.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.klog.KLog
import java.io.File

suspend fun deleteAndStartWork(activity: TransferToAndActivity) {
    // With key abc at time 1700, the path is root + iosback_merge/abc_1700. It is passed on even
    // when no old folder existed.
    val mergePath = BaseApplication.getInstance().getRootPath() + "iosback_merge/" + SaveInstanceUtil.getInstance().keyUuid + "_" + System.currentTimeMillis()
    val mergePathOld = BaseApplication.getInstance().getRootPath() + "iosback_merge/" + SaveInstanceUtil.getInstance().keyUuid
    val dir = File(mergePathOld)
    if (dir.exists()) {
        dir.renameTo(File(mergePath))
    }
    withContext(Dispatchers.Main) {
        ServiceLocator.get().updateMergePath(mergePath, activity.TAG)
        activity.dismissLoadingDialog()
        KLog.e(activity.TAG, "initView--startTransfer")
        val battery = ToolUtil.batteryFormatIntervalStr(activity.battery)
        activity.sendEvent("Merge_Battery", battery)
        SaveUtils.saveMergeBattery(activity.battery)
        // The saved result is reset to false with an empty key before the transfer starts.
        SaveUtils.saveMergeToAndTransResult(false, "")
        activity.startTransfer()
    }
}
