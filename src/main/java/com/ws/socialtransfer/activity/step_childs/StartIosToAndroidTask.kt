/*
 * Logs at error level under the activity's TAG, then starts the iOS-to-Android transfer.
 */
package com.ws.socialtransfer.activity.step_childs

import mt.cydalin.baselibrary.utils.klog.KLog

class StartIosToAndroidTask(private val activity: TransferActivity) {

    fun execute() {
        KLog.e(activity.TAG, "initView--startTransfer")
        activity.startIosToAndroidTransfer()
    }

}
