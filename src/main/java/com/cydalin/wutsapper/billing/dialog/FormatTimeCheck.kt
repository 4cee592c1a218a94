package com.cydalin.wutsapper.billing.dialog

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive

/**
 * Shows the remaining countdown on the dialog, as long as the scope is still active.
 */
internal class FormatTimeCheck(private val timeOut : Long, private val dialog : BillingCouponDialog?) {

    suspend operator fun invoke() = coroutineScope {
        // Skips the text update once the surrounding coroutine has been cancelled.
        if (isActive) {
            dialog?.setCountdownText(timeOut)
        }
    }
}
