/*
 * Request holding an ip string, a list of WSIDSkuBean entries and an ab_testing string.
 */
package com.cydalin.userinfo.beans

class WSIDSkuRequestBean {
    var ip = "203.0.113.56"
    /**
     * Null until a list is assigned.
     */
    var sku_list: List<WSIDSkuBean>? = null
    var ab_testing = ""
}
