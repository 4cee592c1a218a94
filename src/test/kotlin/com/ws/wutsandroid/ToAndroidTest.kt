package com.ws.wutsandroid

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import binding.FragmentChooseTransferWayBinding
import com.connection.ConnectJNI
import com.connection.IphoneAppData
import com.cydalin.getkey.Decrypt14
import com.cydalin.getkey.MainWhatsapp
import com.cydalin.userinfo.activity.UserCenterTest
import com.cydalin.userinfo.mvp.login.CydaLinLoginModelImpl
import com.cydalin.userinfo.utils.UserUtils
import com.cydalin.wutsapper.android.ScreenWalker
import com.cydalin.wutsapper.android.StandIns
import com.cydalin.wutsapper.android.activity.ChooseTransferWayFragment
import com.cydalin.wutsapper.billing.BillingManagerFactory
import com.cydalin.wutsapper.billing.PlayStore
import com.ws.wutsandroid.activity.BackUpPwdToAndActivity
import com.ws.wutsandroid.activity.ConnectToAndActivity
import com.ws.wutsandroid.activity.GuideToAndActivity
import com.ws.wutsandroid.activity.KeyToAndActivity
import com.ws.wutsandroid.activity.ParseKeyToAndActivity
import com.ws.wutsandroid.activity.PhoneToAndActivity
import com.ws.wutsandroid.activity.ToAndSelectTransTypeActivity
import com.ws.wutsandroid.activity.ToAndTransDataFromDesktopActivity
import com.ws.wutsandroid.activity.TransferToAndActivity
import com.ws.wutsandroid.billing.BillingToAndActivity
import java.io.File
import java.time.Duration
import mt.cydalin.baselibrary.utils.ClickUtil
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.TransAppUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import standin.AccountApi
import standin.WaRegistrationApi

/** WhatsApp from an iPhone (the stand-in's simulated one, on the cable) to this phone. */
@RunWith(RobolectricTestRunner::class)
class ToAndroidTest {
    private val app = RuntimeEnvironment.getApplication()
    private val walker = ScreenWalker(print = false)

