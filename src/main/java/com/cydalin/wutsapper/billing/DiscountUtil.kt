/*
 * Sends one analytics page event per discount percent: 30, 20 and 10 map to the 70, 80 and 90
 * purchase pages, and any other percent sends nothing.
 */
package com.cydalin.wutsapper.billing

import mt.cydalin.baselibrary.utils.DataAnalyticsUtil

object DiscountUtil {
    @JvmStatic
    fun collectPercent(percent: Int) {
        when (percent) {
            30 -> {
                DataAnalyticsUtil.sendEvent("Purchase_70_Page")
            }
            20 -> {
                DataAnalyticsUtil.sendEvent("Purchase_80_Page")
            }
            10 -> {
                DataAnalyticsUtil.sendEvent("Purchase_90_Page")
            }
        }
    }
}
