/*
 * Abstract fragment base that stores a device connection status, starting as Unplug, and a status
 * message; setStatus overwrites both and always returns true.
 */
package com.ws.socialtransfer.fragment

import com.ws.transfercommon.util.DeviceConnectionStatus

import mt.cydalin.baselibrary.base.BaseFragment

abstract class BaseConnectFragment : BaseFragment() {
    private var statusMessage = ""
    private var connectionStatus: DeviceConnectionStatus = DeviceConnectionStatus.Unplug

    fun setStatus(cstatus: DeviceConnectionStatus, status: String): Boolean {
        statusMessage = status
        connectionStatus = cstatus
        return true
    }
}
