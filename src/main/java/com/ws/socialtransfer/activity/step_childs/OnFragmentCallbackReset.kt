/*
 * Closes the loading and other dialogs, cancels any active subscription, clears the transfer flag
 * and resets progress to 1, then restarts the transfer in the direction set by isTransToAndroid.
 */
package com.ws.socialtransfer.activity.step_childs

/**
 * 重置传输状态并重新开始传输
 *
 * @param activity 调用的 Activity
 */
internal fun resetAndRestartTransfer(activity: TransferActivity) {
    activity.dismissLoadingDialog()
    activity.mDialog?.dismiss()
    activity.doDataTransfer = false
    activity.subscribe?.let {
        if (it.isActive) {
            it.cancel()
        }
    }
    activity.progressNum = 1
    if (activity.isTransToAndroid) {
        activity.startIosToAndroidTransfer()
    } else {
        activity.startTransfer()
    }
}
