/*
 * Holds the app's billing rules, with no state of its own. It builds the subscription and one-time
 * SKU lists from the configured yearly gold SKU and the EventManager lifetime SKUs, and maps a
 * discount percent to an offer id. It decides from a purchase status and a transaction type, by
 * default the one saved in SaveUtils, whether access is granted. It also turns a SKU plus a raw
 * status into the status code those checks expect, and rewrites a price string to end in .99.
 */
package com.cydalin.wutsapper.billing

import com.cydalin.wutsapper.billing.event.EventManager

import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils

object BillingHelper {
    fun getSkuListByType(type: Int, isSub: Boolean = false): ArrayList<String> {
        // Builds a new one-element list holding the configured yearly gold SKU.
        return arrayListOf(
            AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY()
        )
    }
    /**
     * 按当前SKU的后缀选择一次性购买的SKU，并加上终身套餐
     */
    fun getInAppSkuListByType(): ArrayList<String> {
        val skuList = ArrayList<String>()
        // When the yearly SKU has no "_number", only the lifetime SKUs are returned. For
        // "gold_number_80" the list starts with "wutsapper_transfer_number_1" and then
        // "80_wutsapper_transfer_number_1".
        if (AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY().contains("_number")) {
            skuList.add("wutsapper_transfer_number_1")
            skuList.add(
                when {
                    AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY().endsWith("90") -> {
                        "90_wutsapper_transfer_number_1"
                    }
                    AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY().endsWith("80") -> {
                        "80_wutsapper_transfer_number_1"
                    }
                    AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY().endsWith("70") -> {
                        "70_wutsapper_transfer_number_1"
                    }
                    else -> {
                        "wutsapper_transfer_number_1"
                    }
                }
            )
        }
        // Lifetime SKUs are appended last for every configuration.
        skuList.addAll(EventManager.getInstance(UIUtils.getContext()).lifeTimeSku)
        return skuList
    }

    /**
     * 获取优惠券工具和编号
     */

    fun getCouponOfferId(percent: Int): String {
        // For example, 20 gives "discount-80" and 30 gives "discount-70". Any other value, 10
        // included, gives "discount-90".
        return when (percent) {
            20 -> "discount-80"

            30 -> "discount-70"

            else -> "discount-90"
        }
    }

    /**
     * 根据交易方式判断是否已购买
     */
    fun isPurchaseSuccess(
        purchaseStatus: Int,
        transType: Int = SaveUtils.getTransType()
    ): Boolean {
        // Types 0 and 3 accept status 0 or 1, type 1 accepts 0 or 2, and type 2 accepts only 3.
        // Any other type returns false. Because && binds tighter than ||, the unbracketed last
        // clause groups as one pair.
        return ((transType == 0 || transType == 3) && (purchaseStatus == 0 || purchaseStatus == 1))
                || (transType == 1 && (purchaseStatus == 0 || purchaseStatus == 2))
                || transType == 2 && purchaseStatus == 3
    }
    fun isPurchaseSuccessOrFreeTime(
        purchaseStatus: Int, freeTrial: Int,
        transType: Int = SaveUtils.getTransType(),
    ): Boolean {
        // The rules are the same as isPurchaseSuccess except for two cases: a freeTrial of 1 also
        // grants access for types 0 and 3, and type 2 accepts status 0 as well as 3.
        return ((transType == 0 || transType == 3) && (purchaseStatus == 0 || purchaseStatus == 1))
                || ((transType == 0 || transType == 3) && (freeTrial == 1))
                || (transType == 1 && (purchaseStatus == 0 || purchaseStatus == 2))
                || transType == 2 && (purchaseStatus == 0 || purchaseStatus == 3)
    }


    /**
     * 根据SKU和交易方式计算购买状态
     * 含通用的终身套餐
     **/
    fun getPurchaseStatus(
        it: String,
        purchaseStatus: Int,
        transType: Int = SaveUtils.getTransType()
    ): Int {
        // Branches are tried top-down. SKUs containing "_number", "gb_wutsapper" or "lifetime"
        // always take the first branch, whatever purchaseStatus is.
        val status: Int = when {
            (purchaseStatus == 0 || it.contains("_number") || it.contains("gb_wutsapper") || it.contains("lifetime")) -> {
                // For example, "x_number" with status 2 gives 0 and with any other status gives 1.
                when {
                    (it.contains("_number")) -> {
                        if (purchaseStatus == 2) 0 else 1
                    }
                    (transType == 2 && it.contains("gb_wutsapper")) -> 3
                    it.contains("lifetime") -> 0
                    else -> purchaseStatus
                }
            }
            (it.contains("wb_") && !it.contains("wa_")) || it.contains("wb_add_wa_") -> {
                // Statuses reaching here are never 0. For example, "wb_month" with 1 gives 0, and
                // with 3 gives 2.
                if (purchaseStatus == 1) 0 else 2
            }
            !it.contains("wb_") || it.contains("wa_add_wb_") -> {
                // For example, "gold_year" with 2 gives 0, and with 1 or 3 gives 1.
                if (purchaseStatus == 2) 0 else 1
            }
            else -> purchaseStatus
        }
        // A SKU containing "wa_wb_" always ends as 0, overriding every branch above.
        return if (it.contains("wa_wb_")) 0 else status
    }

    // 将价格的小数部分替换为 .99
    fun formatPriceTo99(originPrice: String):String {
        val split = originPrice.split(".")
        // For example, "12.49" becomes "12.99". "12" and "1.2.3" come back unchanged because they
        // do not split into exactly two parts.
        return if (split.size==2)split[0]+".99"  else originPrice
    }

}
