package com.cydalin.wutsapper.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import org.robolectric.RuntimeEnvironment

/**
 * What a Play Store would have answered, made by a test (there is none here): product details and
 * purchases built from Play's JSON with the billing library's own constructors.
 */
object PlayStore {
    /** The subscription the home sells, with the base plans and win-back offers the dialogs look up. */
    fun subscription(): ProductDetails = product(
        """{"productId":"${AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY()}","type":"subs",
        "title":"Premium (WutsApper)","name":"Premium","description":"All transfers","skuDetailsToken":"sku-token",
        "subscriptionOfferDetails":[
         {"basePlanId":"region-b-month","offerIdToken":"tok-b-month","offerTags":[],"pricingPhases":[
           {"priceAmountMicros":4990000,"priceCurrencyCode":"USD","formattedPrice":"${'$'}4.99","billingPeriod":"P1M","recurrenceMode":1,"billingCycleCount":0}]},
         {"basePlanId":"region-b-quarter","offerIdToken":"tok-b-quarter","offerTags":[],"pricingPhases":[
           {"priceAmountMicros":9990000,"priceCurrencyCode":"USD","formattedPrice":"${'$'}9.99","billingPeriod":"P3M","recurrenceMode":1,"billingCycleCount":0}]},
         {"basePlanId":"region-d-month","offerId":"winback-week-250616","offerIdToken":"tok-d-month-winback","offerTags":[],"pricingPhases":[
           {"priceAmountMicros":2490000,"priceCurrencyCode":"USD","formattedPrice":"${'$'}2.49","billingPeriod":"P1M","recurrenceMode":2,"billingCycleCount":1},
           {"priceAmountMicros":4990000,"priceCurrencyCode":"USD","formattedPrice":"${'$'}4.99","billingPeriod":"P1M","recurrenceMode":1,"billingCycleCount":0}]},
         {"basePlanId":"region-d-quarter","offerId":"winback-week-250616","offerIdToken":"tok-d-quarter-winback","offerTags":[],"pricingPhases":[
           {"priceAmountMicros":4990000,"priceCurrencyCode":"USD","formattedPrice":"${'$'}4.99","billingPeriod":"P3M","recurrenceMode":2,"billingCycleCount":1},
           {"priceAmountMicros":9990000,"priceCurrencyCode":"USD","formattedPrice":"${'$'}9.99","billingPeriod":"P3M","recurrenceMode":1,"billingCycleCount":0}]}
        ]}"""
    )

    /** ProductDetails from Play's JSON (the library builds them from the store's answer). */
    fun product(json: String): ProductDetails =
        ProductDetails::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }.newInstance(json)

    /** A purchased, unacknowledged item as Play reports it, with a signature no key can check here. */
    fun purchase(productId: String, token: String, quantity: Int = 1) = Purchase(
        """{"orderId":"GPA.3312-5412-0001-$token","packageName":"${RuntimeEnvironment.getApplication().packageName}",
        "productId":"$productId","purchaseTime":${System.currentTimeMillis()},"purchaseState":0,
        "purchaseToken":"$token","quantity":$quantity,"acknowledged":false,"autoRenewing":true}""",
        "c2lnbmVkLWJ5LXBsYXk="
    )

    /**
     * The store has already answered with [products]: they stand in BillingManager's product cache,
     * which it answers from without asking the billing client.
     */
    fun answered(vararg products: ProductDetails) {
        cache().clear()
        products.forEach { cache()[it.productId] = it }
    }

    /** The billing client's setup has answered OK, recorded as BillingManager records a Play Store's answer. */
    fun connected() {
        val manager = BillingManagerFactory::class.java.getDeclaredField("mBillingManager")
            .apply { isAccessible = true }.get(BillingManagerFactory.getInstance())
        BillingManager::class.java.getDeclaredField("mIsServiceConnected").apply { isAccessible = true }.setBoolean(manager, true)
        BillingManager::class.java.getDeclaredField("mBillingClientResponseCode")
            .apply { isAccessible = true }.setInt(manager, BillingClient.BillingResponseCode.OK)
    }

    @Suppress("UNCHECKED_CAST")
    private fun cache() = BillingManager::class.java.getDeclaredField("MAP_OF_SKU_DETAILS")
        .apply { isAccessible = true }.get(null) as HashMap<String, ProductDetails>
}
