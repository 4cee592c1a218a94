/*
 * Tells the activity the device connection is lost, then writes a debug log line about the failed
 * connection.
 */
package com.ws.socialtransfer.activity.step_childs

import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * 处理设备连接失败并打印日志
 *
 * @param activity 调用的 Activity
 */
internal fun openUsbDeviceConnectFailed(activity: TransferActivity) {
    activity.lostDeviceConnect()
    KLog.d("show connect failed,uuid == null")
}
