package com.ws.wutsandroid.billing

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.cydalin.userinfo.utils.AdjustHelper
import com.cydalin.wutsapper.billing.BillInfoBean
import com.cydalin.wutsapper.billing.BillingHelper
import com.cydalin.wutsapper.billing.event.EventManager
import com.ws.wutsandroid.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import order.OrderManager
import mt.cydalin.baselibrary.utils.AppFlyerEventHelper
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.EncryptedFileUtil
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.JSONUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.firebase.AppAnalyticsUtil
import mt.cydalin.baselibrary.utils.firebase.FirebaseAnalyticsUtil
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import org.json.JSONException
import org.json.JSONObject
import tracker.AnalyticsTracker
import java.io.File

class BillingToAndActivity : FullScreenNewBillingActivity() {

    /**
     * handle when billing sdk init finish callback.
     *
     * @param skuDetailsList  -> product details
     * @param billingResult   -> result of the api.
     */
    private fun addSkuRows(skuDetailsList: List<ProductDetails>?, billingResult: BillingResult) {
        lifecycleScope.launch(Dispatchers.Main) {
            val skuDetailsMap = skuDetailsMap
            if (skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                skuDetailsMap.clear()
                for (skuDetails in skuDetailsList) {
                    skuDetailsMap[skuDetails.productId] = skuDetails
                }
                isBillingAvailable = true
            } else {
                KLog.e("Billing", "addSkuRows: onErrorResponse--" + billingResult.b())
            }

            //可在此处统一进行商品详情回调，取得商品详情
            val resultMessage = handler.obtainMessage(291)
            resultMessage.what = 291
            resultMessage.arg1 = billingResult.b()
            handler.sendMessage(resultMessage)
        }
    }

    override fun onResume() {
        super.onResume()
        deleteIosBackup(purchased)
    }

