/*
 * Holds one authorised device entry with its expiry, group and plan ids.
 */
package com.cydalin.userinfo.beans

class RspUserAuthDeviceBean {
    var id = 0L
    var device_no = ""
    var expire_time = 0L
    var group_id = 0L
    var plan_id = 0L
    /**
     * Stays null unless a plan object is assigned.
     */
    var plan_info: AuthDevicePlanBean? = null
}
