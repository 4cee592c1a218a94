/*
 * A LinearLayoutCompat that inflates view_countdown and shows a remaining time as HH, MM and SS in
 * three text views. runCountdown launches a coroutine that shows the seconds left on the main
 * thread, waits one second, then calls itself with one second less. At zero it records the current
 * time through SaveUtils and starts a new day-long cycle. Each tick goes on only while guard is
 * set and its canCountdown returns true, checked both before drawing and before waiting.
 */
package com.cydalin.wutsapper.billing.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat

import com.cydalin.wutsapper.billing.R

import ext.inflate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mt.cydalin.baselibrary.utils.SaveUtils

/**
 * 倒计时组件
 *
 */
class CountdownView : LinearLayoutCompat {

    interface CountdownGuard {
        fun canCountdown(): Boolean
    }

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        initView(context, attrs)
    }

    private var hourView: AppCompatTextView? = null
    private var minuteView: AppCompatTextView? = null
    private var secondView: AppCompatTextView? = null

    private var guard: CountdownGuard? = null

    private fun runCountdown(timeOut: Long) {
        GlobalScope.launch {
            var timeOut1 = timeOut
            withContext(Dispatchers.Main) {
                val guardNow = guard
                if (guardNow == null || !isActive || !guardNow.canCountdown()) {
                    return@withContext
                }
                /*
                 * 刷新倒计时
                 */
                val hourInt = (timeOut1 / 60 / 60).toInt()
                // Splits the seconds into parts; 3725 gives hour 1, remain 125, minute 2 and
                // second 5, shown as 01:02:05.
                val remainLong = (timeOut1 - hourInt * 60 * 60)
                val minuteLong = remainLong / 60
                val secondLong = remainLong - 60 * minuteLong

                // Only one-digit values get a leading zero, so 100 hours or more show three
                // digits.
                val hourStr = if (hourInt < 10) "0$hourInt" else "$hourInt"
                val minuteStr = if (minuteLong < 10) "0$minuteLong" else "$minuteLong"
                val secondStr = if (secondLong < 10) "0$secondLong" else "$secondLong"
                hourView?.text = hourStr
                minuteView?.text = minuteStr
                secondView?.text = secondStr
            }

            val guardNow = guard ?: return@launch
            if (!isActive || !guardNow.canCountdown()) {
                return@launch
            }

            // delay suspends without blocking a thread, and each tick launches a new coroutine, so
            // the recursion does not grow the stack.
            delay(1000L)
            if (timeOut1 <= 0) {
                SaveUtils.saveBuyDialogIPhone15Time(System.currentTimeMillis())
                // 60*60*24-1 is 86399 seconds, so the next cycle first shows 23:59:59.
                runCountdown(60L * 60 * 24 - 1)
            } else {
                timeOut1 -= 1
                runCountdown(timeOut1)
            }
        }
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        inflate(R.layout.view_countdown, true)
    }
}
