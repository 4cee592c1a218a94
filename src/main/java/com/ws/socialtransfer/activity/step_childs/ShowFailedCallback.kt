/*
 * Handles the Boolean result of a request by calling removeDeviceFromJni in both outcomes. Only
 * success returns the page to WaitDevice, and it does so whatever the value of t.
 */
package com.ws.socialtransfer.activity.step_childs

import mt.cydalin.baselibrary.utils.RequestCallBack

class ShowFailedCallback(private val activity: ConnectActivity) : RequestCallBack<Boolean> {
    override fun success(t: Boolean) {
        activity.removeDeviceFromJni()
        activity.onFragmentCallback(ConnectActivity.ConnectionPage.WaitDevice, "")
    }

    override fun onError(msg: String?, code: Int) {
        activity.removeDeviceFromJni()
    }
}
