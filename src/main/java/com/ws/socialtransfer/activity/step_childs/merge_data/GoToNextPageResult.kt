/*
 * Routes the user after the merge check. A success with result "true" saves the backup path,
 * reports the sizes and then either handles a lost device or moves to the Transferring step.
 * Otherwise, the NoTmp page is shown only when errorCode is 0.
 */
package com.ws.socialtransfer.activity.step_childs.merge_data

import android.os.Bundle
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.activity.step_childs.TransferActivity
import mt.cydalin.baselibrary.utils.SaveUtils

suspend fun goToNextPageResult(activity: TransferToAndActivity, isSuccess: Boolean, manifestDbPathSize: Long, iosBackDirSize: Long, iosBackDir: String, transResult: String, key: String?) {
    // transResult must be exactly the string "true"; any other text counts as failure.
    if (isSuccess && "true" == transResult) {
        activity.resetConnectCallbacks()
        SaveUtils.saveMergeToAndroidIosBackupPath(iosBackDir)
        activity.reportTransferStats(manifestDbPathSize, iosBackDirSize, key ?: "")
        if (activity.deviceLost) {
            activity.lostDeviceConnect()
        } else {
            val bundle = Bundle()
            activity.toNextPage(AllStepActivity.StepPage.Transferring, bundle)
            activity.resetPage()
        }

    } else if (activity.errorCode == 0) {
        activity.setNewFragment(TransferActivity.TransferPage.NoTmp)
    }
}
