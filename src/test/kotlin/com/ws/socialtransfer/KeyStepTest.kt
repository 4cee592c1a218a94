package com.ws.socialtransfer

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.activity.CountryActivity
import com.ws.socialtransfer.ToIosPhone.Companion.enter
import com.cydalin.wutsapper.android.StandIns
import com.ws.socialtransfer.activity.Crypt15CloseGuideActivity
import com.ws.socialtransfer.activity.GuideCrypt15ScreenShootActivity
import com.ws.socialtransfer.activity.step_childs.KeyActivity
import com.ws.socialtransfer.activity.file_display.BigStickerListActivity
import com.ws.socialtransfer.activity.step_childs.KeyImageChooseScanFragment
import com.ws.socialtransfer.activity.step_childs.PhoneActivity
import com.ws.transfercommon.bean.CountryInfo
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import standin.WaRegistrationApi

/** Step 1 takes the 64-digit key, decrypts the backup with it and hands the chats to step 2. */
@RunWith(RobolectricTestRunner::class)
class KeyStepTest {
    @get:Rule
    val phone = ToIosPhone()

    private fun keyStep(): Pair<Activity, KeyImageChooseScanFragment> {
        ToIosPhone.crypt15(File(phone.databases(), "msgstore.db.crypt15"))
        val home = phone.pressToIphone()
        // A crypt15 backup: the user says it is sealed with the 64-digit key.
        phone.press(phone.app.getString(R.string.crypt15_encode_type_64_key))
        val steps = phone.opened(home, AllStepActivity::class.java)
        // The first visit shows where WhatsApp shows the key.
        phone.press(phone.app.getString(R.string.ok))
        return steps to phone.page<KeyImageChooseScanFragment>(steps)
    }

    @Test
    fun theTypedKeyDecryptsTheBackupAndOpensTheDataStep() {
        File(phone.databases().parentFile, "Media/WhatsApp Stickers/STK-1.webp").apply { parentFile.mkdirs() }.writeBytes(ByteArray(64))
        val (steps, page) = keyStep()
        enter(page, ToIosPhone.KEY)
        val pager = steps.findViewById<ViewPager2>(R.id.viewPager)
        phone.waitFor("the data step") { pager.currentItem == 1 }

        phone.assertTheBackupsTexts()
        // The key that opened the backup is kept for the next transfer.
        assertTrue(File(FileUtils.getPath64ByteKeyToIos("decoder_success")).isFile)
        // The backup's stickers: the data step shows their row, which opens their list.
        val stickers = steps.findViewById<View>(R.id.viewWaBigGif)
        phone.waitFor("the sticker row") { stickers.isShown }
        stickers.performClick()
        val list = phone.opened(steps, BigStickerListActivity::class.java).findViewById<RecyclerView>(R.id.rvDataList)
        phone.waitFor("the sticker pack") { list.adapter?.itemCount == 1 }
    }

    /** From the home, the backup's type picks step 1's page; a crypt15 one asks how it is sealed (the key: see keyStep). */
    @Test
    fun withoutItsKeyACrypt14BackupAsksForTheNumberAndACrypt15OneForTheGuide() {
        val crypt14 = ToIosPhone.crypt15(File(phone.databases(), "msgstore.db.crypt14"))
        val home = phone.pressToIphone()
        val steps = phone.opened(home, AllStepActivity::class.java)
        // The number page's country picker finds a country by part of its name.
        phone.page<PhoneActivity>(steps).requireView().findViewById<View>(R.id.tv_county).performClick()
        val countries = phone.opened(steps, CountryActivity::class.java)
        countries.findViewById<EditText>(R.id.et_search).setText("fran")
        val list = countries.findViewById<ListView>(R.id.lv_country)
        phone.waitFor("France") { (0 until list.count).mapNotNull { (list.getItemAtPosition(it) as? CountryInfo)?.english_name } == listOf("France") }
        crypt14.delete()
        ToIosPhone.crypt15(File(phone.databases(), "msgstore.db.crypt15"))
        phone.pressToIphone(home)
        phone.press(phone.app.getString(R.string.login_password_hit))
        phone.opened(home, GuideCrypt15ScreenShootActivity::class.java)
    }

