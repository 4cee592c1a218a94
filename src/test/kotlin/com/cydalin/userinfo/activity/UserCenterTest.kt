package com.cydalin.userinfo.activity

import android.Manifest.permission.*
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import auth.AccessTokenHolder
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.cydalin.userinfo.R
import com.cydalin.userinfo.mvp.login.CydaLinLoginModelImpl
import com.cydalin.userinfo.utils.UserUtils
import com.cydalin.wutsapper.android.MyApplication
import com.cydalin.wutsapper.android.ScreenWalker
import com.cydalin.wutsapper.android.StandIns
import com.cydalin.wutsapper.android.activity.ChooseTransferWayFragment
import com.cydalin.wutsapper.android.activity.ChooseTransferWayWithFunctionActivity
import com.cydalin.wutsapper.android.activity.function.WAToolkitListActivity
import com.cydalin.wutsapper.android.billing.dialog.BillingMonthSplashDialog
import com.cydalin.wutsapper.billing.PlayStore
import mt.cydalin.baselibrary.activity.FeedbackActivity
import mt.cydalin.baselibrary.activity.WebActivity
import mt.cydalin.baselibrary.bean.LoginEvent
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.DeviceID
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.AccountApi

/** The user centre, opened from the home toolbar. */
@RunWith(RobolectricTestRunner::class)
class UserCenterTest {
    /**
     * One walker per test instance opens screens and idles the main looper until a condition
     * holds.
     */
    private val walker = ScreenWalker(print = false)

    @Before
    fun setUp() {
        StandIns.start()
        UserUtils.clearUserInfo()
        // A new process holds no API token (another test's user may have left one).
        AccessTokenHolder.setAccessToken(null)
        // The preferences outlive a test in SaveUtils' singleton: start from a new install's.
        val prefs = SaveUtils.getInstance(RuntimeEnvironment.getApplication())
        // Only these keys are removed; the preferences singleton survives between tests, so a
        // purchase token or a "had auth device" flag from an earlier test would change what the
        // centre shows.
        listOf("user_had_auth_device", "redirect_buy_user_center", "is_user_has_order", "purchaseToken", "is_buy_some_sku").forEach { prefs.remove(it) }
        // Stored rather than removed: the language test reads this key with the same "-1" default,
        // so any other value it finds was written by the dialog.
        prefs.putString("user_choose_language", "-1")
    }

    /** A registered account with a WhatsApp plan for three devices, signed in as a sign-in leaves it. */
    private fun signedInWithPlan(): String {
        // A fresh account each call, so bound devices and orders never mix between tests.
        val email = register()
        AccountApi.addPaidOrder(email, "Wutsapper_WA_License", 7758, 0, 3)
        // blockingFirst() waits for the real login call and saves its data the same way the app's
        // sign-in does.
        UserUtils.saveUserInfo(CydaLinLoginModelImpl().userLogin(email, PASSWORD).blockingFirst().data)
        return email
    }

    /**
     * tvBoundTime turns visible only once the bound-device answer has been shown, so waiting on it
     * means the centre's startup requests have finished.
     */
    private fun loaded(centre: UserCenterActivity): TextView {
        val bound = centre.findViewById<TextView>(R.id.tvBoundTime)
        walker.idleUntil("the bound devices") { bound.visibility == View.VISIBLE }
        return bound
    }

    /**
     * Reads a TextView's text as a String so assertions can compare it with plain strings.
     */
    private fun UserCenterActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheAccountItsPurchaseAndBoundDevices() {
        val email = signedInWithPlan()
        val centre = openUserCentre(walker)

        assertEquals(centre.getString(R.string.bound_device, "1/3"), loaded(centre).text.toString())
        assertEquals(email, centre.text(R.id.tvUserEmail))
        assertEquals(View.VISIBLE, centre.findViewById<View>(R.id.viewUserCenterHadBuy).visibility)
        assertEquals(View.VISIBLE, centre.findViewById<View>(R.id.tvSignOut).visibility)
        // The order added above gives a validity of "forever" rather than an end date.
        assertEquals(centre.getString(R.string.valid_time, centre.getString(R.string.forever)), centre.text(R.id.tvInvalidTime))
        assertEquals(listOf(DeviceID.get_client_id()), AccountApi.boundDevices(email))
        // The Russian prices are asked of the API's host, not of the address in the request.
        val sku = AccountApi.received().last { it.path == "/v1/tcapi/client/app-buy-page/sku-info" }
        assertEquals("203.0.113.56", sku.fields["ip"])
    }

