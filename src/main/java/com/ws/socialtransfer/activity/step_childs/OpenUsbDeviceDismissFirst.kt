/*
 * Closes the connect screen's loading dialog by calling dismissLoadingDialog on ConnectActivity.
 */
package com.ws.socialtransfer.activity.step_childs

class OpenUsbDeviceDismissFirst(private val activity: ConnectActivity) {
    fun run() {
        activity.dismissLoadingDialog()
    }
}
