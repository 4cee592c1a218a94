/*
 * Runs the to-iPhone flow with all-files access refused, so the app must find WhatsApp's backups
 * through a folder grant made on OpenUriPermissionActivity. The phone rule grants that access
 * first, and the @Before then refuses it, since JUnit runs a rule's before() ahead of @Before
 * methods. pick answers the grant screen's folder picker with a tree URI under StorageDocuments,
 * which serves the real external storage through the documents API. Backups written by
 * ToIosPhone.crypt15 are thus read only as documents, not as plain files.
 */
package com.ws.socialtransfer

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.Process
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.view.View
import android.widget.EditText
import androidx.viewpager2.widget.ViewPager2
import com.cydalin.wutsapper.android.StandIns
import com.ws.socialtransfer.ToIosPhone.Companion.enter
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.activity.step_childs.KeyActivity
import com.ws.socialtransfer.activity.step_childs.KeyImageChooseScanFragment
import mt.cydalin.baselibrary.activity.OpenUriPermissionActivity
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.TransAppUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import standin.WaRegistrationApi

/** Jobs 7, 11 and 13 on Android 11+ without all-files access: the granted WhatsApp folder is searched for the newest backup. */
@RunWith(RobolectricTestRunner::class)
class ToIosFolderGrantTest {
    @get:Rule
    val phone = ToIosPhone()
    private val app = phone.app

