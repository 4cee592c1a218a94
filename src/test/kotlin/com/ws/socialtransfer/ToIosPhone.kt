package com.ws.socialtransfer

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.BatteryManager
import android.os.Environment
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import binding.FragmentChooseTransferWayBinding
import com.cydalin.wutsapper.android.ScreenWalker
import com.cydalin.wutsapper.android.activity.ChooseTransferWayFragment
import com.ws.socialtransfer.activity.GuideActivity
import com.ws.socialtransfer.activity.step_childs.KeyImageChooseScanFragment
import com.ws.socialtransfer.activity.step_childs.PhoneActivity
import com.ws.socialtransfer.views.GjySerialnumberLayout
import mt.cydalin.baselibrary.utils.ClickUtil
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.DeflaterOutputStream
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A phone for the to-iPhone tests (a rule): the licence accepted, storage and all-files access
 * granted as the user grants them, the battery at 80 %, and WhatsApp's backups made by the test.
 */
class ToIosPhone : ExternalResource() {
    val app = RuntimeEnvironment.getApplication()
    val walker by lazy { ScreenWalker(print = false) }

    override fun before() {
        forget()
        SaveUtils.getInstance(app).putBoolean("licence_pass_240228", true)
        FileUtils.setAppRootPath(FileUtils.getSDCardDir().path)
        ClickUtil::class.java.getDeclaredField("mLastClickTime").apply { isAccessible = true }.set(null, 0L)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        battery(80)
    }

    /** SaveUtils, FileUtils and ToIosApplication keep their state between tests of one JVM. */
    override fun after() = forget()

    private fun forget() {
        listOf("crypt_path", "avaliable_store_guide", "has_storage_permission", "isFirstInToCrypt15", "msg_store_db", "trans_whatsapp_type_int")
            .forEach { SaveUtils.getInstance(app).remove(it) }
        FileUtils::class.java.getDeclaredField("sdcardPath").apply { isAccessible = true }.set(null, null)
        ToIosApplication.enabled = true
    }

    fun battery(level: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
    )

    /** WhatsApp's backup folder: the one under Android/media, or the old one at the storage root. */
    fun databases(old: Boolean = false): File = File(
        Environment.getExternalStorageDirectory(),
        if (old) "WhatsApp/Databases" else "Android/media/com.whatsapp/WhatsApp/Databases"
    ).apply { mkdirs() }

    /** Presses the home's "Android to iPhone"; with no [home], the app is started from the launcher first. */
    fun pressToIphone(home: Activity = walker.start()): Activity {
        walker.idle(Duration.ofMillis(400))
        menu(home).layoutToIos.performClick()
        return home
    }

