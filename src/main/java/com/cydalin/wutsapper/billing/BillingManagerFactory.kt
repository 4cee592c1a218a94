/*
 * Wraps a single BillingManager and fans its callbacks out to every listener registered under a
 * string tag. The tag map lives in the companion object, so it is shared by the singleton and
 * survives a reset of the manager. Callers should obtain the object through newInstance and
 * register with setBillingUpdatesListener before expecting callbacks. Queries, purchases and
 * consumes are forwarded to the current manager.
 */
package com.cydalin.wutsapper.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.cydalin.wutsapper.billing.BillingManager.BillingUpdatesListener

import java.util.ConcurrentModificationException

import mt.cydalin.baselibrary.utils.klog.KLog

class BillingManagerFactory(context: Context) : BillingUpdatesListener {
    /**
     * resetInit replaces this manager, so callers must not keep their own reference to it.
     */
    private var mBillingManager: BillingManager
    override fun onBillingClientSetupFinished() {
        try {
            // If a listener adds or removes a tag during the loop, the exception is caught and the
            // remaining listeners miss this callback.
            for (listener in listenerMap.values) {
                listener.onBillingClientSetupFinished()
            }
        } catch (cme: ConcurrentModificationException) {
            cme.printStackTrace()
        }
    }

    override fun onConsumeFinished(token: String?, result: Int) {
        try {
            for (listener in listenerMap.values) {
                listener.onConsumeFinished(token, result)
            }
        } catch (cme: ConcurrentModificationException) {
            cme.printStackTrace()
        }
    }

    override fun onPurchasesUpdated(purchases: List<Purchase?>?) {
        try {
            for (listener in listenerMap.values) {
                // A null list is replaced by an empty one, so listeners always receive a non-null
                // list.
                listener.onPurchasesUpdated(purchases ?: ArrayList())
            }
        } catch (cme: ConcurrentModificationException) {
            cme.printStackTrace()
        }
    }

    override fun purchaseFlowStatus(status: Int) {
        try {
            for (listener in listenerMap.values) {
                listener.purchaseFlowStatus(status)
            }
        } catch (cme: ConcurrentModificationException) {
            cme.printStackTrace()
        }
    }

    fun consumeAsync(purchaseToken: String) {
        mBillingManager.consumeAsync(purchaseToken)
    }

    fun destroy(tag: String) {
        // Only unregisters the tag. The underlying manager keeps running.
        listenerMap.remove(tag)
    }

    val billingClientResponseCode: Int
        get() = mBillingManager.billingClientResponseCode
    val isServiceConnected: Boolean
        get() = mBillingManager.isServiceConnected

    /**
     * 发起购买流程
     * @param activity
     * @param sku
     * @param token
     */
    fun initiatePurchaseFlow(activity: Activity, sku: ProductDetails, token: String) {
        // The product's own type selects the subscription or one-time flow.
        mBillingManager.initiatePurchaseFlow(activity, sku, token, sku.productType)
    }

    fun queryPurchases() {
        mBillingManager.queryPurchases()
    }

    fun querySkuDetailsAsync(
        skuSubsList: List<String>,
        skuInAppList: List<String>,
        listener: ProductDetailsResponseListener
    ) {
        // Subscriptions are queried first. The one-time query runs only after they return, so both
        // lists end up in one response.
        mBillingManager.querySkuDetailsAsync(
            "subs",
            skuSubsList
        ) { billingResult: BillingResult, list1: List<ProductDetails> ->
            KLog.d("Billing", "querySkuDetailsAsync:" + list1.toString())
            if (skuInAppList.isNotEmpty()) {
                val all = ArrayList<ProductDetails>()
                all.addAll(list1)
                mBillingManager.querySkuDetailsAsync(
                    "inapp",
                    skuInAppList
                ) { _: BillingResult, list2: List<ProductDetails> ->
                    all.addAll(list2)
                    // The subscription query's BillingResult is passed on. The one-time query's
                    // result is not used.
                    listener.onProductDetailsResponse(billingResult, all)
                }
            } else {
                listener.onProductDetailsResponse(billingResult, list1)
            }
        }

    }

    fun resetInit(context: Context) {
        // The old client is destroyed before a new one is created. The tag map is untouched, so
        // registered listeners keep getting callbacks.
        mBillingManager.destroy()
        mBillingManager = BillingManager(context, this)
    }

    fun setBillingUpdatesListener(tag: String, listener: BillingUpdatesListener) {
        listenerMap[tag] = listener
    }

    fun querySkuDetailsAsync(
        skuSubsList: List<String>,
        listener: ProductDetailsResponseListener
    ) {
        mBillingManager.querySkuDetailsAsync(
            "subs",
            skuSubsList
        ) { billingResult: BillingResult, list1: List<ProductDetails> ->
            KLog.d("Billing", "querySkuDetailsAsync2:" + list1.toString())
            listener.onProductDetailsResponse(billingResult, list1)
        }

    }
    companion object {

        /**
         * Static, so the registrations are shared by every instance and outlive resetInit.
         */
        private val listenerMap: HashMap<String, BillingUpdatesListener> =
            HashMap<String, BillingUpdatesListener>()
        private var instance: BillingManagerFactory? = null

        fun getInstance(): BillingManagerFactory? {
            return instance
        }

        fun newInstance(context: Context): BillingManagerFactory {
            if (getInstance() == null) {
                setInstance(BillingManagerFactory(context))
            } else {
                val instance = getInstance()
                // Reuses the existing object but rebuilds its manager when the service is
                // disconnected or the last response code is not OK.
                if (instance != null && (!instance.isServiceConnected || instance.billingClientResponseCode != BillingClient.BillingResponseCode.OK)) {
                    getInstance()?.resetInit(context)
                }
            }
            // Not null here, because one of the branches above has set or kept the instance.
            return getInstance()!!
        }

        fun setInstance(instance: BillingManagerFactory?) {
            BillingManagerFactory.instance = instance
        }
    }

    init {
        mBillingManager = BillingManager(context, this)
    }
}
