/*
 * Connects an Activity to the billing manager. It registers itself as the manager's update
 * listener when built, and once setup finishes it queries details for the yearly subscription sku.
 * Results are stored in mSkuDetailsList and published through productData, and purchase later
 * looks up the ProductDetails for a sku there. Completed purchases are recorded with OrderManager
 * and reported to the OnPayListener on the UI thread, while error codes go to the same listener's
 * onHandleCode.
 */
package com.cydalin.wutsapper.billing.event

import android.app.Activity
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.cydalin.wutsapper.billing.BillingManager
import com.cydalin.wutsapper.billing.BillingManagerFactory
import order.OrderManager
import mt.cydalin.baselibrary.utils.AppFlyerEventHelper
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

class BillingViewModel(
    val activity: Activity,
    val mOnPayListener: OnPayListener?
) : BaseBillingViewModel(activity), BillingManager.BillingUpdatesListener {
    var retryNum: Int = 0
    private val mBillingManager: BillingManagerFactory =
        BillingManagerFactory.newInstance(UIUtils.getContext())
    /**
     * Null until the first successful query and keyed by productId, so purchase does nothing
     * before data has loaded.
     */
    var mSkuDetailsList: HashMap<String, ProductDetails>? = null
    var productData: MutableLiveData<HashMap<String, ProductDetails>> = MutableLiveData()

    val productLiveData: LiveData<HashMap<String, ProductDetails>>
        get() = productData

    init {
        // The tag must match the one passed to destroy so the same registration is released.
        mBillingManager.setBillingUpdatesListener("BillingViewModel", this)
    }

    private fun addSkuRows(
        skusList: List<String>,
        skuType: String,
        runnable: Runnable?
    ) {
        KLog.e("addSkuRows")
        mBillingManager?.querySkuDetailsAsync(skusList, emptyList()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == 0 && skuDetailsList.isNotEmpty()) {
                val map = HashMap<String, ProductDetails>()
                for (details in skuDetailsList) {
                    KLog.e("Adding sku: $details")
                    map[details.productId] = details
                }
                // Replaces the whole map rather than merging, so each query's results stand alone.
                this.mSkuDetailsList = map
                // postValue is used instead of setValue so publishing works whatever thread the
                // callback runs on.
                productData.postValue(map)
            } else {
                onErrorResponse(billingResult.responseCode)
            }

            // Runs after both success and failure, so callers can chain work that does not depend
            // on the outcome.
            runnable?.run()
        }
    }

    private fun onErrorResponse(responseCode: Int) {
        mOnPayListener?.onHandleCode(responseCode)
    }

    override fun destroy() {
        mBillingManager?.destroy("BillingViewModel")
    }

    override fun onBillingClientSetupFinished() {
        KLog.e("onBillingClientSetupFinished")
        requestProductData()
    }

    override fun onConsumeFinished(token: String?, result: Int) {
        KLog.d("Consumption finished. Purchase token: $token, result: $result")
        KLog.d("End consumption flow.")
    }

    override fun onPurchasesUpdated(purchaseList: List<Purchase>) {
        if (purchaseList.isEmpty()) {
            KLog.e("list is null")
        }
        for (purchase in purchaseList) {
            // Only PURCHASED is handled. Pending and other states fall through without saving,
            // recording or notifying.
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    SaveUtils.saveIsBuySku(true)
                    KLog.e("purchase\uff1ajson $purchase")
                    SparrowAnalytics.getInstance()
                        .collectExperience(AppAnalytics.Active_Buy_Success,"")
                    // The pay listener is notified once per sku in the purchase, each time after
                    // that sku has been recorded.
                    for (sku in purchase.skus) {
                        OrderManager.getInstance()
                            .recordPurchase(sku, purchase.originalJson, purchase.signature)
                        activity.runOnUiThread {
                            mOnPayListener?.onPostPayInfo()
                        }

                    }

                }
            }
        }
    }

    override fun purchase(sku: String) {
        try {
            if (mSkuDetailsList == null || TextUtils.isEmpty(sku)) return
            // Returns silently when the sku has no loaded details, for example when a query failed
            // or returned other products.
            val details = mSkuDetailsList!![sku] ?: return
            val id = details.productId
            KLog.i("initiatePurchaseFlow sku:$id")
            if (!TextUtils.isEmpty(id)) {
                AppFlyerEventHelper.addBuyActionToFlyer(activity, details)
                mBillingManager?.initiatePurchaseFlow(activity, details, "")
            } else {
                KLog.e("sku is null")
            }
        } catch (e: IllegalStateException) {
            KLog.e("exception: $e")
        }
    }


    override fun purchaseFlowStatus(status: Int) {

    }

    override fun requestProductData() {
        // A non-negative code means the client reported a setup result. The query is still issued
        // when that result is not OK, and the error is reported as well. For example, code 3 both
        // queries and calls onHandleCode(3), while -1 only reports the error.
        if (mBillingManager != null && mBillingManager.billingClientResponseCode > -1) {
            KLog.d("mBillingManager!!.getBillingClientResponseCode():${mBillingManager.billingClientResponseCode}")
            val skuList: MutableList<String> = ArrayList()
            skuList.add(EventManager.getInstance(activity).yearSku.sku)
            addSkuRows(skuList, BillingClient.ProductType.SUBS, null)
            if (mBillingManager.billingClientResponseCode != BillingClient.BillingResponseCode.OK) {
                onErrorResponse(mBillingManager.billingClientResponseCode)
            }
            return
        }
        if (mBillingManager != null) {
            onErrorResponse(mBillingManager.billingClientResponseCode)
            KLog.e("initData")
        }
    }

    override fun create() {

    }
}
