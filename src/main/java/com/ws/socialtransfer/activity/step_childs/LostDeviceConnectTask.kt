/*
 * Forwards to activity.lostDeviceConnect with no extra state, logging or checks.
 */
package com.ws.socialtransfer.activity.step_childs

class LostDeviceConnectTask(private val activity: TransferActivity) {

    fun execute() {
        activity.lostDeviceConnect()
    }

}
