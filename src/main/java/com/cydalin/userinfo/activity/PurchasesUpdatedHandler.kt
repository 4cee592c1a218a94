/*
 * Processes updated purchases for the user center screen. Each purchase whose e() value equals
 * PURCHASED closes the billing dialog and is consumed, and each of its product ids is saved as an
 * order and folded into the membership status. After the loop the encrypted file is read back, and
 * a positive value forces the purchased flag and status 0. A purchased user then gets the
 * logged-in header and member layout. When a redirect buy is pending, the captured purchase drives
 * success analytics, coupon resets and a PurchaseSuccess record.
 */
package com.cydalin.userinfo.activity

import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.cydalin.userinfo.R
import com.cydalin.userinfo.utils.AdjustHelper
import com.cydalin.wutsapper.billing.BillingHelper
import com.cydalin.wutsapper.billing.event.EventManager
import order.OrderManager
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
import org.json.JSONException
import org.json.JSONObject

internal class PurchasesUpdatedHandler(
    private val purchaseList: MutableList<Purchase>?,
    private val activity: UserCenterActivity,
) {
    fun invokeSuspend() {
        // Holds the purchase reported as the success. It is set only by a product matching the
        // pending sku id or by "lifetime", and a later match overwrites an earlier one.
        var userSkuId: Purchase? = null
        if (!purchaseList.isNullOrEmpty()) {
            for ((_, purchase) in purchaseList.withIndex()) {
                KLog.e("Billing", "purchase：json: $purchase")
                KLog.e("Billing", "acc: ${purchase.accountIdentifiers?.a()}")

                if (purchase.e() == Purchase.PurchaseState.PURCHASED) {
                    //判断支付状态：真正已支付，且允许consume 消费
                    SaveUtils.saveIsBuySku(true)
                    if (getBillingDialog(activity) != null && getBillingDialog(activity)?.isShowing() == true) {
                        getBillingDialog(activity)?.dismiss()
                    }
                    val skuIds = purchase.products
                    // Consumption is requested once per purchase, before its product ids are
                    // processed.
                    getBillingManagerFactory(activity).consumeAsync(purchase.purchaseToken)
                    if (skuIds.isNotEmpty()) {
                        for ((_: Int, skuId: String) in skuIds.withIndex()) {
                            OrderManager.getInstance().saveOrder(skuId, purchase.c(), purchase.i())
                            // Each product id updates the status from the previous value, so with
                            // several ids the result depends on their order.
                            setMembershipStatus(activity, BillingHelper.getPurchaseStatus(skuId, getMembershipStatus(activity)))
                            if (!skuId.contains("gb_wutsapper")) {
                                parseGoogleOrderStatic(activity, purchase)
                            }
                            // A match with the pending sku id counts only while a redirect buy is
                            // pending; "lifetime" is captured regardless.
                            if (skuId == getSkuId(activity)) {
                                if (isRedirectBuyPending(activity)) {
                                    userSkuId = purchase
                                }
                            }
                            if (skuId.equals("lifetime")) {
                                KLog.d("use all time sku:$skuId")
                                userSkuId = purchase
                                // Int.MAX_VALUE parses to a positive number below, so this entry
                                // alone marks the user purchased now and on later updates.
                                EncryptedFileUtil.writeToEncryptedFile("${Int.MAX_VALUE}")
                            }
                        }
                    }
                }
            }
        }
        // Falls back to -1 when the content does not parse. For example, "2147483647" gives
        // versionCode > 0, which sets purchased and status 0.
        val versionCode = StringUtils.toInt(EncryptedFileUtil.readEncryptedFile(), -1)
        if (versionCode > 0) {
            setPurchased(activity, true)
            setMembershipStatus(activity, 0)
        }
        // Users who are not purchased only get a login state refresh; everything below needs the
        // purchased flag.
        if (!isPurchased(activity)) {
            refreshLoginStateStatic(activity)
        } else {
            // A negative status with no positive file value skips the header update, but the
            // pending-buy handling below still runs.
            if (getMembershipStatus(activity) >= 0 || versionCode > 0) {
                activity.findViewById<ImageView>(R.id.ivUserCenterHead).setImageResource(R.mipmap.icon_user_head_had_login);
                activity.findViewById<TextView>(R.id.tvUserEmail).text =
                    activity.getString(R.string.google_user)
                applyMemberLayout(activity, true)
                refreshLoginStateStatic(activity)
            }
            if (isRedirectBuyPending(activity)) {
                // Success events need both a pending sku id and a purchase captured in the loop.
                // Otherwise only the flag reset and the Purchase_Done event follow.
                if (!TextUtils.isEmpty(getSkuId(activity)) && userSkuId != null) {
                    val skuDetails = getProductDetailsMap(activity)[getSkuId(activity)]
                    // The AppsFlyer, Adjust and Firebase events need cached details for the sku;
                    // without them the coupon and subscription events are still sent.
                    skuDetails?.let {
                        AppFlyerEventHelper.addBuySuccessActionToFlyer(
                            getActivityContext(activity),
                            skuDetails,
                            userSkuId
                        )
                        AdjustHelper.uploadTrackEvent(userSkuId, skuDetails)
                        FirebaseAnalyticsUtil.sendEvent("Yearly_subscribe_success", skuDetails)
                        FirebaseAnalyticsUtil.sendEvent("In_app_purchase_success", skuDetails)
                    }
                    SaveUtils.saveLeaveCouponPercent(-1)
                    /**
                     * 按领取的优惠券折扣统计订阅成功事件
                     */
                    val hadReceiveCouponPercent = SaveUtils.hadReceiveCouponPercent()
                    KLog.d("LeaveUserCouponDialog percent=$hadReceiveCouponPercent")
                    // Maps the stored coupon percent to its event, so 20 sends
                    // Purchase_80_Success; other values send nothing, and the value is reset to -1
                    // afterwards.
                    when (hadReceiveCouponPercent) {
                        10 -> {
                            DataAnalyticsUtil.sendEvent("Purchase_90_Success")
                        }

                        20 -> {
                            DataAnalyticsUtil.sendEvent("Purchase_80_Success")
                        }

                        30 -> {
                            DataAnalyticsUtil.sendEvent("Purchase_70_Success")
                        }
                    }
                    SaveUtils.saveHadReceiveCouponPercent(-1)
                    activity.sendEvent("Subscribed_User", "")
                    activity.sendEvent(
                        "Subscribed_Sku",
                        getSkuId(activity)
                    )
                }
                // Cleared for every pending redirect, whether or not a success was captured.
                setPurchaseFlowInProgress(activity, false)
                activity.sendEvent(
                    AppAnalytics.Personal_Center_Purchase_Done,
                    when (getMembershipStatus(activity)) {
                        1 -> "wa"
                        2 -> "wb"
                        else -> "wawb"
                    }
                )
                try {
                    val purchaseSuccessObject = JSONObject()

                    // BasePlanID prefers the saved plan id and otherwise uses the first product id
                    // of the captured purchase.
                    if (!StringUtils.isEmpty(SaveUtils.getBuySkuPlanId())) {
                        purchaseSuccessObject.put("BasePlanID", SaveUtils.getBuySkuPlanId())
                    } else {
                        purchaseSuccessObject.put("BasePlanID", userSkuId!!.products[0])
                    }
                    purchaseSuccessObject.put(
                        "Campaign",
                        EventManager.getInstance(UIUtils.getContext()).testPlanTitle
                    )
                    purchaseSuccessObject.put("SkuID", userSkuId!!.products[0])
                    purchaseSuccessObject.put("order_num", userSkuId.b())
                    purchaseSuccessObject.put(
                        "Me",
                        ""
                    )
                    purchaseSuccessObject.put("action", "Me")
                    SparrowAnalytics.getInstance()
                        .collect("PurchaseSuccess", purchaseSuccessObject)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Sends the saved dialog show count as a string after the purchase record.
                val count: Int = SaveUtils.getBillDialogShowCount()
                AppAnalyticsUtil.getInstance()
                    .collectEvent("PurchaseTimes", count.toString() + "")
            }
        }
    }
}
