/*
 * Robolectric tests of e-mail and password sign-in from the user centre. Each test opens the
 * e-mail screen and the password screen it starts for result, then checks what AccountApi received
 * and what UserUtils and SaveUtils stored. The cases are a paid order with free device slots, a
 * password refused first by the app and then by the API, an order whose only device slot is taken,
 * and an account with no order that a feature code later unlocks. setUp clears the stored user and
 * three preference keys before each test.
 */
package com.cydalin.userinfo.activity

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import auth.AccessTokenHolder
import com.cydalin.userinfo.R
import com.cydalin.userinfo.beans.ReqAuthDeviceBean
import com.cydalin.userinfo.mvp.login.CydaLinLoginModelImpl
import com.cydalin.userinfo.mvp.order.CydaLinOrderModelImpl
import com.cydalin.userinfo.utils.UserUtils
import com.cydalin.wutsapper.android.ScreenWalker
import com.cydalin.wutsapper.android.StandIns
import java.time.Duration
import mt.cydalin.baselibrary.utils.DeviceID
import mt.cydalin.baselibrary.utils.SaveUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.AccountApi

/** Sign in by e-mail and password from the user centre, with the order check and device binding. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val walker = ScreenWalker(print = false)

    @Before
    fun setUp() {
        StandIns.start()
        UserUtils.clearUserInfo()
        // The preferences outlive a test in SaveUtils' singleton: start from a new install's.
        val prefs = SaveUtils.getInstance(RuntimeEnvironment.getApplication())
        listOf("user_had_auth_device", "redirect_buy_user_center", "is_user_has_order").forEach { prefs.remove(it) }
    }

    /** Home toolbar -> user centre -> "Sign in" -> the e-mail screen -> the password screen for [email]. */
    private fun openPasswordScreen(email: String): Triple<UserCenterActivity, LoginEnterMailActivity, LoginActivity> {
        val centre = UserCenterTest.openUserCentre(walker)
        centre.findViewById<TextView>(R.id.tvUserEmail).performClick()
        // Tapping the e-mail field brings up a dialog whose OK leads to the e-mail screen.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_dialog_ok).performClick()
        val enterMail = walker.open(shadowOf(centre).nextStartedActivity) as LoginEnterMailActivity
        val next = enterMail.findViewById<Button>(R.id.btnToNext)
        enterMail.findViewById<EditText>(R.id.editEmail).setText("not-a-mail@")
        // The next button follows the field's validity: disabled for a malformed address, enabled
        // for a valid one.
        assertFalse(next.isEnabled)
        enterMail.findViewById<EditText>(R.id.editEmail).setText(email)
        assertTrue(next.isEnabled)
        next.performClick()
        val started = shadowOf(enterMail).nextStartedActivityForResult
        // The password screen is started for result with request code 100.
        assertEquals(100, started.requestCode)
        return Triple(centre, enterMail, walker.open(started.intent) as LoginActivity)
    }

    private fun signIn(login: LoginActivity, password: String) {
        login.findViewById<EditText>(R.id.editPassWord).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
    }

    /**
     * Counts only password-grant token requests, so other calls to the API leave the count
     * unchanged.
     */
    private fun passwordSignIns() =
        AccountApi.received().count { it.path == "/v3/user/client/token" && it.fields["grant_type"] == "password" }

    @Test
    fun signInStoresTheUserChecksTheOrderAndBindsTheDevice() {
        val email = UserCenterTest.register()
        // The last argument, 3, matches the 1/3 device count checked below.
        AccountApi.addPaidOrder(email, "Wutsapper_WA_License", 7758, 0, 3)
        val (centre, enterMail, login) = openPasswordScreen(email)

        signIn(login, UserCenterTest.PASSWORD)
        walker.idleUntil("the sign-in to finish") { login.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(email, UserUtils.getLocalUserInfo()!!.email)
        // Exactly one device, this one's client id, is bound to the account.
        assertEquals(listOf(DeviceID.get_client_id()), AccountApi.boundDevices(email))
        assertTrue(SaveUtils.getInstance(login).getBoolean("user_had_auth_device", false))
        // The e-mail screen closes with the password screen's RESULT_OK.
        shadowOf(enterMail).receiveResult(Intent(enterMail, LoginActivity::class.java), Activity.RESULT_OK, null)
        // The e-mail screen is handed RESULT_OK by the test and must then be finishing.
        assertTrue(enterMail.isFinishing)
        // The user centre underneath heard the login event: it shows the account and its device.
        val bound = centre.findViewById<TextView>(R.id.tvBoundTime)
        // 1/3 means one device in use of the order's three.
        walker.idleUntil("the user centre to refresh") { bound.text.toString() == centre.getString(R.string.bound_device, "1/3") }
        assertEquals(email, centre.findViewById<TextView>(R.id.tvUserEmail).text.toString())
    }

    @Test
    fun aBadPasswordIsRefusedAndNoUserIsStored() {
        val email = UserCenterTest.register()
        val login = openPasswordScreen(email).third
        val before = passwordSignIns()

        // Too short for ToolUtil.checkPsw: nothing is sent.
        signIn(login, "12345")
        // walker.idle() lets any request run before counting, and the count must stay the same.
        walker.idle()
        assertEquals(before, passwordSignIns())
        assertEquals(login.getString(R.string.wsid_login_password_error), ShadowToast.getTextOfLatestToast())

        // A wrong password: the API answers PASSWORD_ERROR (231000).
        signIn(login, "wrong-password")
        walker.idleUntil("the API's refusal shown") { ShadowToast.getTextOfLatestToast() == "Incorrect password" }
        // Exactly one token request more was made: the one with the wrong password.
        assertEquals(before + 1, passwordSignIns())
        assertNull(UserUtils.getLocalUserInfo())
        assertFalse(login.isFinishing)
    }

    @Test
    fun aFullDeviceLimitShowsTheDeviceFullDialog() {
        val email = UserCenterTest.register()
        // This order allows a single device.
        AccountApi.addPaidOrder(email, "Wutsapper_WA_License", 7758, 0, 1)
        // Another phone signed in to the account and took its one device.
        AccessTokenHolder.setAccessToken(
            CydaLinLoginModelImpl().userLogin(email, UserCenterTest.PASSWORD).blockingFirst().data.access_token
        )
        // The app's login model signs in directly and binds other-phone, which must return code 0.
        // The token is then cleared so the app's own sign-in starts without it.
        assertEquals(0, CydaLinOrderModelImpl().attemptToAddDevice(ReqAuthDeviceBean("other-phone")).blockingFirst().code)
        AccessTokenHolder.setAccessToken(null)
        val login = openPasswordScreen(email).third

        signIn(login, UserCenterTest.PASSWORD)
        walker.idleUntil("the device-full dialog") { login.mDialog?.isShowing == true }

        // The refused binding leaves other-phone as the only bound device, and no user is stored.
        assertEquals(listOf("other-phone"), AccountApi.boundDevices(email))
        assertNull(UserUtils.getLocalUserInfo())
        val dialog = login.mDialog!!
        assertTrue(ScreenWalker.visibleText(dialog.window!!.decorView).toString(),
            ScreenWalker.visibleText(dialog.window!!.decorView).contains(login.getString(R.string.device_bound_full)))
        // "Buy now" goes to the user centre, which then starts the purchase.
        dialog.findViewById<Button>(R.id.btn_dialog_ok).performClick()
        assertEquals(UserCenterActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(SaveUtils.getInstance(login).getBoolean("redirect_buy_user_center", false))
        // The password screen still returns RESULT_OK and closes after redirecting.
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(login.isFinishing)
    }

    @Test
    fun withoutAnOrderOnlyAFeatureCodeUnlocksTheAccount() {
        val email = UserCenterTest.register()
        val login = openPasswordScreen(email).third

        signIn(login, UserCenterTest.PASSWORD)
        // Gets up to 15 seconds. The wait ends on RESULT_OK, although the screen then stays open.
        walker.idleUntil("the result", Duration.ofSeconds(15)) { shadowOf(login).resultCode == Activity.RESULT_OK }
        // No order and no feature code: the user is cleared, the screen stays open.
        assertTrue(AccountApi.received().any { it.path == "/v3/plan/feature-code/auth" })
        assertNull(UserUtils.getLocalUserInfo())
        assertFalse(SaveUtils.getIsWsidUserHasOrder())
        assertFalse(login.isFinishing)

        // A feature code of the WhatsApp product: signing in again binds this device through it.
        val code = AccountApi.addFeatureCode(email, 7758, 0, 1)
        signIn(login, UserCenterTest.PASSWORD)
        walker.idleUntil("the sign-in to finish") { login.isFinishing }
        // The last feature-code device request must carry the code just made and this device's
        // client id.
        val consume = AccountApi.received().last { it.path == "/v3/plan/feature-code/device/auth" }
        assertEquals(code, consume.fields["feature_code"])
        assertEquals(DeviceID.get_client_id(), consume.clientSn)
        assertEquals(email, UserUtils.getLocalUserInfo()!!.email)
        assertTrue(SaveUtils.getInstance(login).getBoolean("user_had_auth_device", false))
    }
}
