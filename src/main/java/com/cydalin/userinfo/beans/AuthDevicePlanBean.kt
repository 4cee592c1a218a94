/*
 * Holds plan details for an authorized device: product, plan, group, sale type, status and an
 * expiry time, with ids as Long.
 */
package com.cydalin.userinfo.beans

public class AuthDevicePlanBean {
    public var auth_item_id: Long = 0
    public var expire_time: Long = 0
    public var group_id: Long = 0
    public var m_pid: Int = 0
    public var plan_id: Long = 0
    public var product_id: Long = 0
    public var sale_type: Int = 0
    public var status: Int = 0
}
