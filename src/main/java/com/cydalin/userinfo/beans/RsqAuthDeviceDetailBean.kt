/*
 * Describes one attribute of an authorised device: its allowed value, the used value and its
 * expiry.
 */
package com.cydalin.userinfo.beans

class RsqAuthDeviceDetailBean {
    var id = 0L
    var m_pid = 0
    var m_ver = 0
    /**
     * This is the only nullable field. The numeric fields default to 0.
     */
    var attribute_key: String? = null
    var attribute_val = 0
    var attribute_used_val = 0
    var expire_time = 0L
    var is_expired = 0
}
