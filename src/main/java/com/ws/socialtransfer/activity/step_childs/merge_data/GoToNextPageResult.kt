package com.ws.socialtransfer.activity.step_childs.merge_data

import android.os.Bundle
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.activity.step_childs.TransferActivity
import mt.cydalin.baselibrary.utils.SaveUtils

suspend fun goToNextPageResult(activity: TransferToAndActivity, isSuccess: Boolean, manifestDbPathSize: Long, iosBackDirSize: Long, iosBackDir: String, transResult: String, key: String?) {
    // Needs non-empty files and transResult exactly "true".
    if (isSuccess && "true" == transResult) {
        activity.clearCallbacks()
        SaveUtils.saveMergeToAndroidIosBackupPath(iosBackDir)
        activity.reportStats(manifestDbPathSize, iosBackDirSize, key)
        if (activity.isDeviceLost()) {
            activity.handleLostDevice()
        } else {
            val bundle = Bundle()
            activity.navigateToNextPage(AllStepActivity.StepPage.Transferring, bundle)
            activity.resetTransferPage()
        }

    } else if (activity.errorCode == 0) {
        activity.navigateToPage(TransferActivity.TransferPage.NoTmp)
    }
}
