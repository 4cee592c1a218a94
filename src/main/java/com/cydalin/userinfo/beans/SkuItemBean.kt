/*
 * Describes one purchasable SKU: current, original and recommended prices, currency, billing
 * period, buy link and subscription template.
 */
package com.cydalin.userinfo.beans

class SkuItemBean {
    var sku_id = 0
    var price = 0f
    var currency = ""
    var currency_symbol = ""
    /**
     * This is the only Long field. The other numeric fields are Int or Float.
     */
    var sub_tpl_id: Long = 0
    var period_val = 0
    var period_unit = ""
    var buy_url = ""
    var original_price = 0f
    var recommend_price = 0f
    var sub_tpl_name = ""
    /**
     * Null until a list of SkuFeatureCode entries is assigned.
     */
    var feature_code_list: List<SkuFeatureCode>? = null
    var sub_tpl_version = ""
}
