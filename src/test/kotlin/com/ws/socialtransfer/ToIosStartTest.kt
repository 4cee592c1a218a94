/*
 * Robolectric tests of the home's iPhone entry, run through the ToIosPhone rule. In each test the
 * rule plants backup files with chosen modification times, presses the entry and answers any
 * dialog by its text. Each test then checks which activity opened and, in the first, which backup
 * file was recorded.
 */
package com.ws.socialtransfer

import android.widget.Button
import androidx.viewpager2.widget.ViewPager2
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.activity.GuideActivity
import com.ws.socialtransfer.activity.step_childs.KeyImageChooseScanFragment
import mt.cydalin.baselibrary.utils.SaveUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The home's "Android to iPhone" finds the newest backup, checks its age and the battery, and opens the four steps. */
@RunWith(RobolectricTestRunner::class)
class ToIosStartTest {
    @get:Rule
    val phone = ToIosPhone()
    /**
     * One hour in milliseconds, the unit of the times passed to crypt15.
     */
    private val hour = 60 * 60 * 1000L

    @Test
    fun theNewestBackupOpensTheFourStepsOnTheKeyPage() {
        val now = System.currentTimeMillis()
        // An hour-old crypt14 in the old databases folder and a dated crypt15 of 8 zero bytes sit
        // beside the minute-old msgstore.db.crypt15; the assertion below expects that minute-old
        // file's path, so neither of the others may win.
        ToIosPhone.crypt15(File(phone.databases(old = true), "msgstore.db.crypt14"), time = now - hour)
        val newest = ToIosPhone.crypt15(File(phone.databases(), "msgstore.db.crypt15"), time = now - 60_000)
        File(phone.databases(), "msgstore-2026-12-16.1.db.crypt15").writeBytes(ByteArray(8))

        val home = phone.pressToIphone()
        phone.press(phone.app.getString(R.string.crypt15_encode_type_64_key))
        val steps = phone.opened(home, AllStepActivity::class.java)
        // The app records the chosen backup in SaveUtils, so comparing paths shows which file was
        // picked.
        assertEquals(newest.path, SaveUtils.getWutsFilePath())
        assertTrue(steps.intent.getBooleanExtra("fromUser", false))
        // Four steps, on the first; the key page hides the step bar while the key is typed.
        val pager = steps.findViewById<ViewPager2>(R.id.viewPager)
        assertEquals(4, pager.adapter!!.itemCount)
        assertEquals(0, pager.currentItem)
        // Step 1 asks for the 64-digit key.
        assertTrue(phone.page<KeyImageChooseScanFragment>(steps).requireView().findViewById<Button>(R.id.btnNext).isShown)
    }

    @Test
    fun aBackupOlderThanTwoHoursAsksForANewOne() {
        // Three hours old, past the two-hour limit, so the re-backup dialog comes up instead of
        // the key choice.
        ToIosPhone.crypt15(File(phone.databases(), "msgstore.db.crypt15"), time = System.currentTimeMillis() - 3 * hour)
        val home = phone.pressToIphone()
        // The dialog is waited for rather than read at once.
        phone.waitFor("the re-backup dialog") { phone.dialogText().any { it.contains(phone.app.getString(R.string.rebackup)) } }
        phone.press(phone.app.getString(R.string.rebackup))
        phone.opened(home, GuideActivity::class.java)

        // Going on with the old backup is the user's choice.
        phone.pressToIphone(home)
        // The same dialog answered with yes keeps the old backup and reaches the key choice.
        phone.press(phone.app.getString(R.string.yes))
        phone.press(phone.app.getString(R.string.crypt15_encode_type_64_key))
        phone.opened(home, AllStepActivity::class.java)
    }

    @Test
    fun aLowBatteryWarnsBeforeTheSteps() {
        // With the battery at 30, a warning's continue button must be pressed before the key
        // choice appears.
        phone.battery(30)
        ToIosPhone.crypt15(File(phone.databases(), "msgstore.db.crypt15"))
        val home = phone.pressToIphone()
        phone.press(phone.app.getString(R.string.btn_continue))
        phone.press(phone.app.getString(R.string.crypt15_encode_type_64_key))
        phone.opened(home, AllStepActivity::class.java)
    }
}
