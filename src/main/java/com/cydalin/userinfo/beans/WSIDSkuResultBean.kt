/*
 * Result pairing a country string with a list of SkuItemBean entries.
 */
package com.cydalin.userinfo.beans

class WSIDSkuResultBean {
    var country = ""
    /**
     * Null when no list is assigned.
     */
    var sku_buy_list: List<SkuItemBean>? = null
}
