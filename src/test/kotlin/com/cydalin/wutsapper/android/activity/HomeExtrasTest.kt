/*
 * Checks what the home starts by itself after launch, and what the older home does. setUp stores
 * the preferences of a returning user, and tests publish a config through EventApi when they need
 * a campaign or a new-function notice. tearDown publishes none and waits until the app has fetched
 * it, so the next test starts without that config. Results that arrive from other threads, such as
 * the update check, the config fetch, the status copy and the restart, are awaited with idleUntil.
 */
package com.cydalin.wutsapper.android.activity

import android.Manifest
import android.app.AppOpsManager
import android.content.Intent
import android.os.Process
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cn.cydalin.whatsstatus.utils.WhatsStatusesUtil
import com.cydalin.wutsapper.android.R
import com.cydalin.wutsapper.android.ScreenWalker
import com.cydalin.wutsapper.android.StandIns
import com.cydalin.wutsapper.android.view.NewFunctionDialog
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.cydalin.wutsapper.billing.event.EventDialogFragment
import com.cydalin.wutsapper.billing.event.EventManager
import java.io.File
import java.time.Duration
import mt.cydalin.baselibrary.bean.RestartAppEvent
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SPUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.EventApi

/**
 * What the home starts by itself — the update check, the campaign/config of the event API
 * and its campaign dialog, the new-function dialog, the WhatsApp status watcher — and the older home.
 */
@RunWith(RobolectricTestRunner::class)
class HomeExtrasTest {
    private val walker = ScreenWalker(print = false)
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SaveUtils.getInstance(app)