    @Test
    fun anOldLoginIsRefreshedOrSignedInAgainOnOpen() {
        val email = signedInWithPlan()
        // Keeps the first session's access, refresh and auto-login tokens, in that order, to
        // compare against after each reopen.
        val first = UserUtils.getLocalUserInfo()!!.let { Triple(it.access_token, it.refresh_token, it.auto_login_token) }
        // Over half an hour: the token is refreshed.
        SaveUtils.getInstance().putLong("user_login_date", System.currentTimeMillis() - 40 * 60 * 1000)
        // 40 minutes is 2,400,000 ms, past the half-hour limit but under the hour, so the centre
        // refreshes the token rather than logging in again.
        loaded(openUserCentre(walker))
        // The refresh must send the old refresh token, and the stored access token must then
        // differ.
        assertTrue(AccountApi.received().any { it.fields["grant_type"] == "refresh_token" && it.fields["refresh_token"] == first.second })
        assertNotEquals(first.first, UserUtils.getLocalUserInfo()!!.access_token)

        // Over an hour: signed in again with the auto-login token.
        SaveUtils.getInstance().putLong("user_login_date", System.currentTimeMillis() - 2 * 60 * 60 * 1000)
        // Two hours is 7,200,000 ms. The centre is opened here from an explicit intent instead of
        // through the home toolbar.
        loaded(walker.open(Intent(RuntimeEnvironment.getApplication(), UserCenterActivity::class.java)) as UserCenterActivity)
        val autoLogin = AccountApi.received().last { it.path == "/v3/user/account/auto-login" }
        assertEquals(email, autoLogin.fields["username"])
        assertEquals(first.third, autoLogin.fields["auto_login_token"])
        // The auto-login sends the old auto-login token and stores the new one it gets back.
        assertNotEquals(first.third, UserUtils.getLocalUserInfo()!!.auto_login_token)
    }

    @Test
    fun aPurchaseKeptOnTheHomeIsReportedBeforeTheOrdersAreRead() {
        // Signed out, the home's buy page gets the store's purchase and keeps its token.
        PlayStore.answered(PlayStore.subscription())
        // The licence was accepted and the home's permissions granted at an earlier start.
        SaveUtils.getInstance().putBoolean("licence_pass_240228", true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE, ACCESS_NETWORK_STATE, POST_NOTIFICATIONS, READ_MEDIA_IMAGES)
        val home = walker.start() as FragmentActivity
        // Null until a BillingMonthSplashDialog is in the fragments and reports that it is
        // showing.
        fun buyPage() = home.supportFragmentManager.fragments.filterIsInstance<BillingMonthSplashDialog>().firstOrNull { it.isDialogShowing() }
        walker.idleUntil("the buy page") { buyPage() != null }
        buyPage()!!.requireView().findViewById<View>(com.cydalin.wutsapper.android.R.id.quarterlyOption).performClick()
        MyApplication.getInstance().billingManager!!.onPurchasesUpdated(
            listOf(PlayStore.purchase(AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY(), "tok-kept")))
        // Nobody is signed in, so the purchase token can only be kept in the preferences.
        assertEquals("tok-kept", SaveUtils.getInstance().getString("purchaseToken", ""))
        AccountApi.markPaid("tok-kept", "Wutsapper_WA_License", 7758, 0, 4)
        // Signed in earlier: the kept session is 40 minutes old, so the centre refreshes it and reports the token.
        UserUtils.saveUserInfo(CydaLinLoginModelImpl().userLogin(register(), PASSWORD).blockingFirst().data)
        SaveUtils.getInstance().putLong("user_login_date", System.currentTimeMillis() - 40 * 60 * 1000)
        // The server answers the report late, after the order list could have been asked.
        val server = StandIns.start()
        // The report is answered on a separate thread after 1.5 s, so the order list can be
        // requested before the report has been handled.
        server.handle(REPORT) { exchange -> Thread { Thread.sleep(1500); AccountApi.serve(exchange) }.start() }
        try {
            // Passes the running home, so the centre opens from the same task rather than from a
            // second launch.
            val centre = openUserCentre(walker, home)
            assertEquals(centre.getString(R.string.bound_device, "1/4"), loaded(centre).text.toString())
            walker.idle()
            // The toasts use a custom layout; their text is read from its tv_toast view, and a
            // missing view becomes the string "null".
            val toasts = shadowOf(centre.application).shownToasts.map { it.view?.findViewById<TextView>(R.id.tv_toast)?.text.toString() }
            // Passing the list as the message shows every toast if the assertion fails.
            assertFalse(toasts.toString(), toasts.contains(centre.getString(R.string.this_account_not_purchased)))
            assertNotNull(UserUtils.getLocalUserInfo())
            assertEquals(View.VISIBLE, centre.findViewById<View>(R.id.tvSignOut).visibility)
        } finally {
            // Runs in finally, so the server is handed back to AccountApi even when an assertion
            // above fails.
            AccountApi.register(server)
        }
    }

