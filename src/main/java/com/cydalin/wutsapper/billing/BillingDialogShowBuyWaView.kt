/*
 * Logs a product view event with the SKU's currency, id and price through AppFlyerEventHelper's
 * logger. Null SKU details log nothing.
 */
package com.cydalin.wutsapper.billing

import android.os.Bundle
import com.android.billingclient.api.SkuDetails
import mt.cydalin.baselibrary.utils.AppFlyerEventHelper
import mt.cydalin.baselibrary.utils.NumberUtils

private fun logBuyWaView(skuDetails: SkuDetails?) {
    if (null == skuDetails) {
        return
    }

    val bundle = Bundle().apply {
        putString("fb_currency", skuDetails.priceCurrencyCode) // 币种
        putString("fb_content_type", "product") // 内容种类
        putString("fb_content_id", skuDetails.sku) // id
    }
    // priceAmountMicros counts millionths of the currency unit, so 4990000 is reported as 4.99.
    AppFlyerEventHelper.getLogger().logEvent(
        "fb_mobile_content_view", // Facebook view page
        NumberUtils.toDouble(skuDetails.priceAmountMicros / 1E6),// Price
        bundle
    )
}
