/*
 * Handles purchase updates from Play Billing for ConnectActivity, one purchase at a time. A
 * state-0 purchase only records a failed-purchase analytics event. A state-1 purchase closes the
 * billing dialog, requests consumption and walks its skus. Each sku updates the activity's shared
 * isPurchasedWaOrWb and isBuyTimeWA flags. When BillingHelper accepts those flags together with
 * the saved transfer type, the order is saved and the purchased flag is set. If isBuyRightNow is
 * set, it then clears coupon state, stores any redeem time, sends attribution events, calls
 * reportPoint and moves to the next page.
 */
package com.ws.socialtransfer.activity.step_childs

import com.android.billingclient.api.Purchase
import com.cydalin.userinfo.utils.AdjustHelper
import com.cydalin.wutsapper.billing.BillInfoBean
import com.cydalin.wutsapper.billing.BillingHelper
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.AppFlyerEventHelper
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.EncryptedFileUtil
import mt.cydalin.baselibrary.utils.JSONUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.firebase.FirebaseAnalyticsUtil
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import order.OrderManager

/**
 * 处理购买结果
 */
fun ConnectActivity.handlePurchasesUpdated(purchaseList: List<Purchase>?){
    // A null or empty list does nothing.
    if (purchaseList!=null&& purchaseList.isNotEmpty()) {
        for (purchase in purchaseList) {
            KLog.e("Billing", "purchase：json: $purchase")
            KLog.e("Billing", *arrayOf<Any>("acc: " + purchase.accountIdentifiers?.obfuscatedAccountId))
            // Only states 0 and 1 are acted on; every other state, including pending, falls into
            // the empty else branch.
            when (purchase.purchaseState) {
                // State 0 changes no state and only sends a failed first-time purchase experience
                // with failure code "1".
                0 -> {
                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.Purchase_Judgment, AppAnalytics.Go_To_Purchase,
                        AppAnalytics.Purchase_Result, AppAnalytics.Purchase_Fail,
                        AppAnalytics.Purchase_Success_Type, AppAnalytics.First_Time,
                        AppAnalytics.Purchase_Fail_Msg, "User Cancled", AppAnalytics.Purchase_Fail_Code, "1"
                    )
                }
                1 -> {//付款成功
                    // The dialog is closed only when it exists and is showing, before any
                    // bookkeeping runs.
                    if (billingDialog!=null && billingDialog!!.isShowing()) {
                        billingDialog!!.dismiss()
                    }
                    // Consumption is requested by token for every purchased item before any sku
                    // check, so it happens even when no sku matches below.
                    mBillingManager.consumeAsync(purchase.purchaseToken)
                    val skus = purchase.skus
                    if (skus.size > 0) {
                        for (sku in skus) {
                            // Only skus that contain one of the two filter substrings, or that
                            // equal the configured yearly sku, update state; all other skus are
                            // skipped.
                            if (sku.contains("wutsapper") || sku.contains("whatsapp") || sku == AppKeyAndIdConfig.getInstance().SKU_CURRENT_YEARLY) {
                                // When the flag is already 0, or the sku is a _number or
                                // gb_wutsapper sku, the flag stays as it is. Otherwise a wb_ sku
                                // changes 1 to 0 and any other value to 2, and a sku without wb_
                                // changes 2 to 0 and any other value to 1.
                                if (isPurchasedWaOrWb == 0||sku.contains("_number")
                                    || sku.contains("gb_wutsapper")
                                ) {
                                    // isBuyTimeWA is only ever raised to 1 here and is never reset
                                    // in this handler.
                                    if (sku.contains("_number")) {
                                        isBuyTimeWA = 1
                                    }
                                } else if (sku.contains("wb_") && !sku.contains("wa_") || sku.contains(
                                        "wb_add_wa_"
                                    )
                                ) {
                                    if (isPurchasedWaOrWb == 1) {
                                        isPurchasedWaOrWb = 0
                                    } else {
                                        isPurchasedWaOrWb = 2
                                    }
                                } else if (!sku.contains("wb_") || sku.contains(
                                        "wa_add_wb_"
                                    )
                                ) {
                                    if (isPurchasedWaOrWb == 2) {
                                        isPurchasedWaOrWb = 0
                                    } else {
                                        isPurchasedWaOrWb = 1
                                    }
                                }
                                // A wa_wb_ sku forces the flag to 0 after the branches above,
                                // whatever they chose.
                                if (sku.contains("wa_wb_")) {//购买了套餐
                                    isPurchasedWaOrWb = 0
                                }

                                SaveUtils.getTransType().let {
                                    // This gate decides whether anything is recorded at all; if it
                                    // fails, the order is not saved and there is no navigation.
                                    if(BillingHelper.isPurchaseSuccessOrFreeTime(isPurchasedWaOrWb, isBuyTimeWA,it) //付款成功
                                    ) {
                                        // The raw JSON and signature are saved before the
                                        // isBuyRightNow check, so the order is kept even when the
                                        // immediate flow below is skipped.
                                        OrderManager.getInstance().saveOrder(sku, purchase.originalJson, purchase.signature)
                                        // The parse result can be null, so the stored
                                        // purchaseToken can end up null.
                                        val billBean = JSONUtils.parseObject(
                                            purchase.originalJson,
                                            BillInfoBean::class.java
                                        )
                                        UIUtils.setIsPurchased(true)
                                        // The flag is cleared first, so the rest of the success
                                        // flow runs once per purchase attempt.
                                        if (isBuyRightNow) {
                                            isBuyRightNow = false
                                            SaveUtils.getInstance(UIUtils.getContext())
                                                .putString("purchaseToken", billBean?.getPurchaseToken())
                                            /**
                                             * 处理用户券使用的情况
                                             */
                                            SaveUtils.saveLeaveCouponPercent(-1)
                                            // The received coupon percent is read here, after the
                                            // leave-coupon percent has been reset.
                                            val hadReceiveCouponPercent: Int =
                                                SaveUtils.hadReceiveCouponPercent()
                                            KLog.d("LeaveUserCouponDialog percent=$hadReceiveCouponPercent")
                                            // Each event name uses 100 minus the percent, so 10
                                            // gives Purchase_90_Success. Any other value sends
                                            // nothing.
                                            when (hadReceiveCouponPercent) {
                                                10 -> DataAnalyticsUtil.sendEvent("Purchase_90_Success")
                                                20 -> DataAnalyticsUtil.sendEvent("Purchase_80_Success")
                                                30 -> DataAnalyticsUtil.sendEvent("Purchase_70_Success")
                                            }
                                            // The percent is reset to -1 so the coupon is not
                                            // counted again on a later purchase.
                                            SaveUtils.saveHadReceiveCouponPercent(-1)
                                            // 购买成功后  购买兑换卷时间
                                            if (sku.contains("_number")) {
                                                KLog.d("use buy time sku:$sku")

                                                // The last underscore-separated part of the sku is
                                                // the time count, so a sku ending in _5 gives 5. A
                                                // part that does not parse or is not positive gives
                                                // 1.
                                                var time: Int = try {
                                                    val split = sku.split("_")
                                                    if (split.isNotEmpty()) {
                                                        val itemTime: Int = StringUtils.toInt(split.last(), -1)
                                                        if (itemTime > 0) {
                                                            itemTime
                                                        } else 1
                                                    } else {
                                                        1
                                                    }
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                    1
                                                }
                                                // The stored value is the time multiplied by the
                                                // purchase quantity, so 5 with quantity 2 writes
                                                // "10".
                                                EncryptedFileUtil.writeToEncryptedFile((time * purchase.quantity).toString())
                                            }
                                            // This tells StartTransferActivity to fetch the data
                                            // size again.
                                            StartTransferActivity.needGetDataSize = true

                                            // The sku details are looked up by mPayItem, and the
                                            // events below are sent only when an entry exists.
                                            val skuDetailsIn = mSkuDetailsList[mPayItem]

                                            if (skuDetailsIn != null) {
                                                //Appflyer上报购买成功事件
                                                AppFlyerEventHelper.addBuySuccessActionToFlyer(
                                                    requireContext(),skuDetailsIn, purchase
                                                )
                                                AdjustHelper.uploadTrackEvent(purchase,skuDetailsIn)
                                                // subscribe_success
                                                FirebaseAnalyticsUtil.sendEvent("Yearly_subscribe_success",skuDetailsIn)
                                                FirebaseAnalyticsUtil.sendEvent("In_app_purchase_success",skuDetailsIn)
                                            }
                                            // The purchase is reported and the activity navigates
                                            // only after all the state above has been saved.
                                            reportPoint(sku)
                                            toNextPage()
                                        }
                                    }

                                }

                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }
}
