/*
 * Pairs a SKU id with two activity id strings.
 */
package com.cydalin.userinfo.beans

class WSIDSkuBean {
    var sku_id = 0
    var activity_id = ""
    var market_activity_id = ""
}
