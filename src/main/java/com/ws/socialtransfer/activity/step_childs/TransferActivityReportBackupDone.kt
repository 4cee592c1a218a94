/*
 * Stores when the backup finished and reports arg2 with the fail reason, both paths, the elapsed
 * time since start and the battery used.
 */
package com.ws.socialtransfer.activity.step_childs

import android.os.Message
import com.ws.socialtransfer.util.ToIosDataUploadUtil

fun TransferActivity.reportBackupDone(msg: Message) {

    backDoneTime = System.currentTimeMillis()

    val timeCost = backDoneTime - startTime
    ToIosDataUploadUtil.reportBackupResult(
        msg.arg2, failReson, tmpPath,
        getTmpDbPath(), timeCost, originBattery - getBattery()
    )

}
