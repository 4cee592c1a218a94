/*
 * Robolectric tests of step 2 of the iPhone transfer, built on AfterStepOne. AfterStepOne writes a
 * small WhatsApp-shaped SQLite database, a photo file and the saved paths, then opens
 * AllStepActivity on the data page. DataPageTest reads the counts shown and follows the viewer
 * clicks through the intents started. It also checks that Next is refused until a purchase is
 * handed to the billing manager. Preferences and files are reset in AfterStepOne's init before any
 * screen opens, since they outlive a single test.
 */
package com.ws.socialtransfer.activity.step_childs

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.BatteryManager
import android.view.View
import android.widget.TextView
import com.cydalin.wutsapper.android.ScreenWalker
import com.cydalin.wutsapper.billing.BillingManagerFactory
import com.cydalin.wutsapper.billing.PlayStore
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.activity.file_display.CallLogListActivity
import com.ws.socialtransfer.activity.file_display.ImageAndVideoListActivity
import com.ws.socialtransfer.activity.step_home.StepWALoginFragment
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.ClickUtil
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import com.cydalin.userinfo.utils.UserUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The data page of step 2 counts the decrypted backup, opens its viewers and gates the next step on buying. */
@RunWith(RobolectricTestRunner::class)
class DataPageTest {
    /**
     * JUnit makes a new test instance per test, so every test rebuilds the database and
     * preferences here.
     */
    private val steps = AfterStepOne()

