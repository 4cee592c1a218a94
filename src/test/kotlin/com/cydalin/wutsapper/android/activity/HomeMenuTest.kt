/*
 * Drives the home screen through a ScreenWalker and reaches its main menu through the view binding
 * of its single ChooseTransferWayFragment. It checks that each menu button, the app chooser popup
 * and each toolbar item start the expected flow or screen. Before each test the licence is marked
 * as accepted, the chosen app and purchase preferences are cleared, and the click guard's static
 * timestamp is reset so the first tap is not swallowed. Flows with background work are awaited by
 * waitFor, and every tap after the first goes through tap so the 300 ms guard has passed.
 */
package com.cydalin.wutsapper.android.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import binding.FragmentChooseTransferWayBinding
import com.connection.R
import com.cydalin.googlecloud.Cloud2iosStepActivity
import com.cydalin.userinfo.activity.UserCenterActivity
import com.cydalin.wutsapper.android.ScreenWalker
import com.cydalin.wutsapper.billing.BillConstant
import com.ws.wutsandroid.activity.ToAndSelectTransTypeActivity
import mt.cydalin.baselibrary.activity.FeedbackActivity
import mt.cydalin.baselibrary.activity.WebActivity
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.ClickUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.TransAppUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs 3 to 5: the home's main menu, its app chooser and its toolbar menu. */
@RunWith(RobolectricTestRunner::class)
class HomeMenuTest {
    private val app = RuntimeEnvironment.getApplication()
    private val walker = ScreenWalker(print = false)

    @Before
    fun setUp() {
        // A returning user who accepted the licence, bought nothing and chose no other app
        // (SaveUtils keeps its preferences between tests).
        val prefs = SaveUtils.getInstance(app)
        prefs.putBoolean("licence_pass_240228", true)
        // SaveUtils keeps preferences across tests, so the @After cleanup also runs here to drop
        // what an earlier test class left.
        forgetChoiceAndPurchase()
        // The double-tap guard remembers the last tap of an earlier test's clock.
        ClickUtil::class.java.getDeclaredField("mLastClickTime").apply { isAccessible = true }.set(null, 0L)
    }

    /**
     * Runs after every test as well, so a chosen app or a purchase never carries over into the
     * next test's home.
     */
    @After
    fun forgetChoiceAndPurchase() {
        listOf("trans_whatsapp_type_int", "is_buy_some_sku").forEach { SaveUtils.getInstance(app).remove(it) }
    }

    @Test
    fun eachMenuButtonStartsItsFlow() {
        val home = walker.start()
        val menu = menu(home)
        // To iPhone: the flow looks for a WhatsApp backup, and this phone has none.
        menu.layoutToIos.performClick()
        waitFor("the to-iPhone flow") { dialogText().contains(app.getString(R.string.no_whatsapp_file)) }
        ShadowDialog.getLatestDialog().dismiss()
        // To Android: the flow's first page.
        tap(menu.layoutToAndroid)
        // Each poll calls nextStartedActivity, which removes that intent from the shadow's queue,
        // so the to-Android intent is consumed here.
        waitFor("the to-Android flow") { started(home) == ToAndSelectTransTypeActivity::class.java.name }

        // Switches to GB, which replaces layoutToIos with layoutGbToIos in the menu.
        choose(menu, R.id.linTg)
        tap(menu.layoutGbToIos)
        waitFor("the GB to-iPhone flow") { dialogText().contains(app.getString(R.string.no_whatsapp_file)) }
        // GB has no to-Android flow: it is refused.
        tap(menu.layoutToAndroid)
        waitFor("the refusal") { toastText() == app.getString(R.string.iphone_to_gb_no_support) }
        // Passes only because the poll at 136 already consumed the to-Android intent, and the
        // refused tap started nothing.
        assertEquals(null, shadowOf(home).nextStartedActivity)

        choose(menu, R.id.linQr)
        tap(menu.layoutDriveToIos)
        waitFor("the Google Drive flow") { started(home) == Cloud2iosStepActivity::class.java.name }
    }

    @Test
    fun theVipEntryShowsOnlyWhileNothingIsBought() {
        assertTrue(menu(walker.start()).layoutVipEntry.isShown)
        // The test's own call marks a purchase; the home's next start hides the entry.
        SaveUtils.saveIsBuySku(true)
        assertFalse(menu(reopenHome()).layoutVipEntry.isShown)
    }

    @Test
    fun choosingAnotherAppSwitchesTheMenuAndTheAppAndIsKept() {
        val menu = menu(walker.start())
        choose(menu, R.id.linTg)
        // Choosing an app changes both the target package and the yearly SKU used for buying.
        assertEquals("com.gbwhatsapp", TransAppUtil.getAppPackage())
        assertEquals("gb_wutsapper_subscription", AppKeyAndIdConfig.getInstance().getSKU_CURRENT_YEARLY())
        assertEquals(app.getString(R.string.whatsapp_gb), menu.tvChooseApp.text.toString())
        assertTrue(menu.layoutGbToIos.isShown)
        assertFalse(menu.layoutToIos.isShown)

        choose(menu, R.id.linBz)
        assertEquals("com.whatsapp.w4b", TransAppUtil.getAppPackage())
        assertEquals(BillConstant.getSKU_WB(), AppKeyAndIdConfig.getInstance().getSKU_CURRENT_YEARLY())
        assertTrue(menu.layoutToIos.isShown)
        assertFalse(menu.layoutGbToIos.isShown)

        // The next start still works on WhatsApp Business, and the chooser marks it.
        val again = menu(reopenHome())
        assertEquals(app.getString(R.string.whatsapp_business), again.tvChooseApp.text.toString())
        again.tvChooseApp.performClick()
        // The chooser is a PopupWindow, so it is found through the application shadow, not the
        // activity.
        val popup = shadowOf(app).latestPopupWindow.contentView
        assertTrue(popup.findViewById<View>(R.id.ivCheckBz).isShown)
        assertFalse(popup.findViewById<View>(R.id.ivCheckWTs).isShown)
    }

