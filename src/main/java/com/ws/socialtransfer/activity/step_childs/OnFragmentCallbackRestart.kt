package com.ws.socialtransfer.activity.step_childs

/**
 * 根据回调结果重新开始传输
 *
 * @param activity 调用的 Activity
 * @param res 是否重启传输
 */
internal fun startAfterCallback(activity: TransferActivity, res: Boolean) {
    // When res is false nothing is restarted.
    if (res) {
        if (activity.isTransToAndroid) {
            activity.startIosToAndroidTransfer()
        } else {
            activity.startTransfer()
        }
    }
}
