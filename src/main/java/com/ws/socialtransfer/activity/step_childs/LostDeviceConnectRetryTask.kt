/*
 * Forwards to activity.lostDeviceConnect, the same call LostDeviceConnectTask makes.
 */
package com.ws.socialtransfer.activity.step_childs

class LostDeviceConnectRetryTask(private val activity: TransferActivity) {

    fun execute() {
        activity.lostDeviceConnect()
    }

}
