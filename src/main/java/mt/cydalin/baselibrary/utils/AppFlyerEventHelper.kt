/*
 * Reports three billing steps (checkout started, purchase done, trial started) to AppsFlyer, the
 * Facebook app-events logger and Adjust. The public methods stop early when AppKeyAndIdConfig
 * reports no AppsFlyer, but addBuySuccessActionToFlyer first sends its two DataAnalyticsUtil
 * events. Price and currency come from a SkuDetailBean parsed from the ProductDetails toString
 * text; a null bean or a null skuPrice silently skips all reporting. Amounts are micros divided by
 * 1,000,000. On success, addOrderInfo runs last to pass the raw order to Adjust's Play Store
 * subscription tracking.
 */
package mt.cydalin.baselibrary.utils

import android.content.Context
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustPlayStoreSubscription
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale
import mt.cydalin.baselibrary.bean.billing.PricingPhases
import mt.cydalin.baselibrary.bean.billing.SkuDetailBean
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.klog.KLog

object AppFlyerEventHelper {
    const val TAG: String = "AppFlyerEventHelper"

    /**
     * Created on first use of this object from the UIUtils context and shared by all events,
     * including callers of getLogger.
     */
    private val logger: AppEventsLogger =
        AppEventsLogger.newLogger(UIUtils.getContext())

    /**
     * Takes the price from the first pricing phase of the first subscription offer, or else from
     * the one-time offer; when neither exists, nothing is sent.
     */
    private fun addOrderInfo(purchase: Purchase, skuDetails: ProductDetails) {
        //build revenue
        var priceAmountMicros: Long = 59900
        // The safe call with == true turns a null offer list into false, which sends control to
        // the one-time branch.
        if (skuDetails.subscriptionOfferDetails?.isNotEmpty()==true){
            priceAmountMicros = skuDetails!!.subscriptionOfferDetails!!.first().pricingPhases.pricingPhaseList!!.first()!!.priceAmountMicros
            val priceCurrencyCode: String = skuDetails!!.subscriptionOfferDetails!!.first().pricingPhases.pricingPhaseList!!.first()!!.priceCurrencyCode ?: "USD"
            // Only the first product of the purchase is reported.
            var sku: String = purchase.products[0]
            var orderId: String? = purchase.orderId
            var signature: String = purchase.signature
            var purchaseToken: String = purchase.purchaseToken
            val adjustPlayStoreSubscription = AdjustPlayStoreSubscription(
                priceAmountMicros,
                priceCurrencyCode,
                sku,
                orderId,
                signature,
                purchaseToken
            )
            // Set the purchase time (optional).
            adjustPlayStoreSubscription.purchaseTime = purchase.purchaseTime
            Adjust.trackPlayStoreSubscription(adjustPlayStoreSubscription);
        }else if (skuDetails.oneTimePurchaseOfferDetails!=null){
            priceAmountMicros = skuDetails.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 59900
            val priceCurrencyCode: String = skuDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: "USD"
            var sku: String = purchase.products[0]
            var orderId: String? = purchase.orderId
            var signature: String = purchase.signature
            var purchaseToken: String = purchase.purchaseToken
            // One-time products also go through AdjustPlayStoreSubscription, with the same six
            // fields as the subscription branch.
            val adjustPlayStoreSubscription = AdjustPlayStoreSubscription(
                priceAmountMicros,
                priceCurrencyCode,
                sku,
                orderId,
                signature,
                purchaseToken
            )
            // Set the purchase time (optional).
            adjustPlayStoreSubscription.purchaseTime = purchase.purchaseTime
            Adjust.trackPlayStoreSubscription(adjustPlayStoreSubscription);
        }

    }

