/*
 * Handles this lost-connection step by simply calling lostDeviceConnect, nothing more.
 */
package com.ws.socialtransfer.activity.step_childs

internal fun TransferActivity.startTransferLostConnect9() {
    lostDeviceConnect()
}