    @Test
    fun aWrongKeyIsRefusedAndTheThirdFailureOffersAnotherWay() {
        val (steps, page) = keyStep()
        val wrong = ToIosPhone.KEY.reversed()
        repeat(2) {
            enter(page, wrong)
            phone.waitFor("the failure") { phone.dialogText().contains(phone.app.getString(R.string.parse_key_fail_content_from_enter)) }
            phone.press(phone.app.getString(R.string.try_again))
        }
        enter(page, wrong)
        phone.press(phone.app.getString(R.string.another_way))
        val guide = phone.opened(steps, Crypt15CloseGuideActivity::class.java)
        // That guide: open WhatsApp, back up again, and go on with the 64-digit key.
        val button = guide.findViewById<View>(R.id.btnBackup)
        button.performClick()
        phone.walker.idle(java.time.Duration.ofMillis(400))
        button.performClick()
        phone.press(phone.app.getString(R.string.continues))
        phone.press(phone.app.getString(R.string.crypt15_encode_type_64_key))
        val again = phone.opened(guide, AllStepActivity::class.java)
        assertTrue(again.intent.getBooleanExtra("isCrypt15", false))
        assertEquals(Activity.RESULT_OK, shadowOf(guide).resultCode)
    }

    @Test
    fun aCrypt14BackupOpensWithTheKeyKeptForItsPhoneNumber() {
        // The key file an earlier login left for this number; the backup's prefix ends the number with "00".
        val keyFile = ByteArray(158) { it.toByte() }
        File(FileUtils.getPathKeyToIos("6502530000")).writeBytes(keyFile)
        val guide = phone.throughTheGuide {
            ToIosPhone.crypt15(File(phone.databases(), "msgstore.db.crypt14"), phoneEnd = "00", aes = keyFile.copyOfRange(126, 158))
        }
        val steps = phone.opened(guide, AllStepActivity::class.java)
        val page = phone.page<PhoneActivity>(steps).requireView()
        // A number that does not end as the backup's is refused.
        page.findViewById<EditText>(R.id.et_phone).setText("6502530001")
        page.findViewById<View>(R.id.next_btn).performClick()
        phone.waitFor("the wrong-number dialog") { phone.dialogText().contains(phone.app.getString(R.string.phone_dialog, "00")) }
        phone.press(phone.app.getString(R.string.ok))

        phone.enterNumber(steps, "6502530000")
        phone.waitFor("the data step") { steps.findViewById<ViewPager2>(R.id.viewPager).currentItem == 1 }
        assertTrue(File(SaveUtils.getMsgStoreDbPath()).length() > 0)
    }

    @Test
    fun withoutAKeyFileTheCodeSentToTheNumberBringsItsKey() {
        StandIns.start()
        // The number's WhatsApp account holds the key of its backups.
        val keyFile = ByteArray(158) { (it * 3).toByte() }
        WaRegistrationApi.keepKey("16502530047", keyFile)
        val guide = phone.throughTheGuide {
            ToIosPhone.crypt15(File(phone.databases(), "msgstore.db.crypt14"), phoneEnd = "47", aes = keyFile.copyOfRange(126, 158))
        }
        val steps = phone.opened(guide, AllStepActivity::class.java)
        phone.enterNumber(steps, "6502530047")

        // The key page asks for the code at once: sent, the code field open, SMS again only after the countdown.
        val page = phone.page<KeyActivity>(steps).requireView()
        val code = page.findViewById<EditText>(R.id.et_key_code)
        phone.waitFor("the countdown") { page.findViewById<TextView>(R.id.tv_recent_sms_time).isShown }
        assertTrue(code.isEnabled && !page.findViewById<View>(R.id.tv_send_sms).isEnabled)
        assertTrue(page.findViewById<TextView>(R.id.tv_recent_sms_time).text.startsWith("Resend in"))

        code.setText("000000".takeIf { it != WaRegistrationApi.code("16502530047") } ?: "111111")
        val failed = page.findViewById<TextView>(R.id.tv_key_failed)
        phone.waitFor("the refusal") { failed.isShown && failed.text == phone.app.getString(R.string.key_code_wrong) }

        code.setText(WaRegistrationApi.code("16502530047"))
        phone.waitFor("the data step") { steps.findViewById<ViewPager2>(R.id.viewPager).currentItem == 1 }
        assertTrue(File(FileUtils.getPathKeyToIos("6502530047")).readBytes().contentEquals(keyFile))
        phone.assertTheBackupsTexts()
    }
}