    @Test
    fun aTokenTheApiNoLongerKnowsSignsTheUserOut() {
        signedInWithPlan()
        // Signed out elsewhere: the API expired the stored token (TOKEN_EXPIRED 231003).
        assertEquals(0, CydaLinLoginModelImpl().userLogout().blockingFirst().code)
        val centre = openUserCentre(walker)

        // Clearing the user is asynchronous; the idle that follows lets the views catch up before
        // the checks.
        walker.idleUntil("the user to be cleared") { UserUtils.getLocalUserInfo() == null }
        walker.idle()
        // Once signed out, the name row falls back to the device name.
        assertEquals(ToolUtil.getDeviceName(), centre.text(R.id.tvUserEmail))
        assertEquals(View.GONE, centre.findViewById<View>(R.id.tvSignOut).visibility)
    }

    @Test
    fun signOutClearsTheUserAndPostsTheLoginEvent() {
        signedInWithPlan()
        val centre = openUserCentre(walker)
        loaded(centre)
        val events = ArrayList<Boolean>()
        // Subscribed only after the centre has loaded, so only events posted from the sign-out
        // click are collected.
        val subscription = RxBus.getInstance().register(LoginEvent::class.java) { events.add(it.isLogin) }

        centre.findViewById<View>(R.id.tvSignOut).performClick()
        walker.idleUntil("the sign-out") { UserUtils.getLocalUserInfo() == null && events.isNotEmpty() }
        walker.idle()
        // Disposed before the assertions, so later posts cannot change the list.
        subscription.dispose()

        assertTrue(AccountApi.received().any { it.method == "DELETE" && it.path == "/v3/user/token" })
        // Sign-out may post several events, but none of them may report a login.
        assertFalse(events.contains(true))
        // The default is true and setUp removed the key, so this passes only if the sign-out
        // stored false.
        assertFalse(SaveUtils.getInstance().getBoolean("user_had_auth_device", true))
        assertEquals(ToolUtil.getDeviceName(), centre.text(R.id.tvUserEmail))
        assertEquals(View.GONE, centre.findViewById<View>(R.id.tvSignOut).visibility)
    }

    @Test
    fun fiveTapsOnTheBoundDevicesRemoveTheDevice() {
        val email = signedInWithPlan()
        val centre = openUserCentre(walker)
        val bound = loaded(centre)

        // Four taps must leave the device bound, as the next assertion checks.
        repeat(4) { bound.performClick() }
        walker.idle()
        assertEquals(1, AccountApi.boundDevices(email).size)
        bound.performClick()
        walker.idleUntil("the removal") { AccountApi.boundDevices(email).isEmpty() }

        val remove = AccountApi.received().last { it.path == "/v3/plan/device/remove" }
        // The removal request must name this device's client id.
        assertEquals(DeviceID.get_client_id(), remove.clientSn)
    }