    @Test
    fun withAnAccountServiceTheToolbarOpensTheUserCentre() {
        val home = walker.start()
        // performIdentifierAction returns true only when the toolbar handles the item, so a false
        // result means the user-centre entry is missing.
        assertTrue(menu(home).toolbar.menu.performIdentifierAction(R.id.action_user_center, 0))
        // The started intent is launched for real so the test can check that the user centre does
        // not finish itself at once.
        val centre = walker.open(shadowOf(home).nextStartedActivity)
        assertTrue(centre is UserCenterActivity)
        assertFalse(centre.isFinishing)
    }

    @Test
    fun withoutAnAccountServiceTheToolbarOffersAboutFaqAndFeedback() {
        // Empty ids remove the account service, which gives the toolbar its about, FAQ and
        // feedback items instead of the user centre.
        AppKeyAndIdConfig.getInstance().initWsid("", "", "", "")
        val home = walker.start()
        val toolbar = menu(home).toolbar

        toolbar.menu.performIdentifierAction(R.id.action_about, 0)
        assertEquals(AboutActivity::class.java, opened(home).javaClass)

        toolbar.menu.performIdentifierAction(R.id.action_faq, 0)
        val faq = opened(home)
        assertTrue(faq is WebActivity)
        val url = faq.intent.getStringExtra("Key_url")!!
        // The URL has four slashes; substringAfterLast('/') reduces it to "to_ios_faq.html".
        // Opening that asset throws if it is absent, so the close proves the file ships.
        assertEquals("file:////android_asset/to_ios_faq.html", url)
        app.assets.open(url.substringAfterLast('/')).close()

        toolbar.menu.performIdentifierAction(R.id.action_feedback, 0)
        assertTrue(opened(home) is FeedbackActivity)
    }

    /**
     * single() fails on zero or several such fragments, and requireView() fails if the fragment
     * has no view yet.
     */
    private fun menu(home: Activity) = FragmentChooseTransferWayBinding.bind(
        (home as FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<ChooseTransferWayFragment>().single().requireView()
    )

    private fun reopenHome(): Activity {
        // Opens a second home in the same run, then idles so its fragment builds its view from the
        // saved preferences before the test reads it.
        val home = walker.open(Intent(app, ChooseTransferWayWithFunctionActivity::class.java))
        walker.idle()
        return home
    }

    /** Picks an app in the home's chooser, as the user does. */
    private fun choose(menu: FragmentChooseTransferWayBinding, row: Int) {
        menu.tvChooseApp.performClick()
        val popup = shadowOf(app).latestPopupWindow
        popup.contentView.findViewById<View>(row).performClick()
        // Tapping a row must also dismiss the popup; otherwise a later choose would read a stale
        // popup.
        assertFalse(popup.isShowing)
    }

    /** A tap after the double-tap guard's 300 ms. */
    private fun tap(view: View) {
        // Idling 400 ms moves the clock past the guard's 300 ms window, with a margin.
        walker.idle(Duration.ofMillis(400))
        view.performClick()
    }

    /** The screen [home] started: an implicit intent goes to the app's screen that answers it. */
    private fun opened(home: Activity): Activity {
        val intent = shadowOf(home).nextStartedActivity
        // resolveActivity finds the app screen that answers the implicit intent; the !! fails the
        // test when none does. The copy is then made explicit so walker.open can build it.
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        return walker.open(Intent(intent).setClassName(info.packageName, info.name))
    }

    /** Lets time pass on the main thread while the flows' background work runs, until [done]. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // The deadline is in real time. Each round idles 100 ms of main-thread time and sleeps 20
        // ms so background threads can finish, giving about 500 rounds at most before the check
        // fails with the flow's name.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            walker.idle(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Null when nothing was started; like opened, it removes the intent it returns.
     */
    private fun started(home: Activity) = shadowOf(home).nextStartedActivity?.component?.className

    private fun dialogText(): List<String> {
        val dialog = ShadowDialog.getLatestDialog()
        // A dismissed latest dialog counts as no text, so old dialogs never satisfy a wait.
        if (dialog == null || !dialog.isShowing) return emptyList()
        return ScreenWalker.visibleText(dialog.window!!.decorView)
    }

    /**
     * Null when there is no toast or its view lacks tv_toast, which makes the equality wait keep
     * polling.
     */
    private fun toastText() = ShadowToast.getLatestToast()?.view
        ?.findViewById<TextView>(R.id.tv_toast)?.text?.toString()
}
