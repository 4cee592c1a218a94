/*
 * Holds plan details with the same field names as AuthDevicePlanBean, but with every field typed
 * as Int.
 */
package com.cydalin.userinfo.beans

public class ConsumeCodeItemBean {
    public var auth_item_id: Int = 0
    public var expire_time: Int = 0
    public var group_id: Int = 0
    public var m_pid: Int = 0
    public var plan_id: Int = 0
    public var product_id: Int = 0
    public var sale_type: Int = 0
    public var status: Int = 0
}
