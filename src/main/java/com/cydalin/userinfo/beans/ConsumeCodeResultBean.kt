/*
 * Holds the result of consuming a code: device number, plan and group ids, expiry and remaining
 * time.
 */
package com.cydalin.userinfo.beans

public class ConsumeCodeResultBean {

    public var device_no: String = ""
    public var expire_time: Long = 0
    public var group_id: Int = 0
    public var id: Int = 0
    public var plan_id: Int = 0
    /**
     * The setter is private, so other Kotlin code can only read plan_info.
     */
    public var plan_info: ConsumeCodeItemBean? = null
        private set
    public var remainder_time: Int = 0
}
