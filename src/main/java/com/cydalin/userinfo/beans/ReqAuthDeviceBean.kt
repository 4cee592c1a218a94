/*
 * Request body for authorizing a device, with auth_attr_key defaulting to "consume_device" and pid
 * to 7758.
 */
package com.cydalin.userinfo.beans

public class ReqAuthDeviceBean(val mobile_device_no: String,val auth_attr_key: String="consume_device") {
    public var mac: String = ""
    public var pid: Int =7758
    public var device_name: String = ""
}
