package com.cydalin.userinfo.beans

/**
 * One plan of the account (v3/plan/plan/owner). OrderPresenter also builds one from a
 * FeatureCodeBean. Times are epoch seconds; an expire_time of 0 never expires. status 1 is active.
 */
class OrderBean {
    var id: Int = 0
    var name: String = ""
    var auth_item_id: Long = 0
    var product_id: Long = 0
    var m_pid: Long = 0
    var expire_time: Long = 0
    var status: Int = 0
    var create_time: Long = 0
}
