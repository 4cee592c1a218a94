/*
 * Holds one authorized device record: owner username, MAC address, device name and number, status,
 * and creation and update times.
 */
package com.cydalin.userinfo.beans

public class AuthDeviceBean {
    public var id: Long = 0
    public var status: Int = 0
    public var update_time: Long = 0
    public var create_time: Long = 0
    public var username: String = ""
    public var mac: String = ""
    public var device_name: String = ""
    public var device_no: String = ""
}