    @Test
    fun theLanguageChoiceIsStoredAndTheAppRestarts() {
        val centre = openUserCentre(walker)

        centre.findViewById<View>(R.id.viewLanguageChoose).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val group = dialog.findViewById<RadioGroup>(R.id.rgLanguage)
        // single() fails if the dialog lists no German option or more than one.
        val german = (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.single { it.text == "Deutsch" }
        german.performClick()
        dialog.findViewById<View>(R.id.tvLanguageConfirm).performClick()

        assertEquals("de", SaveUtils.getInstance().getString("user_choose_language", "-1"))
        val restart = shadowOf(centre).nextStartedActivity
        // The restart targets the package's MAIN action and clears the task, so the relaunched
        // home applies the new language.
        assertEquals(centre.packageName + ".action.MAIN", restart.action)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // Resolving the implicit intent shows which activity the system would start for it.
        val home = centre.packageManager.resolveActivity(restart, 0)!!.activityInfo.name
        assertEquals(ChooseTransferWayWithFunctionActivity::class.java.name, home)
        assertTrue(centre.isFinishing)
    }

    @Test
    fun theRowsOpenTheirPages() {
        val centre = openUserCentre(walker)
        // Nobody signed in: the device name, the no-member layout, no sign-out.
        assertEquals(ToolUtil.getDeviceName(), centre.text(R.id.tvUserEmail))
        assertEquals(View.VISIBLE, centre.findViewById<View>(R.id.viewUserCenterNoBuy).visibility)
        assertEquals(View.GONE, centre.findViewById<View>(R.id.tvSignOut).visibility)

        // Clicks a row and returns the intent the centre started.
        fun tap(id: Int): Intent {
            centre.findViewById<View>(id).performClick()
            return shadowOf(centre).nextStartedActivity
        }
        // Resolves the implicit intent to a class, opens that class through the walker and returns
        // the name of the screen that actually opened.
        fun opens(id: Int): String {
            val intent = tap(id)
            val cls = centre.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
            return walker.open(Intent(intent).setClassName(centre, cls)).javaClass.name
        }
        assertEquals("file:////android_asset/faq_to_android.html", tap(R.id.tvFaq).getStringExtra("Key_url"))
        assertTrue(tap(R.id.tvVideo).getStringExtra("Key_url")!!.startsWith("https://youtu.be/"))
        assertTrue(tap(R.id.viewAIChat).getStringExtra("Key_url")!!.contains("&did="))
        assertEquals(WebActivity::class.java.name, opens(R.id.tvFaq))
        assertEquals(com.cydalin.wutsapper.android.activity.AboutActivity::class.java.name, opens(R.id.tvAbout))
        assertEquals(FeedbackActivity::class.java.name, opens(R.id.tvFeedBack))
        assertEquals(WAToolkitListActivity::class.java.name, opens(R.id.tvToolkit))
        assertEquals(Uri.parse("https://app.adjust.com/1io0olpc"), tap(R.id.viewRecommendLS).data)
        assertEquals(Uri.parse("https://app.adjust.com/1iokyivc"), tap(R.id.viewRecommendMT).data)

        // Buy: there is no Play Store here, so billing is unavailable and its error dialog shows,
        // offering the desktop app or (without a login) the sign-in.
        centre.findViewById<Button>(R.id.btnBuyNow).performClick()
        // Collects every text shown in the centre's own dialog.
        val texts = ScreenWalker.visibleText(centre.mDialog!!.window!!.decorView)
        assertTrue(texts.toString(), texts.contains(centre.getString(R.string.to_sign_in_wsid)))
        // The error appears as the activity's mDialog, not as a DialogFragment.
        assertNull(centre.supportFragmentManager.fragments.firstOrNull { it is androidx.fragment.app.DialogFragment })
    }

    companion object {
        const val PASSWORD = "secret12"
        const val REPORT = "/v1/pcapi/order/report/googleplay"

        /** Registers a new account on the stand-in through the API's own register endpoint. */
        fun register(): String {
            // nanoTime keeps each address unique, so repeated registrations in one JVM never
            // collide.
            val email = "user${System.nanoTime()}@example.com"
            // A code of 0 is how every call in these tests signals success.
            assertEquals(0, CydaLinLoginModelImpl().userRegister(email, PASSWORD).blockingFirst().code)
            return email
        }

        /** Starts the app from the launcher and opens the user centre from the home toolbar. */
        fun openUserCentre(walker: ScreenWalker, home: FragmentActivity = walker.start() as FragmentActivity): UserCenterActivity {
            // single() fails unless exactly one ChooseTransferWayFragment is attached.
            val menu = home.supportFragmentManager.fragments.filterIsInstance<ChooseTransferWayFragment>().single()
            // Fires the menu item as if it had been tapped, without needing a laid-out overflow
            // menu.
            menu.requireView().findViewById<Toolbar>(com.cydalin.wutsapper.android.R.id.toolbar).menu
                .performIdentifierAction(com.cydalin.wutsapper.android.R.id.action_user_center, 0)
            val centre = walker.open(shadowOf(home).nextStartedActivity) as UserCenterActivity
            // Lets the centre's startup work run before callers inspect it.
            walker.idle()
            return centre
        }
    }
}
