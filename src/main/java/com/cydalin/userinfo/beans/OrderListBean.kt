/*
 * Holds a list of OrderBean entries, null until set, and a total count.
 */
package com.cydalin.userinfo.beans

class OrderListBean {
    var list: List<OrderBean>? = null
    var total: Int = 0
}
