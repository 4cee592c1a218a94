/*
 * Holds the settings for a sale window and checks whether the current time falls inside it.
 * newInstance builds the bean from the JSON string that SaveUtils.getSaleInfo returns. If that
 * string is missing, empty or unparsable, it falls back to a default bean whose zero times make
 * isSaleTime false. toString writes the same fields back as JSON.
 */
package com.cydalin.wutsapper.billing.event

import mt.cydalin.baselibrary.utils.JSONUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class SaleBean {
    var enable = false
    var countdown_hour = 0
    var end_time = 0
    var start_time = 0

    fun isSaleTime(): Boolean {
        if (start_time == 0 || end_time == 0 || start_time > end_time) {
            return false
        }
        // Times are in Unix seconds and both ends count, so start 1000, end 2000 and now 2000
        // gives true.
        val currentTime: Long = System.currentTimeMillis() / 1000
        val isSaleTime = (currentTime in start_time..end_time)
        KLog.e("SaleBean", "isSaleTime: saleTime = $isSaleTime currentTime = $currentTime start_time = $start_time end_time = $end_time")
        return isSaleTime
    }

    override fun toString(): String {
        return "{" +
                "\"countdown_hour\":" + countdown_hour +
                ",\"enable\":" + enable +
                ",\"end_time\":" + end_time +
                ",\"start_time\":" + start_time +
                '}'
    }

    companion object {
        @JvmStatic
        fun newInstance(): SaleBean {
            val saleBeanString = SaveUtils.getSaleInfo()
            if (saleBeanString == null || saleBeanString.isEmpty()) {
                return SaleBean()
            } else {
                val saleBean = JSONUtils.parseObject(saleBeanString, SaleBean::class.java)
                return saleBean ?: SaleBean()
            }
        }
    }
}
