/*
 * Turns a list of Play Billing Purchase objects into app state, stored counts and analytics
 * events, as an extension on BillingActivity that reads and writes its fields. For each purchase
 * in the PURCHASED state it dismisses the billing dialog, asks for consumption, then walks the
 * purchase's SKUs and folds each one into isPurchasedWaOrWb through BillingHelper. When
 * BillingHelper reports success, it records the order. While isBuyRightNow is true it also settles
 * coupon state, writes the bought count to the encrypted file and sends attribution events, then
 * clears that flag. If isClickSubmit is set, it builds a PurchaseSuccess event and calls
 * goNext(false); an UNSPECIFIED_STATE purchase only logs a failure experience.
 */
package com.ws.socialtransfer.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.cydalin.userinfo.utils.AdjustHelper
import com.cydalin.wutsapper.billing.BillingHelper
import com.cydalin.wutsapper.billing.event.EventManager
import com.ws.socialtransfer.activity.step_childs.StartTransferActivity
import mt.cydalin.baselibrary.utils.AppFlyerEventHelper
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.EncryptedFileUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.firebase.AppAnalyticsUtil
import mt.cydalin.baselibrary.utils.firebase.FirebaseAnalyticsUtil
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import order.OrderManager
import org.json.JSONException
import org.json.JSONObject

/**
 * A null or empty list does nothing. Each purchase is handled on its own, and states other than
 * PURCHASED and UNSPECIFIED_STATE, such as PENDING, match no branch and are ignored.
 */
