/*
 * Robolectric tests of the Google Drive to iPhone path, run under the ToIosPhone rule. The home's
 * menu leads to the steps activity, which starts a sign-in page, then a backup list, then
 * downloads the chosen backup and opens the key step. The sign-in page and the list finish with a
 * result code, which the test passes back to the steps activity with receiveResult, together with
 * the intent that started them. The account and its backups are set up in GoogleApi before the
 * path is opened.
 */
package com.cydalin.googlecloud

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import binding.FragmentChooseTransferWayBinding
import com.cydalin.googlecloud.ui.activity.BackupJsonActivity
import com.cydalin.googlecloud.ui.activity.WebLoginActivity
import com.cydalin.googlecloud.ui.fragment.CloudLoginFragment
import com.cydalin.wutsapper.android.StandIns
import com.cydalin.wutsapper.android.activity.ChooseTransferWayFragment
import com.ws.socialtransfer.ToIosPhone
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.activity.step_childs.KeyImageChooseScanFragment
import com.ws.socialtransfer.views.GjySerialnumberLayout
import mt.cydalin.baselibrary.utils.SaveUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import standin.GoogleApi
import java.io.File
import java.time.Duration

/** Google Drive to iPhone, from the home's Drive card: sign in, choose a Drive backup, download it, key step. */
@RunWith(RobolectricTestRunner::class)
class DriveToIphoneTest {
    @get:Rule
    val phone = ToIosPhone()
    private val app = phone.app
    private val walker get() = phone.walker

    /** The next screen [activity] started, past the signature check's refusal. */
    private fun next(activity: Activity): Intent {
        // Polls until a started intent that is not a licence screen appears. Licence intents are
        // taken and dropped along the way, and a null from the shadow only keeps the wait going.
        var intent: Intent? = null
        walker.idleUntil("a screen from ${activity.javaClass.simpleName}") {
            intent = shadowOf(activity).nextStartedActivity?.takeUnless { it.component!!.className.endsWith("LicenseActivity") }
            intent != null
        }
        return intent!!
    }

    /** Home → app chooser "Google Drive" → the Drive card → its Sign in: the steps, and the sign-in page with the intent it was started by. */
    private fun openSignIn(): Triple<Cloud2iosStepActivity, Intent, WebLoginActivity> {
        // The menu's binding is made over the view of the one attached ChooseTransferWayFragment;
        // single() fails if there is none or more than one.
        val home = walker.start() as FragmentActivity
        val menu = FragmentChooseTransferWayBinding.bind(
            home.supportFragmentManager.fragments.filterIsInstance<ChooseTransferWayFragment>().single().requireView()
        )
        menu.tvChooseApp.performClick()
        // Picks the chooser popup's entry by its id, then lets 400 ms pass before the Drive card
        // is tapped.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(com.connection.R.id.linQr).performClick()
        walker.idle(Duration.ofMillis(400))
        menu.layoutDriveToIos.performClick()
        val steps = walker.open(next(home)) as Cloud2iosStepActivity
        // The login check shows a dialog owned by the steps activity; the sign-in button is
        // pressed only once no such dialog is showing.
        walker.idleUntil("the login check") { ShadowDialog.getShownDialogs().none { it.isShowing && it.ownerActivity == steps } }
        val login = steps.supportFragmentManager.fragments.filterIsInstance<CloudLoginFragment>().single()
        login.requireView().findViewById<View>(R.id.btn_cloud_login).performClick()
        val signInIntent = next(steps)
        // The sign-in intent is returned too, because receiveResult needs the intent the steps
        // activity started.
        return Triple(steps, signInIntent, walker.open(signInIntent) as WebLoginActivity)
    }

    private fun signIn(page: WebLoginActivity, password: String) {
        page.findViewById<EditText>(R.id.et_web_login_email).setText("me@gmail.com")
        page.findViewById<EditText>(R.id.et_web_login_password).setText(password)
        page.findViewById<View>(R.id.btn_web_login).performClick()
    }

