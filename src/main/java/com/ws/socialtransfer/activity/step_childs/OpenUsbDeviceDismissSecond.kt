/*
 * Closes the loading dialog through ConnectActivity when run is called.
 */
package com.ws.socialtransfer.activity.step_childs

class OpenUsbDeviceDismissSecond(private val activity: ConnectActivity) {
    fun run() {
        activity.dismissLoadingDialog()
    }
}
