/*
 * Base class for the to-Android connection fragments; setStatus stores a device connection status
 * and a status text in private fields and always returns true.
 */
package com.ws.wutsandroid.fragment

import com.ws.transfercommon.util.DeviceConnectionStatus
import mt.cydalin.baselibrary.base.BaseFragment

abstract class BaseToAndConnectFragment : BaseFragment() {
    private var status: String = ""
    fun setStatus(cstatus: DeviceConnectionStatus, status: String): Boolean {
        this.status = status
        this.cstatus = cstatus
        return true
    }

    private var cstatus = DeviceConnectionStatus.Unplug
}