    /**
     * delete the iOS backup file when the user has not purchased.
     */
    private fun deleteIosBackup(isPurchased: Boolean) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val iosBackUp = File(FileUtils.getToAndAppHomeDir() + "/log/whutsapper_log/iOSBackup.txt")
                if (iosBackUp.exists()) {
                    if (!isPurchased) {
                        KLog.e(TAG, "onResume: not purchased! delete the iosBackup file")
                        FileUtils.redirectDelete(iosBackUp)
                    }
                }
            } catch (e: Exception) {
                sendReportToAnd("DELETE_EXCEPTION", "delete the iosBackup failed")
                KLog.e(TAG, "onResume: " + e.localizedMessage)
            }
        }
    }

    /**
     * handle when sku purchased success call.
     * @param purchaseList -> purchases.
     */
    override fun onPurchasesUpdated(purchaseList: List<Purchase>) {
        lifecycleScope.launch(Dispatchers.Main) {
            if (purchaseList.isNotEmpty()) {
                for (purchase in purchaseList) {
                    KLog.e("Billing", "purchase：json: $purchase")
                    KLog.e("Billing", "acc: " + purchase.accountIdentifiers?.a())
                    if (purchase.e() == Purchase.PurchaseState.PURCHASED) {
                        val skuList = purchase.skus
                        if (skuList.size > 0) {
                            SaveUtils.saveIsBuySku(true)
                            for (sku in skuList) {
                                billingDialog?.apply {
                                    if (this.isShowing()) {
                                        dismiss()
                                    }
                                }
                                billingManager.consumeAsync(purchase.purchaseToken)
                                val transType = SaveUtils.getTransType()
                                val purchaseStatus = BillingHelper.getPurchaseStatus(sku, billingType, transType)
                                savePurchaseStatus(purchaseStatus)
                                if (BillingHelper.isPurchaseSuccess(billingType, transType)) {
                                    OrderManager.getInstance().recordPurchase(sku, purchase.c(), purchase.i())
                                    val billInfoBean = JSONUtils.parseObject(purchase.c(), BillInfoBean::class.java)
                                    UIUtils.setIsPurchased(true)
                                    isPurchased = true
                                    KLog.e("Billing", "goNext--onPurchasesUpdated: $sku")
                                    if (isPurchaseFlowActive) {
                                        isPurchaseFlowActive = false
                                        SaveUtils.saveLeaveCouponPercent(-1)

                                        val percent = SaveUtils.hadReceiveCouponPercent()
                                        KLog.d("LeaveUserCouponDialog percent=$percent")
                                        when (percent) {
                                            10 -> DataAnalyticsUtil.sendEvent("Purchase_90_Success")
                                            20 -> DataAnalyticsUtil.sendEvent("Purchase_80_Success")
                                            30 -> DataAnalyticsUtil.sendEvent("Purchase_70_Success")
                                        }
                                        SaveUtils.saveHadReceiveCouponPercent(-1)

                                        sendEvent("Subscribed_User", "")
                                        sendEvent("Subscribed_Sku", sku)

                                        val skuDetails = skuDetailsMap[getSku()]
                                        skuDetails?.apply {
                                            AppFlyerEventHelper.addBuySuccessActionToFlyer(context, skuDetails, purchase)
                                            AdjustHelper.uploadTrackEvent(purchase, skuDetails)

                                            FirebaseAnalyticsUtil.sendEvent("Yearly_subscribe_success", skuDetails)
                                            FirebaseAnalyticsUtil.sendEvent("In_app_purchase_success", skuDetails)
                                        }
                                        SaveUtils.getInstance(UIUtils.getContext())
                                            .putString("purchaseToken", billInfoBean?.purchaseToken ?: "")

                                        var sku2 = sku
                                        if (sku.contains("_number")) {
                                            KLog.d("use buy time sku:$sku")
                                            // the count is taken from the sku name, falling back to 1
                                            var buyTomes = 1
                                            try {
                                                buyTomes = sku.split("_").first().let {
                                                    StringUtils.toInt(it, -1).takeIf { it > 0 } ?: 1
                                                }
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                            val qty = purchase.h()
                                            EncryptedFileUtil.writeToEncryptedFile("${buyTomes * qty}")
                                        }
                                        if (sku == "lifetime") {
                                            KLog.d("use all time sku:$sku2")
                                            EncryptedFileUtil.writeToEncryptedFile("${Int.MAX_VALUE}")
                                        }
                                        AnalyticsTracker.instance.onPurchaseSuccess()
                                    }

                                    if (isPurchaseStarted) {
                                        KLog.e("Billing", "handleMessage: goNextTest--isClickSubmit")
                                        try {
                                            val jsonObject = JSONObject().apply {
                                                if (!StringUtils.isEmpty(SaveUtils.getBuySkuPlanId())) {
                                                    put("BasePlanID", SaveUtils.getBuySkuPlanId())
                                                } else {
                                                    put("BasePlanID", purchase.d()[0])
                                                }
                                                put("Campaign", EventManager.getInstance(UIUtils.getContext()).testPlanTitle)
                                                put("SkuID", purchase.d()[0])
                                                put("order_num", purchase.b())
                                                put(if (SaveUtils.isTransBusiness() != 1) "WA_I2A" else "WB_I2A", "")
                                                put("action", if (SaveUtils.isTransBusiness() == 1) "WB_I2A" else "WA_I2A")
                                            }
                                            SparrowAnalytics.getInstance().collect("PurchaseSuccess", jsonObject)
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }

                                        AppAnalyticsUtil.getInstance().collectEvent(
                                            "PurchaseTimes", SaveUtils.getBillDialogShowCount().toString())
                                        isPurchaseStarted = false
                                    }
                                }
                            }
                        }
                    }
                }
            }
            dismissLoadingDialog()
        }
    }

    /**
     * refresh user data ui visibility.
     */
    private fun refreshUserDataCount(gendbcount: LongArray) {
        lifecycleScope.launch(Dispatchers.Main) {
            val tvTransAllSection = findViewById<TextView>(R.id.tv_trans_text)
            tvTransAllSection.text = gendbcount[0].toString() + ""

            val tvPhoto = findViewById<TextView>(R.id.tv_transfer_photo)
            tvPhoto.text = gendbcount[1].toString() + ""
            val tvAudio = findViewById<TextView>(R.id.tv_transfer_audio)
            tvAudio.text = gendbcount[2].toString() + ""
            val tvVideo = findViewById<TextView>(R.id.tv_transfer_video)
            tvVideo.text = gendbcount[3].toString() + ""
            val tvFile = findViewById<TextView>(R.id.tv_transfer_file)
            tvFile.text = gendbcount[4].toString() + ""
            val tvEmoji = findViewById<TextView>(R.id.tv_transfer_emoji)
            tvEmoji.text = gendbcount[5].toString() + ""
            val tvLocation = findViewById<TextView>(R.id.tv_transfer_location)
            tvLocation.text = gendbcount[6].toString() + ""
            val tvAnim = findViewById<TextView>(R.id.tv_transfer_animated_gif)
            tvAnim.text = gendbcount[7].toString() + ""
            val tvVoice = findViewById<TextView>(R.id.tv_transfer_voice_notes)
            tvVoice.text = gendbcount[8].toString() + ""
            val tvWaOtherDatabase: TextView = findViewById(R.id.tvWaOtherDatabase)
            tvWaOtherDatabase.visibility = if (callLogCount > 0) View.VISIBLE else View.GONE
            val viewTransCallLogs: RelativeLayout = findViewById(R.id.viewTransCallLogs)
            viewTransCallLogs.visibility = if (callLogCount > 0) View.VISIBLE else View.GONE
        }
    }
}
