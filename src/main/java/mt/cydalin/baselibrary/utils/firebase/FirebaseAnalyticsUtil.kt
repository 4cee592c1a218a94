/*
 * Logs Firebase Analytics events, either with a value and currency taken from a product's price or
 * with an empty parameter bundle.
 */
package mt.cydalin.baselibrary.utils.firebase

import android.os.Bundle
import com.android.billingclient.api.ProductDetails
import com.google.firebase.analytics.FirebaseAnalytics
import mt.cydalin.baselibrary.bean.billing.SkuDetailBean
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

object FirebaseAnalyticsUtil {
    /**
     * @param name Firebase Event name
     * @param skuDetails Gets the event parameter from this object
     */
    fun sendEvent(name: String, skuDetails: ProductDetails) {
        try {
            // The product details are turned into a string and parsed again by SkuDetailBean. If
            // parsing gives null or no price, no event is logged.
            SkuDetailBean.jsonToSkuDetail(skuDetails.toString())?.skuPrice?.let {
                val bundle = Bundle()
                // The price in micros is divided by one million, so 4990000 becomes 4.99.
                bundle.putDouble("value", NumberUtils.toDouble(it.priceAmountMicros / 1000000.0))
                bundle.putString("currency", it.priceCurrencyCode)
                KLog.d("FirebaseAnalyticsUtil:" + bundle)
                FirebaseAnalytics.getInstance(UIUtils.getContext()).logEvent(name, bundle)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun sendEventOnly(name: String) {
        val bundle = Bundle()
        FirebaseAnalytics.getInstance(UIUtils.getContext()).logEvent(name, bundle)
    }
}
