/*
 * Robolectric tests that walk from the user centre into the toolkit list and on to the status
 * saver and the WhatsApp Web page, driving the app's own activities through ScreenWalker and
 * reading started intents from Robolectric shadows. Each status-saver test seeds WhatsApp's status
 * folder on shared storage, then opens the saver. It checks the copies the app makes into its own
 * folder, the grid's items, and the MediaStore insert when an item is saved. setUp and the @After
 * method clear the same preference keys, so each test both starts and ends with a new install's
 * status-saver state.
 */
package cn.cydalin.whatsstatus

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.connection.R
import com.cydalin.userinfo.activity.UserCenterTest
import com.cydalin.wutsapper.android.ScreenWalker
import com.cydalin.wutsapper.android.StandIns
import com.cydalin.wutsapper.android.activity.function.WAStatusesActivity
import com.cydalin.wutsapper.android.activity.function.WAToolkitListActivity
import com.cydalin.wutsapper.android.activity.function.WAWebToolkitActivity
import java.io.File
import java.time.Duration
import cn.cydalin.whatsstatus.utils.WhatsStatusesUtil
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.wa_web.WhatsAppWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 19, 20 and 22: the toolkit list from the user centre, the status saver and WhatsApp Web. */
@RunWith(RobolectricTestRunner::class)
class ToolkitTest {
    private val app = RuntimeEnvironment.getApplication()
    private val walker = ScreenWalker(print = false)

    @Before
    fun setUp() {
        StandIns.start()
        forgetStatusSaver()
    }

    /** A new install's status-saver state (SaveUtils keeps its preferences between tests). */
    @After
    fun forgetStatusSaver() {
        // Runs from setUp as well as after each test, so a failed test's preferences cannot reach
        // the next one.
        listOf("isOpenWhatsStatus", "WhatsStatusHadCopyFileNames", "WhatsStatusDeleteFileNames", "has_storage_permission", "listenerWhatsStatusType", "licence_pass_240228")
            .forEach { SaveUtils.getInstance(app).remove(it) }
    }

    /**
     * Clicks the user centre's toolkit entry, resolves the started intent's activity through the
     * package manager, and reopens it with an explicit class name so that walker.open gets a
     * concrete component. The cast fails the test if some other screen resolves.
     */
    private fun openToolkit(): WAToolkitListActivity {
        val centre = UserCenterTest.openUserCentre(walker)
        centre.findViewById<View>(com.cydalin.userinfo.R.id.tvToolkit).performClick()
        val intent = shadowOf(centre).nextStartedActivity
        val cls = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        val toolkit = walker.open(Intent(intent).setClassName(app, cls)) as WAToolkitListActivity
        walker.idle()
        return toolkit
    }

    private fun tapAndOpen(from: Activity, id: Int) = tapAndOpen(from, from.findViewById<View>(id))

    /**
     * Returns the screen the click started, skipping any number of licence screens in a row. If
     * the click starts nothing, nextStartedActivity is null and reading its component throws,
     * which fails the test.
     */
    private fun tapAndOpen(from: Activity, view: View): Activity {
        view.performClick()
        var intent = shadowOf(from).nextStartedActivity
        // past the signature check's refusal
        while (intent.component!!.className.endsWith("LicenseActivity")) intent = shadowOf(from).nextStartedActivity
        val screen = walker.open(intent)
        walker.idle()
        return screen
    }

