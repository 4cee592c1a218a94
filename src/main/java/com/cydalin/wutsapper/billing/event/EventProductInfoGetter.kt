/*
 * Fetches the Google Play price of EventManager's alertSku and formats it as a currency string. A
 * second string holds that price divided by alertSkuOff, and both are stored in EventManager
 * before it is asked to reload its page. Construction creates a BillingManagerFactory and
 * registers this object as its listener. onBillingClientSetupFinished then resets the purchase
 * flags and runs requestProductData, and later purchase updates overwrite those flags. Once the
 * SKU query answers, or right away if billing is not OK, the manager is destroyed, so each
 * instance serves a single query.
 */
package com.cydalin.wutsapper.billing.event

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.cydalin.wutsapper.billing.BillingManager
import com.cydalin.wutsapper.billing.BillingManagerFactory

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import mt.cydalin.baselibrary.bean.billing.SkuDetailBean
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class EventProductInfoGetter : BillingManager.BillingUpdatesListener {
    private val mBillingManager: BillingManagerFactory
    override fun onBillingClientSetupFinished() {
        KLog.d(TAG, "request SKU")
        // Flags start as not bought and on trial; onPurchasesUpdated may later overwrite them.
        SaveUtils.saveIsBuySku(false)
        SaveUtils.setIsTry(true)
        requestProductData()
    }

    override fun onConsumeFinished(token: String?, result: Int) {}
    override fun onPurchasesUpdated(purchases: List<Purchase>?) {
        // A null list leaves the flags unchanged; an empty list means trial and no purchase, a
        // non-empty one means bought.
        purchases?.let {
            KLog.d(TAG, "purchases has data,size: " + it.size)
            SaveUtils.saveIsBuySku(!it.isEmpty())
            SaveUtils.setIsTry(it.isEmpty())
        }
    }

    override fun purchaseFlowStatus(code: Int) {}

    private fun requestProductData() {
        KLog.d("mBillingManager!!.billingClientResponseCode:" + mBillingManager.billingClientResponseCode);
        // Only an OK setup result marks billing as supported and queries the SKU; any other result
        // records unsupported and releases the manager at once.
        if (mBillingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
            val context = UIUtils.getContext()
            EventManager.getInstance(context).billServiceSupport = true
            val skuList: MutableList<String> = ArrayList()
            val comicManager = UIUtils.getContext()
            skuList.add(EventManager.getInstance(comicManager).alertSku)
            mBillingManager.querySkuDetailsAsync(skuList, listOf()
            ) { billingResult, skuDetailsList ->
                if (!skuDetailsList.isEmpty()) {
                    for (skuDetails in skuDetailsList) {
                        KLog.e("Adding sku: $skuDetails")
                        val skuDetailBean: SkuDetailBean?=
                            SkuDetailBean.jsonToSkuDetail(skuDetails.toString())
                        if (skuDetailBean != null) {
                            val skuPriceDetailBean = skuDetailBean.skuPrice
                            if (skuPriceDetailBean != null) {
                                // Converts micros to units, for example 9990000 / 1,000,000 =
                                // 9.99.
                                val priceAmountMicros: Float =
                                    NumberUtils.toFloat((skuPriceDetailBean.priceAmountMicros)
                                    /(1000 * 1000).toFloat()
                                    )
                                val format = NumberFormat.getInstance(Locale.US)
                                KLog.i("Event_Manager", "averagePrice " + skuPriceDetailBean.priceAmountMicros + " " + priceAmountMicros + " ")
                                val priceCurrencyCode = skuPriceDetailBean.priceCurrencyCode
                                // In the US locale with at most two decimals, 9.99 formats as
                                // "9.99" and 1234.5 as "1,234.5"; the currency symbol is prefixed,
                                // giving "$9.99" for USD.
                                format.maximumFractionDigits = 2
                                val sAverage1 = format.format(priceAmountMicros)
                                val currency = Currency.getInstance(priceCurrencyCode)
                                val sAverage = currency.symbol + sAverage1
                                // The second price is the first divided by alertSkuOff: 9.99 with
                                // alertSkuOff 0.5 gives 19.98, shown as "$19.98"; a zero
                                // alertSkuOff yields an infinite double.
                                val avg2 = priceAmountMicros.toDouble() /
                                        EventManager.getInstance(UIUtils.getContext()).alertSkuOff
                                val sAverage2 = format.format(avg2)
                                val sAverage22 = currency.symbol + sAverage2
                                EventManager.getInstance(UIUtils.getContext()).updateAlertSkuPrice(sAverage,sAverage22)
                            }
                        }
                        // WebView work belongs on the main thread, so the reload is posted there;
                        // it runs once per returned SKU, even when parsing produced no bean.
                        GlobalScope.launch(Dispatchers.Main) {
                            EventManager.getInstance(UIUtils.getContext()).reloadUrl()
                        }
                    }
                }
                // Released inside the callback, so the query completes before teardown.
                mBillingManager.destroy(TAG)
            }
        } else {
            EventManager.getInstance(UIUtils.getContext()).billServiceSupport = false
            mBillingManager.destroy(TAG)
        }
    }

    companion object {
        private const val TAG = "EventProductInfoGetter"
    }

    init {
        mBillingManager =
            BillingManagerFactory.newInstance(UIUtils.getContext())
        // The same TAG is passed to destroy(TAG) after the query.
        mBillingManager.setBillingUpdatesListener(TAG,this)
    }
}
