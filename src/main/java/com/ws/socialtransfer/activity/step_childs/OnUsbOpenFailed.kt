/*
 * Closes the loading dialog, then shows the connect-failed state and logs it.
 */
package com.ws.socialtransfer.activity.step_childs

import mt.cydalin.baselibrary.utils.klog.KLog

fun ConnectActivity.onUsbOpenFailed(){
    dismissLoadingDialog()
    showFailed()
    KLog.d("show connect failed,uuid == null")
}