    /** WhatsApp's status folder on shared storage, with [names] in it, and the saver opened from the toolkit. */
    private fun statusSaverWith(vararg names: String): Pair<WAStatusesActivity, RecyclerView> {
        // The saver is told storage permission was granted before it is opened.
        SaveUtils.saveHasStoragePermission(true)
        // (the app keeps the storage root it found first: the test writes where it looks)
        val statuses = File(FileUtils.getSDCardDir(), "Android/media/com.whatsapp/WhatsApp/Media/.Statuses")
        // Fails early if the folder the app reads is not the one the test is about to fill.
        assertEquals(File(WhatsStatusesUtil.android11BelowNewDirPath), statuses)
        // Both WhatsApp's folder and the app's copy folder are emptied, so files left by earlier
        // tests are not counted.
        statuses.deleteRecursively()
        File(WhatsStatusesUtil.whatsStatusPath).deleteRecursively()
        statuses.mkdirs()
        // File i gets 300 + i bytes, so with two names the sizes are 300 and 301 and no two files
        // have the same content.
        names.forEachIndexed { i, name -> File(statuses, name).apply { writeBytes(ByteArray(300 + i) { it.toByte() }) } }
        val toolkit = openToolkit()
        val texts = ScreenWalker.visibleText(toolkit.window.decorView)
        // Proves the toolkit page rendered by finding its title among the visible strings; on
        // failure the message lists what was shown.
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.whatsapp_toolkit)))
        val saver = tapAndOpen(toolkit, R.id.flStatusSaver) as WAStatusesActivity
        return saver to saver.findViewById(R.id.rvData)
    }

    /**
     * Waits until the adapter holds count items and the grid has laid out as many child views, so
     * a later getChildAt(0) is a real cell.
     */
    private fun photos(grid: RecyclerView, count: Int) =
        walker.idleUntil("$count photos") { grid.adapter?.itemCount == count && grid.childCount == count }

    @Test
    fun theStatusSaverListsWhatsAppsStatusesAndSavesOneToTheGallery() {
        val (saver, grid) = statusSaverWith("photo1.jpg", "clip1.mp4")
        // The statuses are copied into the app's own folder; the photo tab lists the photo.
        photos(grid, 1)
        // Both files are copied even though the grid shows only the photo.
        assertEquals(setOf("photo1.jpg", "clip1.mp4"), File(WhatsStatusesUtil.whatsStatusPath).list()!!.toSet())

        val display = tapAndOpen(saver, grid.getChildAt(0))
        display.findViewById<View>(R.id.tvTab2).performClick()
        // The viewer's second tab saves the shown status. The wait ends at the first
        // content-resolver insert, and single() then fails if more than one insert was made.
        walker.idleUntil("the save") { shadowOf(app.contentResolver).insertStatements.isNotEmpty() }
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Pictures/StatusSaver/", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("photo1.jpg", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // The new entry names the saved copy's place, not the status it copies.
        assertEquals(File(FileUtils.getSDCardDir(), "Pictures/StatusSaver/photo1.jpg").path, insert.contentValues.getAsString(MediaStore.MediaColumns.DATA))
    }

    @Test
    fun aStatusDeletedInTheViewerIsNotCopiedAgain() {
        val (saver, grid) = statusSaverWith("photo1.jpg", "photo2.jpg")
        photos(grid, 2)
        val display = tapAndOpen(saver, grid.getChildAt(0))
        // The viewer shows whichever status the grid listed first, so the test reads its name
        // instead of assuming it.
        val shown = File(WhatsStatusFragment.getStatusPaths()!![0]).name
        display.findViewById<View>(R.id.tvTab1).performClick()
        walker.idleUntil("the delete") { !File(WhatsStatusesUtil.whatsStatusPath, shown).exists() }
        walker.idle()

        // The next visit copies WhatsApp's folder again, but not the status the user deleted.
        val again = walker.open(Intent(app, WAStatusesActivity::class.java))
        val list = again.findViewById<RecyclerView>(R.id.rvData)
        walker.idle()
        photos(list, 1)
        // If shown is photo1.jpg, the set minus it leaves photo2.jpg, the only file expected in
        // the copy folder.
        assertEquals(listOf(setOf("photo1.jpg", "photo2.jpg").minus(shown).single()), File(WhatsStatusesUtil.whatsStatusPath).list()!!.toList())
    }

    @Test
    fun aNewStatusAfterADeleteInTheViewerJoinsTheGrid() {
        // A returning user who granted storage: the home watches WhatsApp's status folders (both layouts).
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE, ACCESS_NETWORK_STATE, POST_NOTIFICATIONS, READ_MEDIA_IMAGES)
        // The older-layout folder is created as well, though the test writes only into the newer
        // one.
        SaveUtils.getInstance(app).putBoolean("licence_pass_240228", true)
        File(WhatsStatusesUtil.android11BelowOldDirPath).mkdirs()
        val (saver, grid) = statusSaverWith("photo1.jpg", "photo2.jpg")
        photos(grid, 2)
        val display = tapAndOpen(saver, grid.getChildAt(0))
        display.findViewById<View>(R.id.tvTab1).performClick()
        walker.idleUntil("the delete") { File(WhatsStatusesUtil.whatsStatusPath).list()!!.size == 1 }
        // A new status arrives while the viewer is open; then back to the grid.
        File(WhatsStatusesUtil.android11BelowNewDirPath, "photo3.jpg").writeBytes(ByteArray(400) { 7 })
        // Gets a 15-second wait, longer than the tap-driven waits, because the copy here follows
        // the arrival of a file rather than a tap.
        walker.idleUntil("the new status", Duration.ofSeconds(15)) { File(WhatsStatusesUtil.whatsStatusPath, "photo3.jpg").exists() }
        walker.idle()
        walker.back()
        // After one delete and one arrival, the grid holds two items again.
        photos(grid, 2)
        @Suppress("UNCHECKED_CAST")
        val shown = (grid.adapter as BaseQuickAdapter<String, *>).data.map { File(it).name }
        // The new photo must come first, followed by the remaining copy in the order File.list
        // returns it.
        assertEquals(listOf("photo3.jpg") + File(WhatsStatusesUtil.whatsStatusPath).list()!!.filter { it != "photo3.jpg" }, shown)
    }

    @Test
    fun choosingWhatsAppBusinessListsItsStatuses() {
        val (saver, grid) = statusSaverWith("photo1.jpg")
        photos(grid, 1)
        // The Business app's status folder and the app's copy folder for it are both reset before
        // one file is written.
        val business = File(FileUtils.getSDCardDir(), "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses")
        business.deleteRecursively()
        File(app.filesDir, "WhatsApp Business").deleteRecursively()
        business.mkdirs()
        File(business, "business1.png").writeBytes(ByteArray(200) { 3 })

        saver.findViewById<View>(R.id.tvAppChoose).performClick()
        // The app chooser opens as a popup window, and its Business entry switches the saver's
        // source.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.app_menu_wb).performClick()
        @Suppress("UNCHECKED_CAST")
        val shown = { (grid.adapter as BaseQuickAdapter<String, *>).data.map { File(it).name } }
        walker.idleUntil("the Business statuses") { shown() == listOf("business1.png") }
        // The choice is stored as listener type 1.
        assertEquals(1, SaveUtils.getListenerWhatsStatusType())
        assertTrue(File(app.filesDir, "WhatsApp Business/Statuses/business1.png").exists())
    }

    @Test
    fun whatsAppWebOpensItsPage() {
        // The toolkit list opens the web toolkit page, whose button in turn starts the web view
        // screen.
        val web = tapAndOpen(openToolkit(), R.id.flWebToolkit) as WAWebToolkitActivity
        val page = tapAndOpen(web, R.id.btnOpenWhatsAppWeb) as WhatsAppWebActivity
        val view = page.findViewById<WebView>(mt.cydalin.baselibrary.R.id.web_whatsapp)
        // Only the URL last passed to the WebView is checked, together with JavaScript being
        // enabled.
        assertEquals("https://web.whatsapp.com/", shadowOf(view).lastLoadedUrl)
        assertTrue(view.settings.javaScriptEnabled)
    }
}
