/*
 * Holds a feature code record with creation and expiry times, an expiry flag, pid, version string,
 * and total and used values.
 */
package com.cydalin.userinfo.beans

public class FeatureCodeBean {
    public var create_time: Long = 0
    public var expire_time: Long = 0
    public var feature_code: String = ""
    public var id: Int = 0
    public var is_expired: Int = 0
    public var m_ver: String = ""
    public var pid: Long = 0
    public var total_val: Int = 0
    public var used_val: Int = 0
}
