/*
 * Runs the activity's lost-connection handling, then logs the failure at debug level.
 */
package com.ws.socialtransfer.activity.step_childs

import mt.cydalin.baselibrary.utils.klog.KLog

class ConnectFailedTask(val activity: TransferActivity) {

    fun execute() {
        activity.lostDeviceConnect()
        KLog.d("show connect failed, with error")
    }

}
