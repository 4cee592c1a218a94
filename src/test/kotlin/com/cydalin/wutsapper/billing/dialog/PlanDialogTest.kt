/*
 * Builds the plan dialog through BillingDialogFactory on a home started by ScreenWalker, then
 * checks the prices it derives from a store product and the callback events its taps produce.
 * Calls follow a fixed order: setup gives the host and callback, setupPlans gives the products,
 * and showIn displays the dialog. The callback appends one string per event to chosen, so a single
 * list equality checks both which events fired and in what order.
 */
package com.cydalin.wutsapper.billing.dialog

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.cydalin.wutsapper.android.R
import com.cydalin.wutsapper.android.ScreenWalker
import com.cydalin.wutsapper.android.StandIns
import com.cydalin.wutsapper.billing.PlayStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The plan dialog (monthly / quarterly / lifetime) that the buying screens (user centre,
 * data page, connect and transfer-type pages, to-Android payment) open through
 * BillingDialogFactory, shown here for a screen of the running app as those screens set it up.
 */
@RunWith(RobolectricTestRunner::class)
class PlanDialogTest {
    private val walker = ScreenWalker(print = false)
    /**
     * JUnit makes a new instance for each test, so chosen starts empty every time.
     */
    private val chosen = ArrayList<String>()
    private val callback = object : BillingBaseDialog.BillingDialogCallback {
        // Joins SKU, offer token and tag, e.g. "<productId> tok-b-month Monthly".
        override fun onBuy(buySku: String, token: String, tag: String) { chosen.add("$buySku $token $tag") }
        override fun onCancel() { chosen.add("cancel") }
        override fun onLogin() { chosen.add("login") }
        override fun onUnsupportedLogin() { chosen.add("unsupported login") }
    }

    @Before
    fun setUp() {
        StandIns.start()
    }

    @Test
    fun showsTheStorePlansAndReportsTheChosenOne() {
        val host = walker.start() as FragmentActivity
        val product = PlayStore.subscription()
        val dialog = BillingDialogFactory.createBillingDialog(host)
        dialog.setup(host, callback, false)
        // The product map is keyed by productId, the same id the product itself reports.
        dialog.setupPlans(emptyList(), hashMapOf(product.productId to product), true, false, false, 0)
        assertFalse(dialog.isPricesEmpty())
        dialog.showIn(host.supportFragmentManager, "")
        walker.idle()
        assertTrue(dialog.isShowing())
        val sheet = dialog.fragment().dialog!!
        assertEquals("$ 4.99", sheet.findViewById<TextView>(R.id.monthlyPrice).text.toString())
        // The quarterly base plan costs 9.99, shown per month as 9.99 / 3 = 3.33 and as a total of
        // 9.99.
        assertEquals("$ 3.33", sheet.findViewById<TextView>(R.id.quarterlyMonthlyPrice).text.toString())
        assertEquals("Total: $ 9.99", sheet.findViewById<TextView>(R.id.quarterlyTotalPrice).text.toString())

        // Each item tap reports its base plan's offer token, and the close button reports a
        // cancel.
        sheet.findViewById<View>(R.id.monthlyItem).performClick()
        sheet.findViewById<View>(R.id.quarterlyItem).performClick()
        sheet.findViewById<View>(R.id.closeButton).performClick()
        walker.idle()
        assertEquals(
            listOf("${product.productId} tok-b-month Monthly", "${product.productId} tok-b-quarter Quarterly", "cancel"),
            chosen
        )
        assertFalse(dialog.isShowing())
    }

    @Test
    fun withoutProductsItReportsNoPrices() {
        val host = walker.start() as FragmentActivity
        val dialog = BillingDialogFactory.createDialog(host)
        dialog.setup(host, callback, false)
        dialog.setupPlans(emptyList(), hashMapOf(), true, false, false, 0)
        // The callers then keep it closed (or retry with their defaults).
        assertTrue(dialog.isPricesEmpty())
        // setupPlans alone never shows the dialog; only showIn does.
        assertFalse(dialog.isShowing())
        // A plan tapped without products buys nothing.
        (dialog as BillingMonthDialog).purchaseMonthly()
        // With an empty product map, purchaseMonthly calls none of the callback's methods.
        assertEquals(emptyList<String>(), chosen)
    }
}