    fun addBuyActionToFlyer(context: Context, skuDetails: ProductDetails) {
        if (!AppKeyAndIdConfig.getInstance().isHasAppsflyer()) {
            return
        }
        val logMap = java.util.HashMap<String, Any>()
        val skuOb: SkuDetailBean? = SkuDetailBean.jsonToSkuDetail(skuDetails.toString())
        if (skuOb != null) {
            val p: PricingPhases? = skuOb!!.skuPrice
            if (p != null) {
                // For example, 4990000 micros becomes 4.99.
                logMap["af_price"] = NumberUtils.toDouble(p.priceAmountMicros / 1000000.0) //价格
                logMap["af_content_type"] = skuDetails!!.productType //类型
                logMap["af_content_id"] = skuDetails!!.productId  //产品ID
                logMap["af_content"] = skuDetails!!.description   //描述
                // A null currency code is sent as an empty string.
                logMap["af_currency"] = if (p.priceCurrencyCode != null) p.priceCurrencyCode else ""    //币种
                logMap["af_quantity"] = "1" //数量
                logMap["af_date_a"] = TimeUtil.getFormatTime() //加购时间
                logMap["af_region"] = ToolUtil.getCountry()  //获取用户下单时 所在的地区
                logMap["af_country"] = Locale.getDefault().getCountry() //获取用户下单时 所在的国家
                KLog.d(TAG, "buy request up to appflyer:$logMap")
                AppsFlyerLib.getInstance().logEvent(context, "af_initiated_checkout", logMap)

                val params = Bundle()
                params.putString("fb_currency", if (p.priceCurrencyCode != null) p.priceCurrencyCode else "") //货币的 ISO 4217 代码。
                params.putString("fb_content_type", "product") //产品的类型。
                params.putString("fb_content_id", skuDetails!!.productId) //产品的 ID。
                logger.logEvent(
                    "fb_mobile_add_to_cart",
                    NumberUtils.toDouble(p.priceAmountMicros / 1000000.0),
                    params
                )
                //购买加购物车
                val adjustEvent = AdjustEvent("Click_subscribe")
                adjustEvent.eventToken = "h85c09"
                Adjust.trackEvent(adjustEvent);
            }
        }
    }

