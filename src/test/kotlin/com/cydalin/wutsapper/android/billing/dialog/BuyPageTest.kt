package com.cydalin.wutsapper.android.billing.dialog

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.cydalin.wutsapper.android.MyApplication
import com.cydalin.wutsapper.android.R
import com.cydalin.wutsapper.android.ScreenWalker
import com.cydalin.wutsapper.android.StandIns
import com.cydalin.wutsapper.billing.PlayStore
import com.cydalin.wutsapper.billing.dialog.BillingFragmentDialog
import java.time.Duration
import java.util.Locale
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.SaveUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Buying on the home: the full-screen buy page of the home's start and of its VIP entry, and the
 * discount dialog offered when the page is closed. There is no Play Store here: the billing client
 * connects to nothing, so every purchase it is asked for fails and nothing is bought.
 */
@RunWith(RobolectricTestRunner::class)
class BuyPageTest {
    private val walker = ScreenWalker(print = false)
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        StandIns.start()
        PlayStore.answered()
        val app = RuntimeEnvironment.getApplication()
        // A returning user: the licence was accepted and the permissions granted on an earlier start.
        shadowOf(app).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES
        )
        // SaveUtils keeps its preferences between tests: start from nothing bought or chosen.
        val prefs = SaveUtils.getInstance(app)
        listOf("DiscountNumber", "is_buy_some_sku", "is_buy_some_history_sku", "BuySkuPlanId",
            "BuySkuPlanIdToken", "UserBuySkuId", "Bill_Show_Total_Number").forEach { prefs.remove(it) }
        prefs.putBoolean("licence_pass_240228", true)
    }

    @After
    fun tearDown() = Locale.setDefault(locale)

    @Test
    fun withoutAStoreTheHomeAndItsVipEntryShowNoBuyPage() {
        val home = walker.start() as FragmentActivity
        settle()
        val billing = MyApplication.getInstance().billingManager!!
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, billing.billingClientResponseCode)
        assertNull(buyPage(home))

        val vip = home.findViewById<View>(R.id.layoutVipEntry)
        assertEquals(View.VISIBLE, vip.visibility)
        vip.performClick()
        settle()
        // The plans are asked for again; the client has none, and the page stays closed.
        assertNull(buyPage(home))
        assertFalse(SaveUtils.isBuySku())
    }

    @Test
    fun theStartShowsTheStorePlansAndBuyingOneFailsUnpaid() {
        PlayStore.answered(PlayStore.subscription())
        val home = walker.start() as FragmentActivity
        val page = waitForBuyPage(home)
        val view = page.requireView()
        assertEquals("$ 4.99", view.text(R.id.monthlyPrice))
        assertEquals("$ 3.33", view.text(R.id.priceView))
        assertEquals("Total: $ 9.99", view.text(R.id.quarterlyTotal))

        view.findViewById<View>(R.id.monthlyOption).performClick()
        // The monthly plan of the store's product went to the billing client...
        assertEquals(AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY(), SaveUtils.getBuySkuId())
        assertEquals("region-b-month", SaveUtils.getBuySkuPlanId())
        assertEquals("tok-b-month", SaveUtils.getBuyToken())
        settle()
        // ...which could not start the purchase flow: nothing counted as shown or bought.
        assertEquals(0, SaveUtils.getBillDialogShowCount())
        assertFalse(SaveUtils.isBuySku())
        assertEquals(1, SaveUtils.getInstance().getInt("DiscountNumber", 0))
    }

    @Test
    fun closingThePageAfterTwoBuyTapsOffersTheDiscountWithItsCountdown() {
        PlayStore.answered(PlayStore.subscription())
        val home = walker.start() as FragmentActivity
        var page = waitForBuyPage(home)
        page.requireView().findViewById<View>(R.id.monthlyOption).performClick()
        settle()
        page.requireView().findViewById<View>(R.id.closeButton).performClick()
        settle()
        // One buy tap: closing offers no discount yet.
        assertNull(couponDialog(home))

        home.findViewById<View>(R.id.layoutVipEntry).performClick()
        page = waitForBuyPage(home)
        page.requireView().findViewById<View>(R.id.monthlyOption).performClick()
        settle()
        page.requireView().findViewById<View>(R.id.closeButton).performClick()
        walker.idleUntil("the discount dialog") { couponDialog(home) != null }
        val coupon = couponDialog(home)!!.dialog!!
        // The monthly win-back offer: 2.49 for the first month instead of 4.99.
        assertEquals("50%OFF", coupon.findViewById<TextView>(R.id.discountText).text.toString())
        val before = countdown(coupon)
        Thread.sleep(1200)
        walker.idle(Duration.ofMillis(200))
        assertNotEquals(before, countdown(coupon))

        coupon.findViewById<View>(R.id.buyButton).performClick()
        assertEquals("tok-d-month-winback", SaveUtils.getBuyToken())
        settle()
        assertNull(couponDialog(home))
        assertFalse(SaveUtils.isBuySku())
    }

    @Test
    fun inRussiaThePagePaysOnTheWebAndClosingOffersNoDiscount() {
        Locale.setDefault(Locale("ru", "RU"))
        PlayStore.answered(PlayStore.subscription())
        SaveUtils.getInstance().putInt("DiscountNumber", 2)
        val home = walker.start() as FragmentActivity
        val page = waitForBuyPage(home)
        // Prices in roubles from the app's own list, not from the store.
        assertEquals("${SaveUtils.getRussiaMonthPrice().toInt()}.00 ₽", page.requireView().text(R.id.monthlyPrice))

        page.requireView().findViewById<View>(R.id.monthlyOption).performClick()
        val checkout = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertTrue(checkout.dataString!!.contains("sku_id=24171003"))
        assertEquals("", SaveUtils.getBuySkuId())

        page.requireView().findViewById<View>(R.id.closeButton).performClick()
        settle()
        assertNull(couponDialog(home))
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun buyPage(home: FragmentActivity) = home.supportFragmentManager.fragments
        .filterIsInstance<BillingMonthSplashDialog>().firstOrNull { it.isDialogShowing() }

    private fun couponDialog(home: FragmentActivity) = home.supportFragmentManager.fragments
        .filterIsInstance<BillingFragmentDialog>().firstOrNull { it.dialog?.isShowing == true }

    private fun countdown(dialog: android.app.Dialog) = listOf(R.id.hourText, R.id.minuteText, R.id.secondText)
        .joinToString(":") { dialog.findViewById<TextView>(it).text.toString() }

    private fun waitForBuyPage(home: FragmentActivity): BillingMonthSplashDialog {
        walker.idleUntil("the buy page") { buyPage(home) != null }
        return buyPage(home)!!
    }

    /** Lets the app's background work (product queries, the page's 200 ms delay) and the main thread run. */
    private fun settle() {
        repeat(8) {
            walker.idle(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }
}
