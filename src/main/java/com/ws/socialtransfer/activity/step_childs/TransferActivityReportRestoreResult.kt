/*
 * Stores when the restore finished and reports it. An arg2 of zero is a success, sent with the
 * time, database path and battery used. Any other value is a failure that carries that code.
 */
package com.ws.socialtransfer.activity.step_childs

import android.os.Message
import com.ws.socialtransfer.util.ToIosDataUploadUtil

fun TransferActivity.reportRestoreResult(msg: Message) {

    restoreDoneTime = System.currentTimeMillis()
    val timeCost = restoreDoneTime - startTime
    if (msg.arg2 == 0) {
        ToIosDataUploadUtil.reportRestoreSuccess(
            timeCost, getTmpDbPath(),
            (originBattery - getBattery()).toString()
        )
    } else {
        ToIosDataUploadUtil.reportRestoreFailure(failReson, msg.arg2.toString())
    }
}
