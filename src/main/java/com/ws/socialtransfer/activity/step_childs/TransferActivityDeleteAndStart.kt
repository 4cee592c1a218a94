package com.ws.socialtransfer.activity.step_childs

import com.ws.socialtransfer.ToIosApplication
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.klog.KLog

fun TransferActivity.deleteAndStartTransfer(newPath: String) {

    // Deletion runs in the background, so the transfer starts without waiting for it.
    ToIosApplication.countryList.deleteFileFolderInBackground(
        newPath,
        TAG
    )

    dismissLoadingDialog()

    KLog.e(TAG, "deleteAndStart  --  startIosToAndroidTransfer")
    val battery = ToolUtil.batteryFormatIntervalStr(originBattery)
    sendEvent("Merge_Battery", battery)
    // The battery level and a reset result are saved before the transfer starts.
    SaveUtils.saveMergeBattery(originBattery)
    SaveUtils.saveMergeToAndTransResult(false, "")
    startIosToAndroidTransfer()
}