    @Test
    fun aSignedInAccountsDriveBackupIsDownloadedAndGoesOnToTheKeyStep() {
        StandIns.start()
        // Registers block counts for external storage before the download writes there.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 16_000_000, 8_000_000, 8_000_000)
        // The user's Google account holds three backups, each sealed under its own 64-digit key.
        GoogleApi.addAccount("me@gmail.com", "secret")
        // Each backup gets its own key: the reversed key, the key itself, and a copy with every 0
        // turned into 9. Only backups[1] opens with ToIosPhone.KEY.
        val keys = listOf(ToIosPhone.KEY.reversed(), ToIosPhone.KEY, ToIosPhone.KEY.replace('0', '9'))
        val day = 86_400_000L
        // Now is rounded down to a whole second.
        val now = System.currentTimeMillis() / 1000 * 1000
        val names = listOf("msgstore.db.crypt14", "msgstore-2026-12-14.1.db.crypt14", "msgstore-2026-12-13.1.db.crypt14")
        val backups = names.indices.map { ToIosPhone.crypt15(File.createTempFile("drive", ".crypt14"), keys[it]) }
        // Files are added in the order 1, 0, 2 and dated now minus i days, so the insertion order
        // differs from the date order. The list must still show index 0, the newest, first, then 1
        // and 2.
        for (i in listOf(1, 0, 2)) GoogleApi.putFile("me@gmail.com", names[i], backups[i].readBytes(), now - i * day)

        val (steps, signInIntent, signIn) = openSignIn()
        // A refused sign-in (wrong password) shows the page's failure and stays.
        signIn(signIn, "wrong")
        walker.idleUntil("the refusal") { signIn.findViewById<TextView>(R.id.tv_web_login_status).text == app.getString(R.string.drive_login_failed) }
        assertFalse(signIn.isFinishing)
        signIn(signIn, "secret")
        walker.idleUntil("the sign-in") { signIn.isFinishing }
        // The steps activity gets the sign-in page's own result code.
        shadowOf(steps).receiveResult(signInIntent, shadowOf(signIn).resultCode, null)

        // Signed in: the backup list shows the account's three backups, newest first.
        val listIntent = next(steps)
        val list = walker.open(listIntent) as BackupJsonActivity
        val rows = list.findViewById<RecyclerView>(R.id.backupList)
        walker.idleUntil("the backup list") { rows.isShown && rows.childCount == 3 }
        // The rows' names must equal names in order, newest first.
        assertEquals(names, (0..2).map { rows.getChildAt(it).findViewById<TextView>(R.id.tv_backup_name).text.toString() })
        // The second row is backups[1], the one sealed with ToIosPhone.KEY.
        rows.getChildAt(1).performClick()
        list.findViewById<View>(R.id.confirmButton).performClick()
        assertTrue(list.isFinishing)
        shadowOf(steps).receiveResult(listIntent, shadowOf(list).resultCode, null)

        // The chosen backup downloads with progress into the backup folder, and the transfer steps open on it.
        val allSteps = phone.opened(steps, AllStepActivity::class.java)
        assertEquals(100, steps.findViewById<ProgressBar>(R.id.pb_download).progress)
        assertEquals(app.getString(R.string.download_backup_progress, 100), steps.findViewById<TextView>(R.id.tv_download_status).text.toString())
        // The downloaded file must match backups[1] byte for byte and keep its Drive name.
        assertArrayEquals(backups[1].readBytes(), File(SaveUtils.getWutsFilePath()!!).readBytes())
        assertEquals(names[1], File(SaveUtils.getWutsFilePath()!!).name)

        // The key step opens that backup with its 64-digit key.
        phone.press(app.getString(R.string.ok))
        val page = phone.page<KeyImageChooseScanFragment>(allSteps).requireView()
        val cells = page.findViewById<GjySerialnumberLayout>(com.ws.socialtransfer.R.id.viewBitKey)
        cells.firstEditText!!.requestFocus()
        // Each digit is appended to whichever cell has focus, falling back to the first cell, so
        // the layout's own focus moves decide where the digits land.
        for (c in ToIosPhone.KEY) (cells.focusedEditText ?: cells.firstEditText)!!.append(c.toString())
        page.findViewById<View>(com.ws.socialtransfer.R.id.btnNext).performClick()
        phone.waitFor("the data step") { allSteps.findViewById<ViewPager2>(com.ws.socialtransfer.R.id.viewPager).currentItem == 1 }
        // The key step's success shows in the decrypted database, whose message table must hold
        // the expected text.
        SQLiteDatabase.openDatabase(SaveUtils.getMsgStoreDbPath(), null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT text_data FROM message", null).use { assertTrue(it.moveToFirst()); assertEquals("hello iPhone", it.getString(0)) }
        }
    }

    @Test
    fun aDriveThatRefusesTheSignedInAccountIsNotShownAsNoBackup() {
        StandIns.start()
        GoogleApi.addAccount("me@gmail.com", "secret")
        val (steps, signInIntent, signIn) = openSignIn()
        signIn(signIn, "secret")
        walker.idleUntil("the sign-in") { signIn.isFinishing }
        // The password is changed elsewhere: Drive no longer takes this phone's token.
        GoogleApi.addAccount("me@gmail.com", "changed")
        shadowOf(steps).receiveResult(signInIntent, shadowOf(signIn).resultCode, null)

        val list = walker.open(next(steps)) as BackupJsonActivity
        // The refresh button becoming visible marks that the list has answered.
        walker.idleUntil("the list's answer") { list.findViewById<View>(R.id.refreshButton).isShown }
        // The placeholder must report a read failure rather than an empty Drive, and confirm stays
        // disabled.
        assertEquals(app.getString(R.string.drive_backup_read_failed), list.findViewById<TextView>(R.id.placeholder).text.toString())
        assertFalse(list.findViewById<View>(R.id.confirmButton).isEnabled)
    }
}
