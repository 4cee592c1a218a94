package com.cydalin.wutsapper.billing

/**
 * One entry of the plan discount list (GET /v1/subscription/price-percent, or the built-in list the
 * buy screens fall back to), e.g. {"id":29,"name":"WutsApper","old_value":1,"new_value":1,"percent":65}.
 * old_value 1 marks the entry whose percent the buy dialogs show as the discount.
 */
class PricePercent {
    var id: Int = 0
    var name: String? = null
    var old_value: Int = 0
    var new_value: Int = 0
    var percent: Int = 0
}
