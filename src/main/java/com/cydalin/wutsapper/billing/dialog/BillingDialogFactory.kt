package com.cydalin.wutsapper.billing.dialog

import android.content.Context

/**
 * The purchase sheets the buy screens show: the plan sheet (monthly / quarterly / lifetime) and
 * the discount sheet offered when the plan sheet is closed without buying.
 */
object BillingDialogFactory {

    fun createBillingDialog(context: Context): BillingBaseDialog = BillingMonthDialog(context)

    fun createDiscountDialog(context: Context): BillingBaseDialog = BillingCouponDialogV2(context)

    fun billingDialog(context: Context): BillingBaseDialog = createBillingDialog(context)

    fun createDialog(context: Context): BillingBaseDialog = createBillingDialog(context)

    fun discountDialog(context: Context): BillingBaseDialog = createDiscountDialog(context)
}