    fun addBuySuccessActionToFlyer(context: Context, skuDetails: ProductDetails,purchase: Purchase) {

        // The count is read before it is reset to 0, so each purchase reports only the dialog
        // shows since the previous purchase.
        var count :Int = SaveUtils.getBillingDialogShowCount()
        DataAnalyticsUtil.sendEvent("Purchase_Pop_Times", count.toString(), "")
        SaveUtils.saveBillingDialogShowCount(0)
        // Time since the stored firstInstallTime; if that key is missing, the default of now makes
        // the interval zero.
        var timeFormatIntervalStr2 = TimeUtil.timeFormatIntervalStr2(System.currentTimeMillis() - SaveUtils.getInstance(UIUtils.getContext()).getLong("firstInstallTime", System.currentTimeMillis()));
        DataAnalyticsUtil.sendEvent("Purchase_Done_Time",  timeFormatIntervalStr2, "")

        // The two analytics events above have already been sent, even when AppsFlyer is off.
        if (!AppKeyAndIdConfig.getInstance().isHasAppsflyer()) {
            return
        }
        var skuOb: SkuDetailBean? = SkuDetailBean.jsonToSkuDetail(skuDetails.toString())
        if (skuOb != null) {
            val p: PricingPhases? = skuOb!!.skuPrice
            if (p != null) {
                var logMap = HashMap<String, Any>()
                logMap["af_revenue"] = NumberUtils.toDouble(p.priceAmountMicros / 1000000.0)  //价格
                logMap["af_currency"] =
                    if (p.priceCurrencyCode != null) p.priceCurrencyCode else ""  //币种
                logMap["af_subscription_id"] = skuDetails!!.productId  //产品ID
                KLog.d(TAG, "buy success up to appflyer:$logMap")
                AppsFlyerLib.getInstance().logEvent(context, "af_subscribe", logMap)

                // 创建事件并发送上报：购买成功事件
                val params = Bundle()
                params.putString(
                    "fb_currency",
                    if (p.priceCurrencyCode != null) p.priceCurrencyCode else ""
                ) //货币的 ISO 4217 代码。
                params.putString("fb_content_type", "product") //产品的类型。
                params.putString("fb_content_id", skuDetails!!.productId) //产品的 ID。
                val amount: Double =
                    NumberUtils.toDouble(p.priceAmountMicros / 1000000.0)
                // The same amount and params go to both the Subscribe event and logPurchase.
                logger.logEvent("Subscribe", amount, params)
                //使用 logPurchase 进行购买事件的日志记录
                logger.logPurchase(
                    BigDecimal(amount.toString()),
                    Currency.getInstance(if (p.priceCurrencyCode != null) p.priceCurrencyCode else ""), //货币ISO 4217 代码。
                    params
                )

                var sku: String = purchase.products[0]

                // isWeekly becomes true only when the sku contains "quarterly".
                var isWeekly: Boolean = false
                if (sku.contains("quarterly")) {
                    isWeekly = true
                }

                var revenue: Double = 0.0
                var revenueCurrency: String =
                    if (p.priceCurrencyCode != null) p.priceCurrencyCode else "USD"

                // A sku with both "quarterly" and "wa_wb_" takes its event from the plan id saved
                // by SaveUtils.getBuySkuPlanId: one containing "month" gives Subscribe_Monthly,
                // and any other gives Subscribe_Quarterly.
                if (isWeekly && (sku.contains("wa_wb_"))) {
                    var productId = SaveUtils.getBuySkuPlanId()
                    var adjustEvent =
                        if (productId.contains("month")) AdjustEvent("Subscribe_Monthly") else AdjustEvent(
                            "Subscribe_Quarterly"
                        )
                    adjustEvent.eventToken =
                        if (productId.contains("month")) "jc2pp9" else "odw0kw";
                    adjustEvent.setRevenue(revenue, revenueCurrency)
                    adjustEvent.setOrderId(purchase.orderId)
                    Adjust.trackEvent(adjustEvent);
                } else if (sku == "lifetime") {
                    var adjustEvent = AdjustEvent("LifeTime")
                    adjustEvent.eventToken = "k6t6x6";
                    adjustEvent.setRevenue(revenue, revenueCurrency)
                    adjustEvent.setOrderId(purchase.orderId)
                    Adjust.trackEvent(adjustEvent);
                } else {

                    // The checks run in order: "wa_wb_" first, then either of the two wb names,
                    // then the WA default. For example, "wa_wb_annual" gives WA+WB transfer, and
                    // "wb_wutsapper_annual" gives WB transfer.
                    var adjustEvent = if(sku.contains("wa_wb_"))AdjustEvent("Subscribe_WA+WB transfer") else if (sku.contains("wb_wutsapper_annual")||sku.contains("wb_add_wa_wutsapper")) AdjustEvent("Subscribe_WB transfer") else AdjustEvent("Subscribe_WA transfer")
                    adjustEvent.eventToken =if(sku.contains("wa_wb_"))"o8ke3i" else if (sku.contains("wb_wutsapper_annual")||sku.contains("wb_add_wa_wutsapper")) "hvwvms" else "30zb0k";
                    adjustEvent.setRevenue(revenue, revenueCurrency)
                    adjustEvent.setOrderId(purchase.orderId)
                    Adjust.trackEvent(adjustEvent);
                }

                // Runs after the Adjust event, and only when the price parsed and AppsFlyer is
                // enabled.
                addOrderInfo(purchase,skuDetails)


            }
        }
    }

    fun addTrailActionToFlyer(context: Context, skuDetails: ProductDetails) {
        //开始试用  start_trial
        if (!AppKeyAndIdConfig.getInstance().isHasAppsflyer()) {
            return
        }
        var skuOb: SkuDetailBean? = SkuDetailBean.jsonToSkuDetail(skuDetails.toString())
        if (skuOb != null) {
            val p: PricingPhases? = skuOb!!.skuPrice
            if (p != null) {

                var logMap = HashMap<String, Any>()
                // Revenue is fixed at 0 for a trial, while the currency still comes from the
                // parsed price; no Facebook or Adjust event is sent.
                logMap["af_revenue"] = 0 //价格
                logMap["af_currency"] =
                    if (p.priceCurrencyCode != null) p.priceCurrencyCode else ""  //币种
                logMap["af_subscription_id"] = skuDetails!!.productId  //产品ID
                KLog.d(TAG, "trail up to appflyer:$logMap")
                AppsFlyerLib.getInstance().logEvent(context, "af_start_trial", logMap)
            }
        }
    }

    fun getLogger():AppEventsLogger{
        return logger
    }

}
