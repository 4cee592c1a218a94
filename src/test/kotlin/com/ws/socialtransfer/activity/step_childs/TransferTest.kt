/*
 * Robolectric tests of steps 3 and 4, run on AfterStepOne's backup. paid() buys past step 2, and
 * connected() also picks the OTG cable and reports a reflected UsbDevice for ConnectJNI's
 * simulated device until step 4's start button shows. start() presses that button and confirms the
 * OK dialog. The tests then poll stepFourPage or the visible text until the transfer ends, and
 * read the resulting chat database with rows and texts. Of the four tests, three call connected(),
 * which resets the device first; the desktop test uses paid() alone.
 */
package com.ws.socialtransfer.activity.step_childs

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.connection.ConnectJNI
import com.connection.ConnectManager
import com.connection.IphoneAppData
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.step_home.StepTransferFragment
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.WBNameHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

/** Jobs 15 and 16: step 3 connects the iPhone over the OTG cable (or readies the desktop helper's files), step 4 moves the chats to it. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {
    private val steps = AfterStepOne()
    private val walker = steps.walker

    @Test
    fun theOtgCableConnectsTheIphoneAndTheTransferEndsOnTheDonePage() {
        // connected() reaches step 4's first page and start() begins the transfer.
        val page = start(connected())
        try {
            // Polls for up to 60 seconds, idling the walker 200 ms per check; page 3 is the done
            // page.
            walker.idleUntil("the transfer's end", Duration.ofSeconds(60)) {
                walker.idle(Duration.ofMillis(200))
                stepFourPage(page) == 3
            }
        } catch (e: IllegalStateException) {
            dump(page)
            throw e
        }
        assertEquals("Transfer complete", page.text(R.id.tv_trans_title))
        // The iPhone's WhatsApp now holds the backup's texts in their chats, and its photo.
        val kind = ConnectJNI.SocialAppKind.WhatsApp_Social
        // appFile resolves a file inside the simulated iPhone's WhatsApp container.
        val chats = ConnectJNI.device().appFile(kind, "ChatStorage.sqlite")
        assertEquals(androidTexts, texts(chats))
        // Type 1 is the photo message; single() requires exactly one such row joined to a media
        // item.
        val photo = rows(chats, "SELECT i.ZMEDIALOCALPATH FROM ZWAMESSAGE m JOIN ZWAMEDIAITEM i ON i.Z_PK = m.ZMEDIAITEM WHERE m.ZMESSAGETYPE = 1").single()
        assertEquals(1234L, ConnectJNI.device().appFile(kind, "Message/$photo").length())
    }

    @Test
    fun withTheMergeTickedTheIphonesOwnChatsAreBackedUpAndKeptBesideTheTransferredOnes() {
        val page = connected()
        // The container folder is made and any old database removed, so the tables are created
        // fresh.
        val own = ConnectJNI.device().appFile(ConnectJNI.SocialAppKind.WhatsApp_Social, "ChatStorage.sqlite").apply { parentFile!!.mkdirs(); delete() }
        // The iPhone's own two chats, one with the contact the Android backup shares.
        SQLiteDatabase.openOrCreateDatabase(own, null).use { db ->
            IphoneAppData.tables(db)
            db.execSQL("INSERT INTO ZWACHATSESSION (Z_PK, ZSESSIONTYPE, ZCONTACTJID) VALUES (1, 0, '4912345@s.whatsapp.net'), (2, 0, '4977777@s.whatsapp.net')")
            // The dates are 1 and 700000002.25; the fraction is checked after the merge.
            db.execSQL("INSERT INTO ZWAMESSAGE (Z_PK, ZCHATSESSION, ZISFROMME, ZMESSAGETYPE, ZMESSAGEDATE, ZTEXT) VALUES (1, 1, 1, 0, 1, 'Old hello'), (2, 2, 0, 0, 700000002.25, 'Old news')")
            // The Android backup's first message, kept on the iPhone from before (same message ID, sender, time, text).
            val time = rows(File(FileUtils.getMsgStoreDbPath()), "SELECT timestamp FROM message WHERE key_id = '3EB0A0'").single().toLong() / 1000.0 - 978307200
            db.execSQL("INSERT INTO ZWAMESSAGE (Z_PK, ZCHATSESSION, ZISFROMME, ZMESSAGETYPE, ZMESSAGEDATE, ZTEXT, ZFROMJID, ZSTANZAID) VALUES (3, 1, 0, 0, ?, ?, ?, ?)",
                arrayOf(time, AfterStepOne.TEXTS[0], "4912345@s.whatsapp.net", "3EB0A0"))
        }
        // 16,000,000 blocks with 8,000,000 free and available on the SD card dir, so the space
        // check finds room.
        ShadowStatFs.registerStats(FileUtils.getSDCardDir(), 16_000_000, 8_000_000, 8_000_000)
        // Ticking the merge box makes the transfer back up and keep the iPhone's own chats.
        page.findViewById<View>(R.id.cb_accept).performClick()
        start(page)
        // The WhatsApp data path, then iosback_merge/, then the device UDID followed by
        // WBNameHelper's name.
        val backup = File(BaseApplication.instance.getWhatsAppDataPath() + "iosback_merge/" + ConnectJNI.device().udid + WBNameHelper.getIosDataName())
        walker.idleUntil("the iPhone's backup", Duration.ofSeconds(30)) { walker.idle(Duration.ofMillis(200)); backup.isFile }
        // The backup holds the iPhone's pre-merge messages ordered by date: 1, then 700000002.25,
        // then the kept Android text, whose present-day time converts to a larger value.
        assertEquals(listOf("4912345@s.whatsapp.net: Old hello", "4977777@s.whatsapp.net: Old news", androidTexts[0]), texts(backup))
        walker.idleUntil("the transfer's end", Duration.ofSeconds(60)) { walker.idle(Duration.ofMillis(200)); stepFourPage(page) == 3 }
        assertEquals("Transfer complete", page.text(R.id.tv_trans_title))
        // The iPhone now holds both sides' chats and texts, the shared chat with both sides' messages, the one both held once.
        assertEquals(listOf("4912345@s.whatsapp.net: Old hello", "4977777@s.whatsapp.net: Old news") + androidTexts, texts(own))
        // Worked: 700000002.25 × 100 cast to integer is 70000000225, showing the fractional date
        // survived the merge.
        assertEquals(listOf("70000000225"), rows(own, "SELECT CAST(ZMESSAGEDATE * 100 AS INTEGER) FROM ZWAMESSAGE WHERE ZTEXT = 'Old news'"))
    }

    @Test
    fun theDesktopWayLeavesTheChatsAndThePhotoFlatUnderTheirFileIdsForTheHelper() {
        // No iPhone is plugged in here; the desktop way needs only the paid connect step.
        val page = paid()
        ShadowStatFs.registerStats(FileUtils.getSDCardDir(), 16_000_000, 8_000_000, 8_000_000)
        page.findViewById<View>(R.id.btn_desktop_applet).performClick()
        walker.idleUntil("the desktop step") { walker.idle(Duration.ofMillis(250)); page.findViewById<View>(R.id.btnStartTransfer)?.isShown == true }
        page.findViewById<View>(R.id.btnStartTransfer).performClick()
        walker.idleUntil("Done", Duration.ofSeconds(30)) { walker.idle(Duration.ofMillis(200)); steps.visible(page).contains("Done") }
        val iosdb = File(FileUtils.getStorageDirDesktop() + "/desktophelper/iosdb")
        // The chat database sits under its fixed file id.
        val chats = File(iosdb, "7c7fba66680ef796b916b067077cc246adacf01d")
        assertEquals(androidTexts, texts(chats))
        // DISTINCT yielding just "0" means every message row has error status 0.
        assertEquals(listOf("0"), rows(chats, "SELECT DISTINCT ZMESSAGEERRORSTATUS FROM ZWAMESSAGE"))
        val photo = rows(chats, "SELECT i.ZMEDIALOCALPATH FROM ZWAMESSAGE m JOIN ZWAMEDIAITEM i ON i.Z_PK = m.ZMEDIAITEM").single()
        // The photo's file name is ConnectManager.sha1 over the WhatsApp domain, "-Message/" and
        // its local path; its bytes must equal the source photo.
        val id = ConnectManager.sha1(ConnectJNI.SocialAppKind.WhatsApp_Social.domain() + "-Message/" + photo)
        assertArrayEquals(File(FileUtils.getWutsAppRootPath("Media/WhatsApp Images/IMG-1.jpg")).readBytes(), File(iosdb, id).readBytes())
        // Nothing nested, no empty database beside them.
        assertEquals(emptyList<File>(), iosdb.listFiles()!!.filter { it.isDirectory || it.length() == 0L })
    }

    @Test
    fun withoutWhatsAppOnTheIphoneTheTransferEndsOnTheFailurePage() {
        val page = connected()
        // An empty installedApps makes the simulated iPhone report no WhatsApp.
        ConnectJNI.device().installedApps.clear()
        start(page)
        walker.idleUntil("the failure page", Duration.ofSeconds(60)) {
            walker.idle(Duration.ofMillis(200))
            steps.visible(page).contains("WhatsApp is not installed on the iPhone.")
        }
        // The failure text shows on page 1, the transfer page, not on the done page.
        assertEquals(1, stepFourPage(page))
    }

    /** The Android backup's texts as texts() lists them. */
    private val androidTexts = AfterStepOne.TEXTS.mapIndexed { i, t -> (if (i < 3) "4912345@s.whatsapp.net: " else "Family: ") + t }

    /** The text messages of an iPhone chat database, each as "<chat>: <text>", oldest first. */
    private fun texts(chats: File) = rows(chats, "SELECT IFNULL(s.ZPARTNERNAME, s.ZCONTACTJID) || ': ' || m.ZTEXT FROM ZWAMESSAGE m" +
        " JOIN ZWACHATSESSION s ON s.Z_PK = m.ZCHATSESSION WHERE m.ZMESSAGETYPE = 0 ORDER BY m.ZMESSAGEDATE")

    /**
     * Read-only; each row's first column comes back as a String, and use closes both the cursor
     * and the database.
     */
    private fun rows(db: File, sql: String) = SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use {
        it.rawQuery(sql, null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
    }

    /** What the page shows and the app's last log lines, when the transfer did not end. */
    private fun dump(page: Activity) {
        println("VISIBLE " + steps.visible(page) + " page4=" + stepFourPage(page))
        ShadowLog.getLogs().takeLast(60).forEach { println("LOG ${it.tag}: ${it.msg}".take(300)) }
    }

    /** Starts the transfer on step 4's first page, confirming that WhatsApp is set up on the iPhone. */
    private fun start(page: Activity): Activity {
        // After the click and an idle, assertTrue requires a shown "OK" in the latest dialog to
        // have been clicked.
        page.findViewById<View>(R.id.btn_start_trans).performClick()
        walker.idle()
        assertTrue(click(ShadowDialog.getLatestDialog().window!!.decorView, "OK"))
        return page
    }

    /** The page step 4 shows: 0 start, 1 transfer, 2 backup password, 3 done. */
    private fun stepFourPage(page: Activity): Int? = (page as FragmentActivity).supportFragmentManager.fragments
        .filterIsInstance<StepTransferFragment>().firstOrNull()?.view?.findViewById<ViewPager2>(R.id.viewPager)?.currentItem

    /** Step 2 paid (the store's answer to this test's purchase): the connect step. */
    private fun paid(): Activity {
        val page = steps.dataPage()
        page.findViewById<View>(R.id.btn_submit).performClick()
        walker.idle()
        // Next is pressed before buying, and any refusal dialog is dismissed (the safe call copes
        // with none).
        ShadowDialog.getLatestDialog()?.dismiss()
        steps.buy()
        walker.idleUntil("the connect step") { steps.visible(page).contains("How do you connect your iPhone?") }
        return page
    }

    /** Step 2 paid, the OTG cable chosen, and the iPhone plugged in and allowed: step 4's first page. */
    private fun connected(): Activity {
        // The device is reset before paid(), so iphone() and later reads all use the new device.
        ConnectJNI.resetDevice()
        val page = paid()
        page.findViewById<View>(R.id.btn_otg_cable).performClick()
        walker.idle()
        val iphone = iphone()
        // The true flag grants the shadow UsbManager's permission for the device before the attach
        // broadcast is sent.
        shadowOf(steps.app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(iphone, true)
        steps.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, iphone))
        walker.idleUntil("step 4", Duration.ofSeconds(20)) {
            walker.idle(Duration.ofMillis(200))
            page.findViewById<View>(R.id.btn_start_trans)?.isShown == true
        }
        return page
    }

    private fun click(v: View, text: String): Boolean {
        // Depth-first search for a shown TextView with exactly this text; the first match is
        // clicked and performClick's result returned, or false if none matches.
        if (v is TextView && v.text.toString() == text && v.isShown) return v.performClick()
        if (v is ViewGroup) for (i in 0 until v.childCount) if (click(v.getChildAt(i), text)) return true
        return false
    }

    /** The simulated iPhone as Android's USB host reports it (Apple's vendor id, its UDID as serial). */
    private fun iphone(): UsbDevice {
        val reader = Class.forName("android.hardware.usb.IUsbSerialReader")
        // The proxy answers getSerial with the device UDID and every other method with null.
        val serial = Proxy.newProxyInstance(reader.classLoader, arrayOf(reader)) { _, m, _ ->
            if (m.name == "getSerial") ConnectJNI.device().udid else null
        }
        // The builder is built by reflection with the path, the vendor and product ids, three zero
        // class fields, the manufacturer, product and version names, an empty configuration array,
        // the UDID as serial and five false flags.
        val builder = ReflectionHelpers.callConstructor(
            Class.forName("android.hardware.usb.UsbDevice\$Builder"),
            from(String::class.java, "/dev/bus/usb/001/002"), from(Int::class.java, 0x05ac), from(Int::class.java, 0x12a8),
            from(Int::class.java, 0), from(Int::class.java, 0), from(Int::class.java, 0),
            from(String::class.java, "Apple Inc."), from(String::class.java, "iPhone"), from(String::class.java, "1.0"),
            from(Array<android.hardware.usb.UsbConfiguration>::class.java, arrayOf<android.hardware.usb.UsbConfiguration>()),
            from(String::class.java, ConnectJNI.device().udid),
            from(Boolean::class.java, false), from(Boolean::class.java, false), from(Boolean::class.java, false),
            from(Boolean::class.java, false), from(Boolean::class.java, false)
        )
        // build takes the serial reader, so the device reports the UDID as its serial.
        return ReflectionHelpers.callInstanceMethod(builder, "build", from(reader, serial))
    }

}
