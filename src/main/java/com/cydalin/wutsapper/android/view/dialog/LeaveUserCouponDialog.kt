/*
 * Shows a bottom coupon dialog whose image and analytics event depend on the stored leave-coupon
 * percent, with a countdown for a two-hour window measured from a stored start time. initView sets
 * up the image and buttons, then either dismisses at once when no time is left or starts the
 * countdown. formatTime renders one hh:mm:ss step on the main thread, then schedules the next step
 * one second later.
 */
package com.cydalin.wutsapper.android.view.dialog

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.cydalin.wutsapper.android.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import mt.cydalin.baselibrary.dialog.BaseDialog
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * Android版离开页弹的优惠push
 */
class LeaveUserCouponDialog(context: Context) : BaseDialog(context, R.style.CydalinBase_Dialog_Bottom) {
    override fun initView(containView: View) {
        val percent = SaveUtils.getLeaveCouponPercent()
        KLog.d("LeaveUserCouponDialog percent=$percent")
        // Only 30 and 20 have their own branch; any other stored value falls to the else branch.
        when (percent) {
            30 -> {
                DataAnalyticsUtil.sendEvent("Discount_70_Page")
                containView.findViewById<ImageView>(R.id.ivCouponPercent)
                    .setImageResource(R.drawable.wutsapper_user_coupon_90_percent)
            }
            20 -> {
                DataAnalyticsUtil.sendEvent("Discount_80_Page")
                containView.findViewById<ImageView>(R.id.ivCouponPercent)
                    .setImageResource(R.drawable.wutsapper_user_coupon_80_percent)
            }
            else -> {
                DataAnalyticsUtil.sendEvent("Discount_90_Page")
                containView.findViewById<ImageView>(R.id.ivCouponPercent)
                    .setImageResource(R.drawable.wutsapper_user_coupon_70_percent)
            }
        }
        containView.findViewById<ImageButton>(R.id.imbClose).setOnClickListener {
            dismiss()
        }
        containView.findViewById<TextView>(R.id.btnReceiveCoupon).setOnClickListener {
            // The percent saved here is the one read when the view was built, and both values are
            // stored before onConfirm runs.
            SaveUtils.saveHadReceiveCouponPercent(percent)
            SaveUtils.saveBuyDialogLeaveCouponTime(System.currentTimeMillis())
            onConfirm()
        }
        // Seconds left in the window are 7200 minus the whole seconds since the stored start; a
        // start 600 s ago gives 6600.
        val remainTime =
            (2 * 60 * 60) - (System.currentTimeMillis() - SaveUtils.getStartLeaveCouponTime()) / 1000
        if (remainTime <= 0) {
            this.dismiss()
        } else {
            // The first rendered value is already one second below the computed remainder.
            formatTime(remainTime - 1)
        }
    }

    private fun formatTime(remainTime: Long) {
        GlobalScope.async {
            withContext(Dispatchers.Main) {
                if (isActive && isShowing) {
                    // Splits the seconds into fields: 3725 gives hour 1, min 2 and second 5, shown
                    // as 01, 02 and 05.
                    val hour = (remainTime / 60 / 60).toInt()
                    val remain = remainTime - hour * 60 * 60
                    val min = remain / 60
                    val second = remainTime - hour * 60 * 60 - min * 60
                    contentView.findViewById<TextView>(R.id.tvCouponTimeHour).text =
                        if (hour < 10) "0$hour" else "$hour"
                    contentView.findViewById<TextView>(R.id.tvCouponTimeMinute).text =
                        if (min < 10) "0$min" else "$min"
                    contentView.findViewById<TextView>(R.id.tvCouponTimeSecond).text =
                        if (second < 10) "0$second" else "$second"
                }
            }
            // The countdown continues only while the dialog is showing. Each step starts a new
            // coroutine after a one-second delay instead of looping inside this one.
            if (this@async.isActive && isShowing) {
                delay(1000L)
                formatTime(remainTime - 1)
            }
        }
    }

}