    @Before
    fun allFilesAccessOff() {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        // The external storage reports 1,048,576 blocks, of which 524,288 are free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 20, 1 shl 19, 1 shl 19)
        // The phone's own documents provider for its shared storage, which the folder picker's grants point into.
        val info = ProviderInfo().apply { authority = AUTHORITY; packageName = "com.android.externalstorage"; name = StorageDocuments::class.java.name }
        // The provider object is built and attached to its info; the next two lines register it so
        // the resolver finds its authority and a search for documents providers finds it too.
        Robolectric.buildContentProvider(StorageDocuments::class.java).create(info)
        shadowOf(app.packageManager).addOrUpdateProvider(info)
        shadowOf(app.packageManager).addIntentFilterForProvider(ComponentName(info.packageName, info.name), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
    }

    @Test
    fun theGrantedFolderGivesTheNewestBackup() {
        val now = System.currentTimeMillis()
        // This backup is a day old (86,400,000 ms); the crypt15 one below is a minute old, and the
        // check further down expects the newer one to be picked.
        ToIosPhone.crypt15(File(phone.databases(), "msgstore.db.crypt14"), time = now - 24 * 60 * 60 * 1000L)
        ToIosPhone.crypt15(File(phone.databases(), "msgstore.db.crypt15"), time = now - 60_000)
        val home = phone.pressToIphone()
        val grant = phone.opened(home, OpenUriPermissionActivity::class.java)
        // Another folder is not kept: the screen asks again.
        pick(home, grant, "primary:DCIM")
        // Nothing is persisted for the wrong folder and the grant screen stays open for another
        // pick.
        assertTrue(app.contentResolver.persistedUriPermissions.isEmpty() && !grant.isFinishing)
        pick(home, grant)

        phone.press(phone.app.getString(R.string.crypt15_encode_type_64_key))
        phone.opened(home, AllStepActivity::class.java)
        // The saved path is a document URI, not a file path; its document ID names the newer
        // crypt15 backup.
        assertEquals(
            "primary:Android/media/com.whatsapp/WhatsApp/Databases/msgstore.db.crypt15",
            DocumentsContract.getDocumentId(Uri.parse(SaveUtils.getWutsFilePath()))
        )
        // The grant is kept: the next start goes straight on.
        phone.pressToIphone(home)
        phone.press(phone.app.getString(R.string.crypt15_encode_type_64_key))
        phone.opened(home, AllStepActivity::class.java)
    }

    @Test
    fun grantedFoldersWithoutABackupShowTheNoWhatsAppDialog() {
        val home = phone.pressToIphone()
        pick(home, phone.opened(home, OpenUriPermissionActivity::class.java))
        // Nothing in WhatsApp's folder: the old one at the storage root is asked for too.
        pick(home, phone.opened(home, OpenUriPermissionActivity::class.java))
        // One grant for the folder under Android/media and one for the old folder at the storage
        // root.
        assertEquals(2, app.contentResolver.persistedUriPermissions.size)
        phone.waitFor("the no-backup dialog") { phone.dialogText().contains(app.getString(R.string.no_whatsapp_file)) }
    }

    /** The key step through the grant: a crypt14 backup without its key file is read once the code sent to the number brings its key. */
    @Test
    fun aGrantedCrypt14BackupOpensWithTheCodeSentToItsNumber() {
        StandIns.start()
        // Bytes 126 to 157 of the key file are the AES key the crypt14 backup is sealed with, and
        // "47" matches the end of the number entered below.
        val keyFile = ByteArray(158) { (it * 5).toByte() }
        WaRegistrationApi.keepKey("16502530047", keyFile)
        ToIosPhone.crypt15(File(phone.databases(), "msgstore.db.crypt14"), phoneEnd = "47", aes = keyFile.copyOfRange(126, 158))
        val home = phone.pressToIphone()
        pick(home, phone.opened(home, OpenUriPermissionActivity::class.java))
        val steps = phone.opened(home, AllStepActivity::class.java)
        phone.enterNumber(steps, "6502530047")
        val page = phone.page<KeyActivity>(steps).requireView()
        phone.waitFor("the code sent") { page.findViewById<View>(R.id.tv_recent_sms_time).isShown }
        page.findViewById<EditText>(R.id.et_key_code).setText(WaRegistrationApi.code("16502530047"))
        phone.waitFor("the data step") { steps.findViewById<ViewPager2>(R.id.viewPager).currentItem == 1 }
        phone.assertTheBackupsTexts()
    }

    /** The key step for WhatsApp Business through the grant: the 64-digit key opens its crypt15 backup, and the kept key the next start. */
    @Test
    fun aGrantedBusinessCrypt15BackupOpensWithTheKeyAndAgainWithTheKeptKey() {
        val home = phone.walker.start()
        // Choosing WhatsApp Business in the home menu's popup before the backup is written sends
        // the search to the w4b folder.
        phone.menu(home).tvChooseApp.performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.linBz).performClick()
        ToIosPhone.crypt15(File(Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp.w4b/WhatsApp Business/Databases/msgstore.db.crypt15"))
        phone.pressToIphone(home)
        pick(home, phone.opened(home, OpenUriPermissionActivity::class.java))
        phone.press(app.getString(R.string.crypt15_encode_type_64_key))
        val steps = phone.opened(home, AllStepActivity::class.java)
        phone.press(app.getString(R.string.ok))
        enter(phone.page<KeyImageChooseScanFragment>(steps), ToIosPhone.KEY)
        phone.waitFor("the data step") { steps.findViewById<ViewPager2>(R.id.viewPager).currentItem == 1 }
        phone.assertTheBackupsTexts()

        // The next start opens the backup with the kept key, on step 2; the saved path is Business's copy.
        phone.pressToIphone(home)
        val again = phone.opened(home, AllStepActivity::class.java)
        phone.waitFor("the data step") { again.findViewById<ViewPager2>(R.id.viewPager).currentItem == 1 }
        assertEquals(TransAppUtil.getCryptFilePath("msgstore.db.crypt15"), SaveUtils.getWutsFilePath())
        // On this start the backup is read from a copy on disk, not through the grant.
        assertTrue(File(SaveUtils.getWutsFilePath()).isFile)
    }

    /** On the folder request [grant], the picker returns [folder] (by default the one asked for); an accepted grant goes back to [home]. */
    private fun pick(home: Activity, grant: Activity, folder: String? = null) {
        grant.findViewById<View>(R.id.request_button).performClick()
        // The request button starts the picker for a result; its intent carries the folder the app
        // asks for.
        val picker = shadowOf(grant).nextStartedActivityForResult.intent
        val asked = DocumentsContract.getDocumentId(picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)!!)
        // The picker's answer is a tree URI under this test's provider, for the given folder or
        // else the one asked for.
        shadowOf(grant).receiveResult(picker, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder ?: asked)))
        // Idles the looper so the grant screen handles the result, persists or refuses the grant,
        // and finishes or stays.
        phone.walker.idle()
        // Only a finished grant screen passes its result code on, and home receives it only
        // through this call.
        if (grant.isFinishing) shadowOf(home).receiveResult(grant.intent, shadowOf(grant).resultCode, null)
    }

    /** Android's documents provider for the shared storage ("primary:<path>"), as the documents API reads it; Robolectric has none. */
    class StorageDocuments : ContentProvider() {
        /**
         * A document ID such as "primary:DCIM" maps to the DCIM folder at the storage root.
         */
        private fun file(id: String) = File(Environment.getExternalStorageDirectory(), id.removePrefix("primary:"))

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val id = DocumentsContract.getDocumentId(uri)
            // A children query lists a folder's entries as "<id>/<name>", so
            // "primary:Android/media" gives "primary:Android/media/com.whatsapp"; a non-folder
            // lists nothing. Any other query returns the document itself, only if it exists.
            val ids = if (uri.lastPathSegment == "children") file(id).list().orEmpty().map { "$id/$it" } else listOf(id).filter { file(it).exists() }
            // With no projection only the ID column is kept; MatrixCursor's row builder drops
            // values for columns the cursor lacks.
            return MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID)).apply {
                for (child in ids) file(child).let {
                    newRow().add(Document.COLUMN_DOCUMENT_ID, child).add(Document.COLUMN_DISPLAY_NAME, it.name).add(Document.COLUMN_SIZE, it.length())
                        .add(Document.COLUMN_MIME_TYPE, if (it.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                        .add(Document.COLUMN_LAST_MODIFIED, it.lastModified())
                }
            }
        }

        /**
         * Files open read-only whatever mode is asked for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Nothing is set up on creation; writes and type lookups below do nothing.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    private companion object {
        /**
         * The authority of Android's external storage documents provider, under which the tree
         * URIs built in pick resolve to StorageDocuments.
         */
        const val AUTHORITY = "com.android.externalstorage.documents"
    }
}