internal fun BillingActivity.handlePurchasesUpdated(purchaseList: List<Purchase>?) {
    if (purchaseList != null && purchaseList.isNotEmpty()) {
        for (purchase in purchaseList) {
            KLog.e("Billing", "purchase：json: " + purchase)
            KLog.e("Billing", "acc: " + purchase.accountIdentifiers?.obfuscatedAccountId)
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    // This flag is saved before any per-SKU check, so it is set even if
                    // BillingHelper later reports no success.
                    SaveUtils.saveIsBuySku(true)
                    if (null != billingDialog && billingDialog!!.isShowing()) billingDialog?.dismiss()
                    // Consumption is requested for every purchased item, ahead of the SKU checks
                    // and regardless of their result, so a consumable product can be bought again.
                    mBillingManager.consumeAsync(purchase.purchaseToken)
                    val skuList = purchase.skus
                    if (skuList.isNotEmpty()) {
                        for (sku in skuList) {
                            val transType = SaveUtils.getTransType()
                            // The previous isPurchasedWaOrWb is passed back in, so with several
                            // SKUs the status builds up across them. Together with the current
                            // transfer type, it decides success.
                            isPurchasedWaOrWb = BillingHelper.getPurchaseStatus(
                                sku,
                                isPurchasedWaOrWb,
                                transType
                            )
                            // The order record and the granting below happen only when
                            // BillingHelper accepts the combined status for this transfer type;
                            // otherwise the loop moves on to the next SKU.
                            if (BillingHelper.isPurchaseSuccess(isPurchasedWaOrWb, transType)) {
                                OrderManager.getInstance().recordPurchase(
                                    sku,
                                    purchase.originalJson,
                                    purchase.signature
                                )
                                UIUtils.setIsPurchased(true)
                                // isBuyRightNow is cleared inside this block, so coupon settling,
                                // count writing and success events run for at most one SKU, across
                                // all purchases in the list, until the flag is set again.
                                if (isBuyRightNow) {
                                    SaveUtils.saveLeaveCouponPercent(-1)
                                    val hadReceiveCouponPercent: Int = SaveUtils.hadReceiveCouponPercent()
                                    KLog.d("LeaveUserCouponDialog percent=$hadReceiveCouponPercent")
                                    // The saved coupon percent picks the event: 30 sends
                                    // Purchase_70_Success, 20 sends Purchase_80_Success, 10 sends
                                    // Purchase_90_Success, and any other value sends nothing. Both
                                    // coupon values end up reset to -1.
                                    when (hadReceiveCouponPercent) {
                                        30 -> DataAnalyticsUtil.sendEvent("Purchase_70_Success")
                                        20 -> DataAnalyticsUtil.sendEvent("Purchase_80_Success")
                                        10 -> DataAnalyticsUtil.sendEvent("Purchase_90_Success")
                                        else -> {}
                                    }
                                    SaveUtils.saveHadReceiveCouponPercent(-1)
                                    isBuyRightNow = false
                                    sendEvent(
                                        "Subscribed_Sku",
                                        sku
                                    )
                                    sendEvent(
                                        "Subscribed_User",
                                        ""
                                    )
                                    // A transType of 1 sends the wb event and any other value
                                    // sends the wa one. The label is wawb only when the SKU
                                    // contains both wa_ and wb_, for example wa_x_wb_y.
                                    if (transType == 1) {
                                        sendEvent(
                                            AppAnalytics.wb_Purchase_Done,
                                            if (sku.contains("wa_") && sku.contains("wb_")) "wawb" else "wb"
                                        )
                                    } else {
                                        sendEvent(
                                            AppAnalytics.wa_Purchase_Done,
                                            if (sku.contains("wa_") && sku.contains("wb_")) "wawb" else "wa"
                                        )
                                    }
                                    // The latest purchase token is stored under the key
                                    // purchaseToken and overwrites any earlier one.
                                    SaveUtils.getInstance(UIUtils.getContext()).putString("purchaseToken", purchase.purchaseToken)
                                    if (sku.contains("_number")) {
                                        KLog.d("use buy time sku:$sku")
                                        // the bought count is the part after the last underscore of the sku
                                        var buyNumber = 1
                                        try {
                                            // Worked example: SKU pack_number_5 bought with
                                            // quantity 2 splits into [pack, number, 5], parses 5,
                                            // and writes "10". A last part that yields zero or
                                            // less, or any exception, falls back to 1, so at least
                                            // the quantity is written.
                                            val spList = sku.split("_")
                                            if (spList.isNotEmpty()) {
                                                val last = spList.last()
                                                buyNumber = StringUtils.toInt(last, -1)
                                                if (buyNumber <= 0) {
                                                    buyNumber = 1
                                                }
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            buyNumber = 1
                                        }
                                        val time = (buyNumber * purchase.quantity).toString()
                                        EncryptedFileUtil.writeToEncryptedFile(time)
                                    }
                                    // Only the exact SKU lifetime matches here, and it cannot
                                    // contain _number. It writes the largest Int through the same
                                    // encrypted-file call used for counted SKUs.
                                    if (sku == "lifetime") {
                                        KLog.d("use all time sku:$sku")
                                        val time: String = Integer.MAX_VALUE.toString()
                                        EncryptedFileUtil.writeToEncryptedFile(time)
                                    }
                                    // This sets the shared static flag on StartTransferActivity so
                                    // that it fetches the data size again.
                                    StartTransferActivity.needGetDataSize = true
                                    // The attribution and Firebase events need the ProductDetails
                                    // of the item at mPayItem; when that entry is null, all four
                                    // events are skipped.
                                    val mSD = mSkuDetailsList[mPayItem] as ProductDetails?
                                    mSD?.let {
                                        AppFlyerEventHelper.addBuySuccessActionToFlyer(
                                            requireContext(),
                                            it,
                                            purchase
                                        )
                                        AdjustHelper.uploadTrackEvent(purchase, it)
                                        FirebaseAnalyticsUtil.sendEvent(
                                            "Yearly_subscribe_success",
                                            it
                                        )
                                        FirebaseAnalyticsUtil.sendEvent(
                                            "In_app_purchase_success",
                                            it
                                        )
                                    }

                                    // Two experience records are sent: a purchase success marked
                                    // First_Time, and a no-trial buy success for the hang-up
                                    // purchase window.
                                    SparrowAnalytics.getInstance().collectExperience(
                                        AppAnalytics.Purchase_Judgment,
                                        AppAnalytics.Go_To_Purchase,
                                        AppAnalytics.Purchase_Result,
                                        AppAnalytics.Purchase_Success,
                                        AppAnalytics.Purchase_Success_Type, AppAnalytics.First_Time
                                    )
                                    SparrowAnalytics.getInstance().collectExperience(
                                        AppAnalytics.Purchase_Judgment,
                                        AppAnalytics.HangUp_Purchase_Window,
                                        AppAnalytics.No_Trail_Buy_Success,
                                        ""
                                    )
                                }
                                KLog.e("Billing", "goNext--onPurchasesUpdated: $sku")
                                // isPurchased is set for every SKU that BillingHelper accepts,
                                // even after isBuyRightNow has already been cleared.
                                isPurchased = true
                                // Only when isClickSubmit is set does a success lead on: the
                                // PurchaseSuccess event and the dialog count are sent, then
                                // goNext(false) continues the flow.
                                if (isClickSubmit) {
                                    KLog.e("Billing", "handleMessage: goNextTest--isClickSubmit")
                                    // The transfer type picks the action name: 2 gives GB, 1 gives
                                    // WB_A2I, 3 gives GoogleDrive, and anything else gives WA_A2I.
                                    // The type is read again here rather than reusing transType.
                                    val transAction = if (SaveUtils.getTransType() == 2) {
                                        "GB"
                                    } else {
                                        if (SaveUtils.getTransType() == 1) {
                                            "WB_A2I"
                                        } else {
                                            if (SaveUtils.getTransType() == 3) {
                                                "GoogleDrive"
                                            } else {
                                                "WA_A2I"
                                            }
                                        }
                                    }

                                    try {
                                        val `object` = JSONObject()
                                        // BasePlanID prefers the saved plan id and falls back to
                                        // the purchase's first product id; SkuID always uses that
                                        // first product id.
                                        if (!StringUtils.isEmpty(SaveUtils.getBuySkuPlanId())) {
                                            `object`.put(
                                                "BasePlanID",
                                                SaveUtils.getBuySkuPlanId()
                                            )
                                        } else {
                                            `object`.put("BasePlanID", purchase.products[0])
                                        }
                                        `object`.put(
                                            "Campaign",
                                            EventManager.getInstance(UIUtils.getContext())
                                                .testPlanTitle
                                        )
                                        `object`.put("SkuID", purchase.products[0])
                                        `object`.put("order_num", purchase.orderId)
                                        // The action name is written twice: once as its own key
                                        // with an empty value, and once as the value of action.
                                        `object`.put(transAction, "")
                                        `object`.put("action", transAction)
                                        SparrowAnalytics.getInstance()
                                            .collect("PurchaseSuccess", `object`)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }

                                    // With each success, the number of times the billing dialog
                                    // was shown is sent as a string.
                                    AppAnalyticsUtil.getInstance().collectEvent(
                                        "PurchaseTimes",
                                        "" + SaveUtils.getBillDialogShowCount()
                                    )
                                    goNext(false)
                                }
                            }
                        }
                    }
                }

                // An unspecified state is reported as a failed first-time purchase, with message
                // User Cancled and code 1; no stored state changes.
                Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.Purchase_Judgment,
                        AppAnalytics.Go_To_Purchase,
                        AppAnalytics.Purchase_Result,
                        AppAnalytics.Purchase_Fail,
                        AppAnalytics.Purchase_Success_Type,
                        AppAnalytics.First_Time,
                        AppAnalytics.Purchase_Fail_Msg,
                        "User Cancled",
                        AppAnalytics.Purchase_Fail_Code,
                        "1"
                    )
                }
            }
        }
    }
}
