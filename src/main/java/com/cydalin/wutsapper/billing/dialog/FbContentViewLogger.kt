/*
 * Sends a content-view event through the shared logger when product details exist, carrying
 * currency, content type and product id in a Bundle and the price in whole currency units; a null
 * product sends nothing.
 */
package com.cydalin.wutsapper.billing.dialog

import android.os.Bundle

import com.android.billingclient.api.ProductDetails

import mt.cydalin.baselibrary.bean.billing.PricingPhases
import mt.cydalin.baselibrary.utils.AppFlyerEventHelper
import mt.cydalin.baselibrary.utils.NumberUtils

/**
 * Logs the content view event for the shown product.
 */
internal class FbContentViewLogger(private val skuDetails: ProductDetails?, private val skuPrice : PricingPhases) {

    operator fun invoke() {
        skuDetails?.let {
            val mFbParameter = Bundle()
            mFbParameter.putString("fb_currency", skuPrice.priceCurrencyCode)
            mFbParameter.putString("fb_content_type", "product")
            mFbParameter.putString("fb_content_id", it.productId)
            // Micros are millionths of a unit, so 4990000 micros becomes 4.99.
            val doubleValue = NumberUtils.toDouble(skuPrice.priceAmountMicros / 1000000.0)
            AppFlyerEventHelper.getLogger().logEvent(
                "fb_mobile_content_view",
                doubleValue, mFbParameter
            )
        }
    }
}
