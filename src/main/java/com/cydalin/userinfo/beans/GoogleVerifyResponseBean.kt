package com.cydalin.userinfo.beans

/**
 * Answer of v1/pcapi/order/report/googleplay to a reported Google Play purchase.
 */
class GoogleVerifyResponseBean {
    var order_type: Int = 0
}
