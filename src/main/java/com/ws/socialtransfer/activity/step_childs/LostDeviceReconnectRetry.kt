/*
 * Private TransferActivity extension that reconnects by calling lostDeviceConnect.
 */
package com.ws.socialtransfer.activity.step_childs

private fun TransferActivity.reconnectAfterLostDevice() {
    lostDeviceConnect()
}
