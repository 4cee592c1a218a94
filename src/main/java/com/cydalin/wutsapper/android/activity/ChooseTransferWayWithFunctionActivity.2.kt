package com.cydalin.wutsapper.android.activity

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.cydalin.wutsapper.billing.event.EventManager
import dialogs.BillingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.bean.billing.SkuDetailBean
import mt.cydalin.baselibrary.bean.billing.SubscriptionOfferDetail
import mt.cydalin.baselibrary.dialog.BaseDialogs
import mt.cydalin.baselibrary.utils.AppFlyerEventHelper
import mt.cydalin.baselibrary.utils.CountryHelper
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.firebase.AppAnalyticsUtil
import mt.cydalin.baselibrary.utils.klog.KLog
import org.json.JSONException
import org.json.JSONObject

private suspend fun runSplashBuyDialog(skuDetailsList: List<ProductDetails>, from: String, billingResult: BillingResult) {
    for (skuDetail in skuDetailsList) {
        productDetailsMap[skuDetail.productId] = skuDetail
    }
    delay(200L)
    // Showing the dialog touches the fragment manager, so it runs on the main thread.
    withContext(Dispatchers.Main) {
        showSplashBuyDialogResult(skuDetailsList, from, billingResult)
    }
}


private fun showSplashBuyDialogResult(
    skuDetailsList: List<ProductDetails>,
    from: String,
    billingResult: BillingResult
) {
    if (billingDialog == null) {
        billingDialog = BillingDialog.newInstance(this)
    }
    // A second call while the dialog is showing returns here, so the listener set below is never
    // replaced. That case is still logged as a network error.
    if (skuDetailsList.isEmpty() || billingDialog!!.isDialogShowing()) {
        AppAnalyticsUtil.getInstance().collectOneEvent("SubscribePage_Neterror")
        KLog.e("Billing", "addSkuRows: onErrorResponse--" + billingResult.b())
        return
    }
    // The first product is preselected, and its id is the SkuID in the page view event.
    var skuDetails: ProductDetails? = skuDetailsList[0]
    setSelectedProduct(skuDetails)
    ChooseTransferWayWithFunctionActivity.setBuyDialogShowing(true)
    billingDialog!!.onProductDetailsLoaded(skuDetailsList)
    billingDialog!!.setResultListener(object : BaseDialogs.Callback2<String, String>() {
        override fun onConfirm(value: String, tag: String) {
            KLog.e("---BillingCouponDialogV2 ", "tag $tag")
            setPlanPeriod(tag)
            // Counts each confirm tap across launches.
            val sharePreference: Int = SaveUtils.getInstance().getInt("DiscountNumber", 0)
            SaveUtils.getInstance().putInt("DiscountNumber", sharePreference + 1)
            sendEvent("Open_Screen_Buy", "")
            setPurchasing(true)
            // Subscriptions pass their offer token as the value; a matched lifetime product has none
            var offerToken = value
            // Only the exact value "lifetime" picks the product whose id is "lifetime" and clears
            // the offer token. Any other value picks the last non-lifetime product in the list,
            // since each match overwrites the one before.
            if ("lifetime" == value) {
                for (skuDetail in skuDetailsList) {
                    if (skuDetail.productId == value) {
                        skuDetails = skuDetail
                        offerToken = ""
                    }
                }
            } else {
                for (skuDetail in skuDetailsList) {
                    if (skuDetail.productId != "lifetime") {
                        skuDetails = skuDetail
                    }
                }
            }
            setSelectedProduct(skuDetails)
            val subsMap: JSONObject = JSONObject()
            try {
                if (!StringUtils.isEmpty(offerToken)) {
                    skuDetails?.let {
                        val subDetail = SkuDetailBean.jsonToSkuDetail(it.toString())
                        for (offerDetail: SubscriptionOfferDetail in subDetail.subscriptionOfferDetails) {
                            // BasePlanID comes from the offer whose token matches. If none
                            // matches, the key is left out.
                            if (offerDetail.offerIdToken.equals(offerToken)) subsMap.put(
                                "BasePlanID",
                                offerDetail.basePlanId
                            )
                        }
                    }
                } else  //one time,the BasePlanId is productId
                    subsMap.put("BasePlanID", value)
                subsMap.put(
                    "Campaign",
                    EventManager.getInstance(UIUtils.getContext()).getTestPlanTitle()
                )
                subsMap.put("SkuID", skuDetails!!.productId)
                // The source is sent as a key with an empty value, not as a value.
                subsMap.put(from, "")
                AppAnalyticsUtil.getInstance().collectEvent("SubscribeCart", subsMap)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            AppFlyerEventHelper.addBuyActionToFlyer(
                UIUtils.getContext(),
                skuDetails!!
            )
            // Lifetime purchases pass an empty offer token. Subscriptions pass the token chosen in
            // the dialog.
            billingManager?.initiatePurchaseFlow(
                this@ChooseTransferWayWithFunctionActivity,
                skuDetails!!,
                offerToken
            )
            // The payment event is sent after the purchase flow is started, with the same fields
            // as the cart event.
            val purchaseMap: JSONObject = JSONObject()
            try {
                if (!StringUtils.isEmpty(offerToken)) {
                    skuDetails?.let {
                        val subDetail = SkuDetailBean.jsonToSkuDetail(it.toString())
                        for (offerDetail: SubscriptionOfferDetail in subDetail.getSubscriptionOfferDetails()) {
                            if (offerDetail.offerIdToken.equals(offerToken)) purchaseMap.put(
                                "BasePlanID",
                                offerDetail.basePlanId
                            )
                        }
                    }
                } else purchaseMap.put("BasePlanID", value)
                purchaseMap.put(
                    "Campaign",
                    EventManager.getInstance(UIUtils.getContext()).getTestPlanTitle()
                )
                purchaseMap.put("SkuID", skuDetails!!.productId)
                purchaseMap.put(from, "")
                AppAnalyticsUtil.getInstance().collectEvent("SubscribePayment", purchaseMap)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        override fun onClose() {
            super.onClose()
            // Seconds the page was open, at least 1
            AppAnalyticsUtil.getInstance().collectEvent(
                "SubscribePageClose",
                (if (System.currentTimeMillis() - launchTime < 1000L) 1L else (System.currentTimeMillis() - launchTime) / 1000).toString()
            )
            runDiscountDialog()
        }
    })
    if (billingDialog != null) {
        billingDialog!!.showDialog(supportFragmentManager)
    }
    billingDialog!!.onProductDetailsLoaded(skuDetailsList)
    // onClose measures open time from here, so 2500 ms gives "2" and 400 ms is raised to "1".
    launchTime = System.currentTimeMillis()
    // Russia gets its own event carrying only the source. No campaign or SkuID is sent.
    if (CountryHelper.INSTANCE.isRussiaCountry()) {
        AppAnalyticsUtil.getInstance().collectEvent("HangUp_Purchase_Window_Russia", from)
    } else {
        val eventData: JSONObject = JSONObject()
        try {
            eventData.put(
                "Campaign",
                EventManager.getInstance(UIUtils.getContext()).getTestPlanTitle()
            )
            eventData.put("SkuID", skuDetails!!.productId)
            eventData.put(from, "")
            AppAnalyticsUtil.getInstance().collectEvent("SubscribePageView", eventData)
        } catch (e3: JSONException) {
            e3.printStackTrace()
        }
    }
    // Cleared on every successful show, not only the first one.
    SaveUtils.setBooleanValue("is_first_open_bill", false)
}