    /** The home's main menu. */
    fun menu(home: Activity) = FragmentChooseTransferWayBinding.bind(
        (home as FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<ChooseTransferWayFragment>().single().requireView()
    )

    /** On step 1's number page, types [number], presses Next and confirms the number. */
    fun enterNumber(steps: Activity, number: String) {
        val page = page<PhoneActivity>(steps).requireView()
        page.findViewById<EditText>(R.id.et_phone).setText(number)
        page.findViewById<View>(R.id.next_btn).performClick()
        waitFor("the number to confirm") { dialogText().any { it.contains(number) } }
        press(app.getString(R.string.ok))
    }

    /** The decrypted message database holds the test backup's text. */
    fun assertTheBackupsTexts() =
        SQLiteDatabase.openDatabase(SaveUtils.getMsgStoreDbPath(), null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT text_data FROM message", null).use { assertTrue(it.moveToFirst()); assertEquals("hello iPhone", it.getString(0)) }
        }

    /**
     * With no backup: the home's flow, its dialog's "Back up now" to the backup guide, whose first
     * tap opens WhatsApp; [backup] is what the user backs up there; the second tap searches again.
     */
    fun throughTheGuide(backup: () -> Unit): Activity {
        val home = pressToIphone()
        waitFor("the no-backup dialog") { dialogText().contains(app.getString(R.string.no_whatsapp_file)) }
        press(app.getString(R.string.backup_str))
        val guide = opened(home, GuideActivity::class.java)
        val button = guide.findViewById<View>(R.id.backupText).parent as View
        button.performClick()
        backup()
        walker.idle(Duration.ofMillis(400))
        button.performClick()
        return guide
    }

    /** The screen [from] started, once it has started one of class [cls], opened as Android opens it. */
    fun opened(from: Activity, cls: Class<out Activity>): Activity {
        var intent: Intent? = null
        waitFor("${cls.simpleName}") {
            intent = shadowOf(from).nextStartedActivity?.takeIf { it.component?.className == cls.name } ?: intent
            intent != null
        }
        return walker.open(intent!!).also { walker.idle() }
    }

    /** The page of class [T] that [screen] shows, at any depth, once it is shown. */
    inline fun <reified T : Fragment> page(screen: Activity): T {
        var found: T? = null
        waitFor(T::class.java.simpleName) {
            found = fragments((screen as FragmentActivity).supportFragmentManager).filterIsInstance<T>().firstOrNull { it.isVisible }
            found != null
        }
        return found!!
    }

    fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    fun waitFor(what: String, timeout: Duration = Duration.ofSeconds(15), done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout.toMillis()
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; dialog: ${dialogText()}" }
            walker.idle(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    fun dialogText(): List<String> {
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog == null || !dialog.isShowing) return emptyList()
        return ScreenWalker.visibleText(dialog.window!!.decorView)
    }

    /** Presses the button labelled [label] in the dialog on top. */
    fun press(label: String) {
        waitFor("a dialog with '$label'") { dialogText().contains(label) }
        find(ShadowDialog.getLatestDialog().window!!.decorView, label)!!.performClick()
        walker.idle(Duration.ofMillis(400))
    }

    private fun find(v: View, label: String): View? {
        if (v is TextView && v.isShown && v.text.toString().trim() == label) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), label)?.let { return it }
        return null
    }

    companion object {
        /** The 64-digit key of the test's backups. */
        const val KEY = "0123456789abcdef1032547698badcfe00112233445566778899aabbccddeeff"

        /** Types [key] digit by digit into the key cells of step 1's key [page] and presses Next. */
        fun enter(page: KeyImageChooseScanFragment, key: String) {
            val cells = page.requireView().findViewById<GjySerialnumberLayout>(R.id.viewBitKey)
            cells.firstEditText!!.requestFocus()
            for (c in key) (cells.focusedEditText ?: cells.firstEditText)!!.append(c.toString())
            val next = page.requireView().findViewById<Button>(R.id.btnNext)
            assertTrue(next.isEnabled)
            next.performClick()
        }

        /**
         * Writes a crypt15 (or, with [aes] from a key file, crypt14) backup as WhatsApp does: its prefix with the IV, the message database
         * (one chat message) packed with zlib and sealed with AES-GCM under the key that the
         * 64-digit [key] gives (HKDF-SHA256), then an MD5 of all before it.
         */
        fun crypt15(
            file: File, key: String = KEY, time: Long = System.currentTimeMillis(),
            phoneEnd: String? = null, aes: ByteArray = aesKey(key)
        ): File {
            val db = File.createTempFile("msgstore", ".db")
            db.delete()
            SQLiteDatabase.openOrCreateDatabase(db, null).use {
                it.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY, chat_row_id INTEGER, text_data TEXT)")
                it.execSQL("INSERT INTO message (chat_row_id, text_data) VALUES (1, 'hello iPhone')")
            }
            val packed = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(db.readBytes()) } }
            val iv = ByteArray(16) { (it * 7).toByte() }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aes, "AES"), GCMParameterSpec(128, iv))
            // The crypt14 prefix also keeps the last two digits of the account's phone number.
            val prefix = byteArrayOf(0x1a, 18, 0x0a, 16) + iv + (phoneEnd?.let { byteArrayOf(0x12, 2) + it.toByteArray() } ?: ByteArray(0))
            val body = byteArrayOf(prefix.size.toByte(), 1) + prefix + cipher.doFinal(packed.toByteArray())
            file.parentFile.mkdirs()
            file.writeBytes(body + MessageDigest.getInstance("MD5").digest(body))
            file.setLastModified(time)
            return file
        }

        private fun aesKey(hex: String): ByteArray {
            val root = ByteArray(32) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            val prk = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(ByteArray(32), "HmacSHA256")) }.doFinal(root)
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(prk, "HmacSHA256")) }
            return mac.doFinal("backup encryption".toByteArray() + byteArrayOf(1))
        }
    }
}
