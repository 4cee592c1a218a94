package com.cydalin.wutsapper.billing

import android.Manifest
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.cydalin.userinfo.utils.UserUtils
import com.cydalin.wutsapper.android.MyApplication
import com.cydalin.wutsapper.android.R
import com.cydalin.wutsapper.android.ScreenWalker
import com.cydalin.wutsapper.android.StandIns
import com.cydalin.wutsapper.android.billing.dialog.BillingMonthSplashDialog
import java.time.Duration
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.EncryptedFileUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ReportApi

/** The purchase rules the transfer rests on, with purchases a test makes (nothing is sold here). */
@RunWith(RobolectricTestRunner::class)
class PurchaseRulesTest {
    private val walker = ScreenWalker(print = false)

    @Before
    fun setUp() {
        StandIns.start()
        // Nobody signed in and no visitor, as on a new install (another test may have left them).
        UserUtils.clearUserInfo()
        PlayStore.answered()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES
        )
        val prefs = SaveUtils.getInstance(app)
        listOf("DiscountNumber", "is_buy_some_sku", "is_buy_some_history_sku", "BuySkuPlanId",
            "BuySkuPlanIdToken", "UserBuySkuId", "visitor_id").forEach { prefs.remove(it) }
        prefs.putBoolean("licence_pass_240228", true)
    }

    @Test
    fun statusPerProductAndTransferType() {
        // The status a product gives (0 both apps, 1 WhatsApp, 2 Business, 3 GB) and whether it
        // unlocks a transfer of each type (0 WhatsApp, 1 Business, 2 GB, 3 Google Drive).
        val status = { sku: String, transType: Int -> BillingHelper.getPurchaseStatus(sku, -1, transType) }
        assertEquals(0, status("wa_wb_wutsapper_annual_subscription", 1))
        assertEquals(1, status("wutsapper_annual_subscription", 0))
        assertEquals(2, status("wb_wutsapper_annual_subscription", 1))
        assertEquals(3, status("gb_wutsapper_subscription", 2))
        assertEquals(0, status("lifetime", 1))
        // A bought number of transfers counts for WhatsApp; a WhatsApp buyer adding Business gets both.
        assertEquals(1, status("wutsapper_transfer_number_3", 0))
        assertEquals(0, BillingHelper.getPurchaseStatus("wb_add_wa_wutsapper_subscription", 1, 1))

        assertTrue(BillingHelper.isPurchaseSuccess(0, 1))
        assertTrue(BillingHelper.isPurchaseSuccess(1, 3))
        assertFalse(BillingHelper.isPurchaseSuccess(1, 1))
        assertFalse(BillingHelper.isPurchaseSuccess(2, 0))
        assertFalse(BillingHelper.isPurchaseSuccess(0, 2))
        assertTrue(BillingHelper.isPurchaseSuccess(3, 2))
        // The free time counts for WhatsApp and Google Drive transfers only.
        assertTrue(BillingHelper.isPurchaseSuccessOrFreeTime(-1, 1, 0))
        assertTrue(BillingHelper.isPurchaseSuccessOrFreeTime(-1, 1, 3))
        assertFalse(BillingHelper.isPurchaseSuccessOrFreeTime(-1, 1, 1))
        assertFalse(BillingHelper.isPurchaseSuccessOrFreeTime(-1, 0, 0))
    }

    @Test
    fun aStorePurchaseWhoseSignatureCannotBeCheckedIsNotBought() {
        val home = walker.start() as FragmentActivity
        settle()
        val sku = AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY()
        // The billing client reports a purchase; the public key stays empty, so it can't be verified.
        billingManager().onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            listOf(PlayStore.purchase(sku, "tok-unverified"))
        )
        settle()
        assertFalse(SaveUtils.isBuySku())
        assertTrue(ReportApi.orders().none { it.getString("sku") == sku && it.getString("purchase_data").contains("tok-unverified") })
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.layoutVipEntry).visibility)
    }

    @Test
    fun aPurchaseDeliveredDuringTheBuyFlowIsBoughtRecordedAndItsCreditsCannotBeKeptHere() {
        PlayStore.answered(PlayStore.subscription())
        val home = walker.start() as FragmentActivity
        walker.idleUntil("the buy page") { buyPage(home) != null }
        buyPage(home)!!.requireView().findViewById<View>(R.id.quarterlyOption).performClick()
        // The store delivers (verified) purchases to the listeners by tag before the flow ends.
        val sku = AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY()
        MyApplication.getInstance().billingManager!!.onPurchasesUpdated(
            listOf(PlayStore.purchase(sku, "tok-plan"), PlayStore.purchase("wutsapper_transfer_number_3", "tok-number", 2))
        )
        assertTrue(SaveUtils.isBuySku())
        // Each purchase goes to the report host as an order.
        walker.idleUntil("the orders") { ReportApi.orders().count { it.getString("purchase_data").contains("tok-") } >= 2 }
        val skus = ReportApi.orders().filter { it.getString("purchase_data").contains("\"tok-") }.map { it.getString("sku") }
        assertTrue(skus.containsAll(listOf(sku, "wutsapper_transfer_number_3")))
        // The transfers bought (3 x 2) go to the encrypted counter, which needs the Android
        // keystore: there is none, so the counter stays unreadable and counts as no credit.
        assertEquals(-1, StringUtils.toInt(EncryptedFileUtil.readEncryptedFile(), -1))
    }

    private fun buyPage(home: FragmentActivity) = home.supportFragmentManager.fragments
        .filterIsInstance<BillingMonthSplashDialog>().firstOrNull { it.isDialogShowing() }

    /** The app's BillingManager: the billing client's PurchasesUpdatedListener. */
    private fun billingManager(): BillingManager {
        val factory = MyApplication.getInstance().billingManager!!
        return BillingManagerFactory::class.java.getDeclaredField("mBillingManager")
            .apply { isAccessible = true }.get(factory) as BillingManager
    }

    private fun settle() {
        repeat(8) {
            walker.idle(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }
}
