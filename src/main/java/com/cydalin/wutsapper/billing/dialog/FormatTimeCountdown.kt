package com.cydalin.wutsapper.billing.dialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import mt.cydalin.baselibrary.utils.SaveUtils

/**
 * One tick of the coupon countdown: updates the text on the main thread,
 * then continues with the next second.
 */
internal class FormatTimeCountdown(private val timeOut : Long, private val dialog : BillingCouponDialog?) {

    suspend operator fun invoke() = coroutineScope {
        // The countdown text is on a view, so it is updated on the main dispatcher.
        withContext(Dispatchers.Main) {
            FormatTimeCheck(timeOut, dialog)()
        }
        // Stops before the next tick if cancelled during the update.
        if (isActive) {
            delay(1000L)
            if (timeOut <= 0L) {
                // countdown ran out: remember when and start over
                SaveUtils.saveBuyDialogLeaveCouponTime(System.currentTimeMillis())
                // Restarts at 7199 seconds, one second under two hours (7200).
                dialog?.formatTime(7199L)
            } else {
                // Counts down one per second, so 2 shows 1, then 0, then resets.
                dialog?.formatTime(timeOut - 1L)
            }
        }
    }
}
