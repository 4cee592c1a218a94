package com.cydalin.googlecloud

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import binding.FragmentChooseTransferWayBinding
import com.cydalin.googlecloud.ui.activity.WebLoginActivity
import com.cydalin.googlecloud.ui.fragment.CloudLoginFragment
import com.cydalin.wutsapper.android.ScreenWalker
import com.cydalin.wutsapper.android.activity.ChooseTransferWayFragment
import mt.cydalin.baselibrary.utils.SaveUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Job 18: Google Drive to iPhone, from the home's Drive card; no Google account on this phone. */
@RunWith(RobolectricTestRunner::class)
class DriveToIphoneTest {
    private val app = RuntimeEnvironment.getApplication()
    private val walker = ScreenWalker(print = false)

    @After
    fun forgetChoice() {
        SaveUtils.getInstance(app).remove("trans_whatsapp_type_int")
    }

    /** The next screen [activity] started, past the signature check's refusal. */
    private fun next(activity: Activity): Intent? {
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: return null
            if (intent.component?.className?.endsWith("LicenseActivity") != true) return intent
        }
    }

    @Test
    fun theDriveCardOpensTheSignInStepAndItsGoogleSignIn() {
        SaveUtils.getInstance(app).putBoolean("licence_pass_240228", true)
        val home = walker.start() as FragmentActivity
        val menu = FragmentChooseTransferWayBinding.bind(
            home.supportFragmentManager.fragments.filterIsInstance<ChooseTransferWayFragment>().single().requireView()
        )
        // The Google Drive source in the app chooser shows the Drive card.
        menu.tvChooseApp.performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(com.connection.R.id.linQr).performClick()
        walker.idle(Duration.ofMillis(400))
        menu.layoutDriveToIos.performClick()
        var started: Intent? = null
        walker.idleUntil("the Drive steps") { next(home)?.also { started = it } != null }
        assertTrue(started!!.getBooleanExtra("fromUser", false))
        val steps = walker.open(started!!) as Cloud2iosStepActivity
        walker.idleUntil("the login check") { ShadowDialog.getShownDialogs().none { it.isShowing && it.ownerActivity == steps } }

        // Nobody is signed in to Google: the steps stay on the sign-in page.
        assertFalse(steps.isFinishing)
        assertEquals(0, steps.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        val login = steps.supportFragmentManager.fragments.filterIsInstance<CloudLoginFragment>().single()
        assertTrue(login.requireView().isShown)
        assertEquals(null, next(steps))

        // Its sign-in button opens the Google sign-in screen, which asks Google's account chooser.
        login.requireView().findViewById<View>(R.id.btn_cloud_login).performClick()
        walker.idle()
        val signIn = walker.open(next(steps)!!) as WebLoginActivity
        val forResult = generateSequence { shadowOf(signIn).nextStartedActivityForResult }.toList()
        val chooser = forResult.singleOrNull { it.requestCode == 1 && it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        assertTrue(forResult.map { "${it.requestCode} ${it.intent}" }.toString(), chooser != null)
        assertNotEquals(app.getString(R.string.drive_login_failed), signIn.findViewById<TextView>(R.id.tv_web_login_status).text.toString())
        // Backing out of the chooser: the sign-in says so and stays open.
        shadowOf(signIn).receiveResult(chooser!!.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.drive_login_failed), signIn.findViewById<TextView>(R.id.tv_web_login_status).text.toString())
        assertFalse(signIn.isFinishing)
    }
}