    @Before
    fun setUp() {
        StandIns.start()
        UserUtils.clearUserInfo()
        SaveUtils.getInstance(app).putBoolean("licence_pass_240228", true)
        ClickUtil::class.java.getDeclaredField("mLastClickTime").apply { isAccessible = true }.set(null, 0L)
        // A fresh simulated iPhone, its files where the stand-in's manager first put them.
        ConnectJNI.resetDevice()
        // This phone's shared storage: 64 GB, half of it free (4 KB blocks).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 16_000_000, 8_000_000, 8_000_000)
        // The battery state Android keeps as a sticky broadcast.
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100))
    }

    @Test
    fun iphoneToAndroidByCableFromTheHome() {
        val home = walker.start() as FragmentActivity
        val menu = FragmentChooseTransferWayBinding.bind(home.supportFragmentManager.fragments
            .filterIsInstance<ChooseTransferWayFragment>().single().requireView())
        walker.idle(Duration.ofMillis(400))
        menu.layoutToAndroid.performClick()
        val select = next(home) as ToAndSelectTransTypeActivity
        select.findViewById<View>(R.id.btn_desktop_applet).performClick()
        val desktop = next(select) as ToAndTransDataFromDesktopActivity
        assertEquals("Done", text(desktop, R.id.btn_complete))
        // An old crypt12 backup in WhatsApp's folder is set aside, kept, before the new data is looked for.
        val old = File(FileUtils.getWutsNewDir() + "Databases/msgstore.db.crypt12").apply { parentFile!!.mkdirs(); writeText("old") }
        desktop.findViewById<View>(R.id.btn_complete).performClick()
        walker.idleUntil("the old backup set aside") { !old.exists() }
        assertEquals("old", old.parentFile!!.listFiles()!!.single { it.name.startsWith("msgstore.db.crypt12-") }.readText())
        select.findViewById<View>(R.id.btn_otg_cable).performClick()
        val connect = next(select) as ConnectToAndActivity
        iphoneChats()
        plugInTheIphone()

        // Connected: the iPhone's WhatsApp backup is copied, then its data is counted on the pay page.
        val copy = next(connect, Duration.ofSeconds(30)) as TransferToAndActivity
        val bill = next(copy, Duration.ofSeconds(30)) as BillingToAndActivity
        val backup = File(SaveUtils.getToAndroidIosBackupPath()!!)
        assertTrue(backup.path, backup.isFile && backup.path.endsWith("7c7fba66680ef796b916b067077cc246adacf01d"))
        walker.idleUntil("the data counts") { text(bill, R.id.tv_trans_text) != "0" }
        assertEquals(listOf("3", "1", "1"), listOf(R.id.tv_trans_text, R.id.tv_transfer_photo, R.id.tv_transfer_location).map { text(bill, it) })

        // Nothing bought and no Play Store: "Buy now" offers no way on.
        withText(bill.window.decorView, bill.getString(R.string.wuts_bill_now)).performClick()
        walker.idle(Duration.ofSeconds(3))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(started(bill))
        ShadowDialog.getLatestDialog().dismiss()
        // Signed in to an account with a paid plan (the test's own purchase): the order check lets it on.
        val email = UserCenterTest.register()
        AccountApi.addPaidOrder(email, "Wutsapper_WA_License", 7758, 0, 3)
        UserUtils.saveUserInfo(CydaLinLoginModelImpl().userLogin(email, UserCenterTest.PASSWORD).blockingFirst().data!!)
        withText(bill.window.decorView, bill.getString(R.string.wuts_bill_now)).performClick()
        val phone = next(bill, Duration.ofSeconds(10)) as PhoneToAndActivity

        // Phone number (the country comes from the locale): without its key the key page opens.
        // A number too long to be one is refused by WhatsApp's registration service.
        phone.findViewById<EditText>(R.id.et_phone).setText("20155501230000000000")
        confirmNumber(phone)
        val wrong = next(phone) as KeyToAndActivity
        wrong.findViewById<View>(R.id.btn_key_sms).performClick()
        walker.idleUntil("the wrong-number dialog") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            ?.let { ScreenWalker.visibleText(it.window!!.decorView).contains(wrong.getString(R.string.enter_wrong)) } == true }
        withText(ShadowDialog.getLatestDialog().window!!.decorView, wrong.getString(R.string.re_enter)).performClick()
        assertTrue(wrong.isFinishing)

        // The number's WhatsApp account holds the key of its backups; the code sent to it brings
        // that key, and parsing ends on the guide to install WhatsApp.
        val keyFile = ByteArray(158) { it.toByte() }
        WaRegistrationApi.keepKey("12015550123", keyFile)
        phone.findViewById<EditText>(R.id.et_phone).setText("2015550123")
        confirmNumber(phone)
        val key = next(phone) as KeyToAndActivity
        assertEquals("+1 2015550123", text(key, R.id.tv_key_phone))
        key.findViewById<View>(R.id.btn_key_sms).performClick()
        walker.idleUntil("the countdown") { walker.idle(Duration.ofMillis(200)); text(key, R.id.btn_key_sms).startsWith("Resend SMS") }
        assertTrue(!key.findViewById<View>(R.id.btn_key_sms).isEnabled)
        key.findViewById<EditText>(R.id.et_key_code).setText(WaRegistrationApi.code("12015550123"))
        key.findViewById<View>(R.id.btn_key_verify).performClick()
        val parse = next(key) as ParseKeyToAndActivity
        assertTrue(File(FileUtils.getPathKeyToAndroid("2015550123")).readBytes().contentEquals(keyFile))
        val guide = next(parse, Duration.ofSeconds(30)) as GuideToAndActivity
        assertTrue(ScreenWalker.visibleText(guide.window.decorView).any { it.contains("+1 2015550123") })
        assertEquals(listOf("Done", "Done"), listOf(R.id.btn_trial_done, R.id.btn_trans_done).map { text(guide, it) })
        // WhatsApp's folder holds the iPhone's chats as Android's backup sealed with the number's key, and the photo.
        val sealed = FileUtils.getWutsNewDir() + "Databases/msgstore.db.crypt14"
        assertEquals("23", Decrypt14().decrypt14PhoneNum(sealed))
        val plain = File(app.cacheDir, "msgstore.db").path
        val otherKey = File(app.cacheDir, "other_key").apply { writeBytes(ByteArray(158)) }.path
        assertEquals("decrypt_fail", MainWhatsapp.getMainWhatsapp().decrypt145(sealed, otherKey, plain))
        assertEquals("0", MainWhatsapp.getMainWhatsapp().decrypt145(sealed, FileUtils.getPathKeyToAndroid("2015550123"), plain))
        SQLiteDatabase.openDatabase(plain, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT j.user, m.from_me, m.text_data FROM message m JOIN chat c ON c._id = m.chat_row_id" +
                " JOIN jid j ON j._id = c.jid_row_id WHERE m.message_type = 0 ORDER BY m.timestamp", null).use { c ->
                assertEquals(listOf("15550100001 0 Morning Ana", "15550100001 1 Morning!", "15550100002 0 Ben here"),
                    generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getInt(1)} ${c.getString(2)}" else null }.toList())
            }
        }
        assertEquals(321L, File(FileUtils.getWutsNewDir() + "Media/WhatsApp Images/photo.jpg").length())
    }

    /** The iPhone's WhatsApp with this test's chats: texts with Ana and Ben, a photo from Ben and a location. */
    private fun iphoneChats() {
        val iphone = ConnectJNI.device().apply { if (dataDir == null) dataDir = File(app.filesDir, "iphone") }
        val dir = File(iphone.dataDir, ConnectJNI.SocialAppKind.WhatsApp_Social.domain())
        File(dir, "Message/Media/ben/photo.jpg").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(321))
        SQLiteDatabase.openOrCreateDatabase(File(dir, "ChatStorage.sqlite").apply { delete() }, null).use { db ->
            IphoneAppData.tables(db)
            db.execSQL("INSERT INTO ZWACHATSESSION (Z_PK, ZCONTACTJID) VALUES (1, '15550100001@s.whatsapp.net'), (2, '15550100002@s.whatsapp.net')")
            db.execSQL("INSERT INTO ZWAMEDIAITEM (Z_PK, ZMEDIALOCALPATH) VALUES (1, 'Media/ben/photo.jpg'), (2, NULL)")
            db.execSQL("INSERT INTO ZWAMESSAGE (ZCHATSESSION, ZISFROMME, ZMESSAGETYPE, ZMESSAGEDATE, ZTEXT, ZMEDIAITEM, ZFROMJID) VALUES" +
                " (1, 0, 0, 700000000, 'Morning Ana', NULL, '15550100001@s.whatsapp.net'), (1, 1, 0, 700000060, 'Morning!', NULL, NULL)," +
                " (2, 0, 0, 700000120, 'Ben here', NULL, '15550100002@s.whatsapp.net'), (2, 0, 1, 700000180, NULL, 1, '15550100002@s.whatsapp.net')," +
                " (2, 1, 5, 700000240, NULL, 2, NULL)")
        }
    }

    @Test
    fun anEncryptedBackupNeedsItsPasswordBeforeTheCopy() {
        ConnectJNI.device().backupPassword = "1234"
        // As the home's "iPhone to Android" leaves it; the cable choice opens the connect page so.
        SaveUtils.setIsToIos(false)
        val connect = walker.open(Intent(app, ConnectToAndActivity::class.java).putExtra("is_can_connect", true))
        plugInTheIphone()
        val password = next(connect, Duration.ofSeconds(30)) as BackUpPwdToAndActivity
        val field = password.findViewById<EditText>(R.id.et_pwd)

        val next = withText(password.window.decorView, password.getString(R.string.next_step))
        field.setText("0000")
        next.performClick()
        walker.idleUntil("the wrong-password dialog") {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { ScreenWalker.visibleText(it.window!!.decorView) }
                ?.contains(password.getString(R.string.wrong_pwd)) == true
        }
        assertEquals("1234", ConnectJNI.device().backupPassword)
        ShadowDialog.getLatestDialog().dismiss()

        field.setText("1234")
        next.performClick()
        assertTrue(next(password, Duration.ofSeconds(10)) is TransferToAndActivity)
        assertNull(ConnectJNI.device().backupPassword)
    }

    @Test
    fun aStorePurchaseOnThePayPageIsReportedAndGoesOnOnlyOnceTheServerGrantsIt() {
        SaveUtils.setIsToIos(false)
        val connect = walker.open(Intent(app, ConnectToAndActivity::class.java).putExtra("is_can_connect", true))
        plugInTheIphone()
        val bill = next(next(connect, Duration.ofSeconds(30)), Duration.ofSeconds(30)) as BillingToAndActivity
        // "Buy now" with no Play Store stops at its dialog; then the store comes up and delivers.
        withText(bill.window.decorView, bill.getString(R.string.wuts_bill_now)).performClick()
        walker.idle(Duration.ofSeconds(3))
        ShadowDialog.getLatestDialog().dismiss()
        val email = UserCenterTest.register()
        fun buy(token: String) {
            val user = CydaLinLoginModelImpl().userLogin(email, UserCenterTest.PASSWORD).blockingFirst().data!!
            UserUtils.saveUserInfo(user)
            PlayStore.connected()
            BillingManagerFactory.getInstance()!!.onPurchasesUpdated(listOf(PlayStore.purchase(TransAppUtil.getSkuPayItem(), token)))
            walker.idleUntil("the report of $token") {
                AccountApi.received().any { it.path == "/v1/pcapi/order/report/googleplay" && it.fields.getString("latest_receipt") == token
                    && it.fields.getString("user_id") == user.uid.toString() }
            }
        }

        // A token the server doesn't know as paid: no plan, so the order check signs out and stays.
        buy("tok-unpaid")
        walker.idleUntil("the order check") { UserUtils.getLocalUserInfo() == null }
        walker.idle(Duration.ofSeconds(1))
        assertNull(started(bill))

        // A token the test marked as paid: the server grants the plan and the flow goes on.
        AccountApi.markPaid("tok-paid", "Wutsapper_WA_License", 7758, 0, 3)
        buy("tok-paid")
        assertTrue(next(bill, Duration.ofSeconds(10)) is PhoneToAndActivity)
    }

    /** Android reports the iPhone on the cable and the user allows the app to use it. */
    private fun plugInTheIphone() {
        val iphone = iphone()
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(iphone, true)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, iphone))
        walker.idle(Duration.ofSeconds(2))
        app.sendBroadcast(Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, iphone)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    }

    /** The simulated iPhone as a USB device (Apple's vendor id, its UDID as serial). */
    private fun iphone(): UsbDevice {
        val config = Class.forName("android.hardware.usb.UsbConfiguration")
        val configs = java.lang.reflect.Array.newInstance(config, 0)
        val builder = ReflectionHelpers.callConstructor(
            Class.forName("android.hardware.usb.UsbDevice\$Builder"),
            from(String::class.java, "/dev/bus/usb/001/002"), from(Int::class.java, 0x05ac), from(Int::class.java, 0x12a8),
            from(Int::class.java, 0), from(Int::class.java, 0), from(Int::class.java, 0),
            from(String::class.java, "Apple Inc."), from(String::class.java, "iPhone"), from(String::class.java, "1.0"),
            from(configs.javaClass, configs), from(String::class.java, ConnectJNI.device().udid),
            from(Boolean::class.java, false), from(Boolean::class.java, false), from(Boolean::class.java, false),
            from(Boolean::class.java, false), from(Boolean::class.java, false)
        )
        val reader = Class.forName("android.hardware.usb.IUsbSerialReader")
        val serial = java.lang.reflect.Proxy.newProxyInstance(reader.classLoader, arrayOf(reader)) { _, _, _ -> ConnectJNI.device().udid }
        return ReflectionHelpers.callInstanceMethod(builder, "build", from(reader, serial))
    }

    /** "Next" on the phone page, then "OK" in its confirmation dialog. */
    private fun confirmNumber(phone: Activity) {
        walker.idle(Duration.ofMillis(400))
        phone.findViewById<View>(R.id.next_btn).performClick()
        walker.idle()
        withText(ShadowDialog.getLatestDialog().window!!.decorView, phone.getString(R.string.ok)).performClick()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun started(activity: Activity): Intent? = generateSequence { shadowOf(activity).nextStartedActivity }
        .firstOrNull { it.component?.className?.endsWith("LicenseActivity") != true }

    /** The shown view with [text] under [root]. */
    private fun withText(root: View, text: String): View {
        fun find(v: View): View? = when {
            !v.isShown -> null
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(root)!!
    }

    /** The screen [from] opens next (the signature check's refusal aside), within [wait]. */
    private fun next(from: Activity, wait: Duration = Duration.ofSeconds(5)): Activity {
        val end = System.currentTimeMillis() + wait.toMillis()
        while (true) {
            walker.idle(Duration.ofMillis(200))
            val intent = started(from)
            if (intent != null) {
                val screen = walker.open(intent)
                walker.idle()
                return screen
            }
            check(System.currentTimeMillis() < end) { "no next screen after ${from.javaClass.simpleName}" }
            Thread.sleep(20)
        }
    }
}
