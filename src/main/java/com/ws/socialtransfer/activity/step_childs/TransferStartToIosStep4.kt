/*
 * Runs transfer step 4 as an extension on TransferActivity. It sets progress to 85, marks step 4,
 * then calls socialAppAndroidToIOS2 and waits for its result. After the call it records the step's
 * duration, resets the step marker, and clears saved step-2/3 state on failure. It then schedules
 * size and timing reports, reports battery use, and hands the result to sendStartTransferResult on
 * the main dispatcher.
 */
package com.ws.socialtransfer.activity.step_childs

import com.connection.ConnectJNIUtil
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.util.PinyinUtil
import com.ws.socialtransfer.util.ToIosDataUploadUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * time is the transfer's start timestamp, used to compute timeStep4. dispatcher is only used to
 * post the result to the main thread.
 */
suspend fun TransferActivity.transferStartToIosStep4(time:Long, dispatcher: CoroutineScope) {
    PinyinUtil.setTmpPath(tmpPath)
    progress_cb(85.0)
    KLog.d(tag, "start Transfer  -- trans and restore cmd")
    doTransferStep = 4
    progressPreviousNum = progressNum
    // Step 4 polls the progress bar at an interval of 1.
    TransferActivity.checkTime = 1//设置检查进度条的时间间隔
    errorCode = 0
    // The store argument is startStore when it exceeds 10, otherwise transStore. For example,
    // startStore 5 with transStore 40 passes 40.
    val result = ToIosApplication.mInstance.getConnectManager().socialAppAndroidToIOS2(
        SaveInstanceUtil.getInstance().keyUuid,
        SaveInstanceUtil.getInstance().keyId,
        FileUtils.getWutsAppRootPath(""),
        this.tmpPath,
        ConnectJNIUtil.getSocialId(),
        transferLogDir,
        SaveUtils.getIsTry(),
        if (SaveUtils.getInstance(UIUtils.getContext())
                .startStore > 10
        ) SaveUtils.getInstance(UIUtils.getContext())
            .startStore else SaveUtils.getInstance(UIUtils.getContext())
            .transStore,
        4
    )
    KLog.d(
        tag,
        "start Transfer old data -- trans and restore cmd finish $result"
    )

    timeStep4 =
        System.currentTimeMillis() - time

    // The step marker is reset after the call whatever the result.
    doTransferStep = 0
    if (!result) {
        SaveUtils.saveIsTransFinishStep2(false)
        SaveUtils.saveIsTransFinishStep3(false)
        SaveUtils.setToIosStepFirstPath("")
    }
    ToIosDataUploadUtil
        .scheduleTransferSizeReport(
            timeDataCopy,
            timeStep1,
            timeStep2,
            timeStep3,
            timeStep4,
            hasStoragePermission()
        )
    ToIosDataUploadUtil
        .reportTransferTimeAndBattery(
            startTime, originBattery, getBattery()
        )
    KLog.d(tag, "start Transfer--result:$result")
    TransferActivity.finishTime = System.currentTimeMillis()
    // The result is delivered in a launched coroutine, so this function returns without waiting
    // for sendStartTransferResult.
    dispatcher.launch(Dispatchers.Main) {
        sendStartTransferResult(this, result)
    }
}