    @Before
    fun setUp() {
        StandIns.start()
        shadowOf(app).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES
        )
        // A returning user unless a test says otherwise.
        prefs.putBoolean("licence_pass_240228", true)
        prefs.putBoolean("isFirstIn", false)
        // Cleared so that no version counts as already shown;
        // newServerVersionShowsTheNewFunctionDialogOnce relies on this.
        prefs.remove("had_alert_version_info")
        // The status saver starts off; statusWatcherCopiesANewStatus switches it on.
        SaveUtils.saveIsOpenWhatsStatus(false)
    }

    @After
    fun tearDown() {
        // The operators take the campaign down; the app's event cache follows on its next fetch.
        EventApi.publish(null)
        var done = false
        // updateConfig calls back when its fetch is done, and waiting for that keeps the fetch
        // from running on into the next test.
        EventManager.getInstance(app).updateConfig { done = true }
        walker.idleUntil("the config") { done }
    }

    @Test
    fun updateCheckFindsNoUpdateWithoutAStore() {
        val home = walker.start() as FragmentActivity
        walker.idle(Duration.ofSeconds(3))
        assertEquals(View.GONE, home.findViewById<View>(R.id.licenceDialog).visibility)
        // No store answers the check: it ends without an update, and no update is offered.
        val check = AppUpdateManagerFactory.create(home).appUpdateInfo
        // isComplete is polled between main-thread runs; the test needs the task to finish, and it
        // must finish without success.
        walker.idleUntil("the update check") { check.isComplete }
        assertFalse(check.isSuccessful)
        assertFalse(ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.btn_dialog_ok) != null })
    }

    @Test
    fun publishedCampaignShowsItsDialogOnceTheLicenceIsAccepted() {
        // Without the licence flag the home shows its licence panel, and the campaign dialog is
        // checked only after that licence is accepted below.
        prefs.remove("licence_pass_240228")
        EventApi.publish(
            """{"alert":{"id":41,"alert_url":"http://127.0.0.1:18480/campaign","check_purchased":0,"start_alert_count":1}}"""
        )
        val home = walker.start() as FragmentActivity
        // A non-empty alertUrl shows the published config has been fetched, and it is in place
        // before the licence is accepted.
        walker.idleUntil("the campaign config") { EventManager.getInstance(app).alertUrl.isNotEmpty() }
        home.findViewById<View>(R.id.cb_licence).performClick()
        home.findViewById<View>(R.id.btn_start).performClick()
        walker.idle()

        val dialog = home.supportFragmentManager.fragments.filterIsInstance<EventDialogFragment>().single()
        assertTrue(dialog.dialog!!.isShowing)
        val url = shadowOf(dialog.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // startsWith is used because the query carries a price this test does not fix; the prefix
        // is alert_url plus the platform parameter.
        assertTrue(url, url.startsWith("http://127.0.0.1:18480/campaign?platform=1&original_price="))
        // The page closes it through its "android" bridge.
        dialog.onClose()
        walker.idle()
        assertFalse(dialog.isAdded)
    }

    @Test
    fun campaignForBuyersOnlyIsNotShownToATrialUser() {
        // The same flow as the test above, but for a trial user with user_had_auth_device removed
        // and check_purchased set to 1; no campaign fragment may be added.
        prefs.remove("licence_pass_240228")
        SaveUtils.setIsTry(true)
        prefs.remove("user_had_auth_device")
        EventApi.publish(
            """{"alert":{"id":42,"alert_url":"http://127.0.0.1:18480/campaign","check_purchased":1,"start_alert_count":3}}"""
        )
        val home = walker.start() as FragmentActivity
        walker.idleUntil("the campaign config") { EventManager.getInstance(app).alertUrl.isNotEmpty() }
        home.findViewById<View>(R.id.cb_licence).performClick()
        home.findViewById<View>(R.id.btn_start).performClick()
        walker.idle()
        assertTrue(home.supportFragmentManager.fragments.none { it is EventDialogFragment })
    }

    @Test
    fun theOnceOnlyMoveOfOldDataKeepsTheKeysAlreadyInPlace() {
        // Android 11 without all-files access, and a number whose backup key an earlier move to
        // Android got, in the folder the old data is moved to.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        // Removing the done flag makes the move run at this start; the wait below ends when the
        // move stores the flag again.
        prefs.remove("init_to_android11")
        SPUtils(app).setPhoneNumberOnType("2015550123")
        // The key file sits at the path FileUtils gives for this number, and its length of 158
        // bytes is all the test checks afterwards.
        val key = File(FileUtils.getPathKeyToAndroid("2015550123")).apply { writeBytes(ByteArray(158) { it.toByte() }) }
        walker.start()
        walker.idleUntil("the move") { prefs.getBoolean("init_to_android11", false) }
        walker.idle(Duration.ofSeconds(2))
        assertEquals(158L, key.length())
    }

    @Test
    fun newServerVersionShowsTheNewFunctionDialogOnce() {
        EventApi.publish(
            """{"activity":{"new_alert":{"new_version":{"version":"4.8.0","title":"Now with Drive","body":"Move a Google Drive backup","button_text":"Try it"}}}}"""
        )
        walker.start()
        // The config arrives over HTTP, so the test polls for the dialog rather than expecting it
        // after a single idle.
        walker.idleUntil("the new-function dialog") { newFunctionDialog() != null }
        val texts = ScreenWalker.visibleText(newFunctionDialog()!!.window!!.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Now with Drive", "Move a Google Drive backup", "Try it")))
        // The shown version is stored, and the second start below must find it there and show no
        // dialog.
        assertTrue(SaveUtils.getHadAlertVersionInfo()!!.contains("4.8.0"))

        newFunctionDialog()!!.findViewById<View>(R.id.btnClose).performClick()
        // reset clears the recorded dialogs, so any dialog found afterwards comes from the second
        // start.
        ShadowDialog.reset()
        // A second walker starts the app again on the same preferences, and its init starts the
        // content providers again.
        ScreenWalker(print = false).start()
        walker.idle(Duration.ofSeconds(2))
        assertEquals(null, newFunctionDialog())
    }

    @Test
    fun statusWatcherCopiesANewStatus() {
        // The status saver is on (all-files access is granted here).
        SaveUtils.saveIsOpenWhatsStatus(true)
        // Both the old and the new status folders exist before the app starts.
        val statuses = File(WhatsStatusesUtil.android11BelowOldDirPath).apply { mkdirs() }
        File(WhatsStatusesUtil.android11BelowNewDirPath).mkdirs()
        walker.start()

        File(statuses, "status1.jpg").writeBytes(byteArrayOf(1, 2, 3))
        val copy = File(WhatsStatusesUtil.whatsStatusPath, "status1.jpg")
        // The copy exists while its bytes are still being written: wait for all three.
        walker.idleUntil("the status copy", Duration.ofSeconds(15)) { copy.length() == 3L }
    }

    @Test
    fun olderHomeOpensAndRestartsItself() {
        val old = walker.open(Intent(app, ChooseTransferWayActivity::class.java))
        walker.idle()
        assertEquals(View.GONE, old.findViewById<View>(R.id.whatsapp_privacy_ruler).visibility)
        assertEquals(View.VISIBLE, old.findViewById<View>(R.id.wutsapper_to_ios).visibility)

        // Drains every intent the screen has started so far, so the peek below sees only the
        // restart.
        while (shadowOf(old).nextStartedActivity != null) Unit
        RxBus.getInstance().post(RestartAppEvent(true))
        // idleUntil runs the main thread's queue between polls until the restart intent appears.
        walker.idleUntil("the restart") { shadowOf(old).peekNextStartedActivity() != null }
        val restart = shadowOf(old).nextStartedActivity
        assertEquals(ChooseTransferWayActivity::class.java.name, restart.component!!.className)
        // assertEquals on the whole flag set means no other flag may be set on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        assertTrue(old.isFinishing)
    }

    /**
     * Only dialogs still showing count, and the last one wins; the result is null when none is
     * showing.
     */
    private fun newFunctionDialog(): NewFunctionDialog? =
        ShadowDialog.getShownDialogs().filterIsInstance<NewFunctionDialog>().lastOrNull { it.isShowing }
}
