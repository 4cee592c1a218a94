/*
 * Does the same as openUsbDeviceConnectFailed: it marks the device connection lost and writes the
 * same debug log line.
 */
package com.ws.socialtransfer.activity.step_childs

import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * 处理设备连接失败并打印日志
 *
 * @param activity 调用的 Activity
 */
internal fun openUsbDeviceConnectFailedAgain(activity: TransferActivity) {
    activity.lostDeviceConnect()
    KLog.d("show connect failed,uuid == null")
}
