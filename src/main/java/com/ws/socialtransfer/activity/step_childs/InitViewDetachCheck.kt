/*
 * Runs once the delayed detach check fires: unless a redirect has already finished, it stops data
 * transfer and reports the lost device connection.
 */
package com.ws.socialtransfer.activity.step_childs

import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * 处理 Usb 分离后的延迟检测
 *
 * @param activity 调用的 Activity
 */
internal fun handleDelayedDetach(activity: TransferActivity) {
    KLog.e(activity.TAG, "mUsbReceiver--DeviceDetachedEvent--delay 6s ${!activity.redirectDone}")
    if (!activity.redirectDone) {
        activity.doDataTransfer = false
        activity.lostDeviceConnect()
    }
}