    @Test
    fun theDataPageCountsTheBackupAndOpensItsViewers() {
        val page = steps.dataPage()
        // Five texts, the TEXTS rows; the one photo row has message_type 1, and no row is a video.
        assertEquals("5", page.text(R.id.tv_trans_text))
        assertEquals("1", page.text(R.id.tv_transfer_photo))
        assertEquals("0", page.text(R.id.tv_transfer_video))

        page.findViewById<View>(R.id.viewPhotos).performClick()
        // The photo list is opened from the intent the click started; its store infos must list
        // one file of 1234 bytes, the size in message_media.
        steps.walker.open(shadowOf(page).nextStartedActivity) as ImageAndVideoListActivity
        steps.walker.idleUntil("the photo list") { ImageAndVideoListActivity.getStoreInfos()?.map { it.fileLength } == listOf(1234L) }

        page.findViewById<View>(R.id.viewTransCallLogs).performClick()
        assertEquals(CallLogListActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        // A kind the backup has none of shows a note instead of an empty list.
        page.findViewById<View>(R.id.viewVideos).performClick()
        // Drains every remaining started intent; none may be the image list, since the backup
        // holds no video.
        val started = generateSequence { shadowOf(page).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(started.contains(ImageAndVideoListActivity::class.java.name))
    }

    @Test
    fun withoutAStoreNextIsRefusedUntilTheStoreReportsAPurchase() {
        val page = steps.dataPage()
        page.findViewById<View>(R.id.btn_submit).performClick()
        // Visible text of the latest dialog, or an empty list when none has shown.
        fun said() = ShadowDialog.getLatestDialog()?.let { ScreenWalker.visibleText(it.window!!.decorView) }.orEmpty()
        steps.walker.idleUntil("the refusal") { said().any { it.startsWith("Google Play purchases are not available") } }
        val refusal = ShadowDialog.getLatestDialog()
        refusal.dismiss()
        // After the refusal is dismissed, the connect step's question must still be absent.
        assertTrue(steps.visible(page).none { it == "How do you connect your iPhone?" })

        // The purchase reaches the billing manager directly; the connect step then appears without
        // Next being pressed again.
        steps.buy()
        steps.walker.idleUntil("the connect step") { steps.visible(page).contains("How do you connect your iPhone?") }
    }
}

/** What step 1 leaves behind (the decrypted WhatsApp database and its paths), and step 2 opened on it. */
class AfterStepOne {
    val app = RuntimeEnvironment.getApplication()
    val walker = ScreenWalker(print = false)

    init {
        SaveUtils.getInstance(app).putBoolean("licence_pass_240228", true)
        // set(null) writes the static mLastClickTime, so the first click here is not measured
        // against a click time left by an earlier test.
        ClickUtil::class.java.getDeclaredField("mLastClickTime").apply { isAccessible = true }.set(null, 0L)
        // Nothing bought and nobody signed in (preferences outlive the tests in this JVM).
        UserUtils.clearUserInfo()
        // Both purchase flags are removed, so step 2 starts unpaid.
        listOf("is_buy_some_sku", "is_buy_some_history_sku").forEach { SaveUtils.getInstance(app).remove(it) }
        val msg = FileUtils.getMsgStoreDbPath()
        // Deleted first so the CREATE TABLE statements below do not meet tables left by a previous
        // test and fail.
        File(msg).delete()
        SQLiteDatabase.openOrCreateDatabase(msg, null).use { db ->
            db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY, chat_row_id INTEGER, from_me INTEGER, sender_jid_row_id INTEGER," +
                " message_type INTEGER, timestamp INTEGER, origin INTEGER, text_data TEXT, key_id TEXT)")
            db.execSQL("CREATE TABLE message_media (message_row_id INTEGER, file_path TEXT, file_size INTEGER, media_duration INTEGER)")
            db.execSQL("CREATE TABLE call_log (_id INTEGER PRIMARY KEY, video_call INTEGER, timestamp INTEGER, from_me INTEGER, jid_row_id INTEGER)")
            db.execSQL("CREATE TABLE jid (_id INTEGER PRIMARY KEY, user TEXT, server TEXT)")
            db.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY, jid_row_id INTEGER, subject TEXT)")
            val now = System.currentTimeMillis()
            // Two chats: one with a contact, one group; texts 1-3 in the first, 4-5 and a photo in the group.
            TEXTS.forEachIndexed { i, text ->
                db.execSQL("INSERT INTO message (chat_row_id, from_me, sender_jid_row_id, message_type, timestamp, text_data, key_id) VALUES (?, ?, 1, 0, ?, ?, ?)",
                    arrayOf(if (i < 3) 1 else 2, i % 2, now - (5 - i) * 1000, text, "3EB0A$i"))
            }
            // The photo message (row 100, type 1, newest) links to the media row below through
            // message_row_id 100.
            db.execSQL("INSERT INTO message (_id, chat_row_id, from_me, message_type, timestamp) VALUES (100, 2, 1, 1, ?)", arrayOf(now))
            db.execSQL("INSERT INTO message_media VALUES (100, 'Media/WhatsApp Images/IMG-1.jpg', 1234, 0)")
            // jid 1 is a contact on s.whatsapp.net and jid 2 a group on g.us; chat 2's subject
            // Family is the chat name TransferTest expects for texts 4-5.
            db.execSQL("INSERT INTO jid VALUES (1, '4912345', 's.whatsapp.net'), (2, '4912345-1600000000', 'g.us')")
            db.execSQL("INSERT INTO chat VALUES (1, 1, NULL), (2, 2, 'Family')")
            db.execSQL("INSERT INTO call_log (video_call, timestamp, from_me, jid_row_id) VALUES (0, ?, 1, 1)", arrayOf(now))
        }
        // WhatsApp's folder with the photo.
        val root = File(app.getExternalFilesDir(null), "WhatsApp/")
        // 1234 zero bytes at the relative path stored in message_media.
        File(root, "Media/WhatsApp Images/IMG-1.jpg").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(1234))
        SaveUtils.saveWutsFileRootPath(root.path + "/")
        val wss = FileUtils.getWssAppDbPath()
        // The wss database starts as a byte copy of the message store; both paths are saved for
        // the app to find.
        File(msg).copyTo(File(wss), true)
        SaveUtils.saveMsgStoreDbPath(msg)
        SaveUtils.saveWssAppDbPath(wss)
        // The phone's battery, which Android keeps as a sticky broadcast.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_SCALE, 100))
    }

    /** Step 2 as the backup guides open it once the backup is parsed, with its counts shown. */
    fun dataPage(): Activity {
        val intent = Intent(app, AllStepActivity::class.java).putExtra("fromUser", true)
            .putExtra(StepWALoginFragment.hadParseDb_Key, true)
        val page = walker.start(intent)
        // Waits until the text count reads 5, so callers get a page with its counts filled.
        walker.idleUntil("the counts") { page.findViewById<TextView>(R.id.tv_trans_text)?.text?.toString() == "5" }
        return page
    }

    /** The store's answer to a purchase, as the billing library hands it on (only a test makes it). */
    fun buy() {
        // PlayStore.purchase builds a purchase of the yearly SKU with a fixed token, and
        // onPurchasesUpdated receives it as the billing callback would.
        val sku = AppKeyAndIdConfig.getInstance().getSKU_CURRENT_YEARLY()
        BillingManagerFactory.getInstance()!!.onPurchasesUpdated(listOf(PlayStore.purchase(sku, "tok-step2")))
    }

    fun visible(page: Activity) = ScreenWalker.visibleText(page.window.decorView)

    companion object {
        // Order matters: the index sets each text's chat, sender side and time in init, and
        // TransferTest expects the texts in this order.
        val TEXTS = listOf("Hi Ana", "Hi! New phone?", "An iPhone", "Photos of the trip?", "Here is one")
    }
}

/**
 * Reads a TextView's text as a String; a missing id gives a null pointer.
 */
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
