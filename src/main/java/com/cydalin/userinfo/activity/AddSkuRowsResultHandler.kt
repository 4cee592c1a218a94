/*
 * Applies a product details query result to the activity. An OK response with a non-empty list
 * rebuilds the activity's product map by product id, marks billing ready and shows the billing
 * dialog. An empty list shows the billing error dialog. Any other response code is logged and
 * passed to handleBillingErrorCode.
 */
package com.cydalin.userinfo.activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * 处理商品详情查询返回的 BillingResult。
 */
internal class AddSkuRowsResultHandler(
    private val billingResult: BillingResult,
    private val skuDetailsList: List<ProductDetails>,
    private val activity: UserCenterActivity,
) {
    fun invokeSuspend() {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (skuDetailsList.isNotEmpty()) {
                // Clearing first drops products missing from this response; for a repeated
                // productId the last entry wins.
                getProductDetailsMap(activity).clear()
                for (detail: ProductDetails in skuDetailsList) {
                    getProductDetailsMap(activity)[detail.productId] = detail
                }
                setBillingReady(activity, true)
                showBillingDialogFor(activity)
            } else {
                KLog.e("Billing", "skuDetailsList is null")
                showBillingErrorDialogFor(activity)
            }
        } else {
            KLog.e("Billing", "addSkuRows: onErrorResponse--" + billingResult.responseCode)
            handleBillingErrorCode(activity, billingResult.responseCode)
        }
    }
}
