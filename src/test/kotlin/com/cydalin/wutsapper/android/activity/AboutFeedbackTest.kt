/*
 * Drives the home's toolbar menu and its "to iPhone" entry, and checks the screens they lead to.
 * setUp starts the local servers, grants permissions and resets the state an earlier test may
 * leave behind: the licence flag, the account config, the double-tap guard and toasts. menu()
 * turns a toolbar item into its opened screen, and submit() presses the feedback form's button.
 * Work that finishes on other threads, such as the mail send and the backup search, is awaited
 * with idleUntil, which runs the main thread between polls.
 */
package com.cydalin.wutsapper.android.activity

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.cydalin.wutsapper.android.R
import com.cydalin.wutsapper.android.ScreenWalker
import com.cydalin.wutsapper.android.StandIns
import mt.cydalin.baselibrary.activity.FeedbackActivity
import mt.cydalin.baselibrary.activity.OpenUriPermissionActivity
import mt.cydalin.baselibrary.activity.WebActivity
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.ABTestUtils
import mt.cydalin.baselibrary.utils.ClickUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * About, the FAQ page, Feedback and the storage grant, reached from the home's toolbar
 * menu as it is without an account service, and from the home's "to iPhone" entry.
 */
@RunWith(RobolectricTestRunner::class)
class AboutFeedbackTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a walker with an empty screen
     * list.
     */
    private val walker = ScreenWalker(print = false)
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The HTTP and mail servers listen on the ports named by the app's own settings strings,
        // so they must be running before any screen makes a request.
        StandIns.start()
        shadowOf(app).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES
        )
        // With this flag stored, the home skips its licence step; HomeExtrasTest removes it to
        // bring up the licence panel.
        SaveUtils.getInstance(app).putBoolean("licence_pass_240228", true)
        // No account service configured: the toolbar offers FAQ, Feedback and About.
        AppKeyAndIdConfig.getInstance().initWsid("", "", "", "")
        // The double-tap guard keeps its last tap in a static; a new process starts from none.
        ClickUtil::class.java.getDeclaredField("mLastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        // ToastUtil is a shared instance, so cancelling here drops a toast an earlier test may
        // have left showing.
        ToastUtil.getInstance().cancel()
    }

    @Test
    fun aboutFromTheMenuOpensTheAppsAboutScreen() {
        val about = menu(R.id.action_about)
        assertEquals(AboutActivity::class.java, about.javaClass)
        val version = about.findViewById<TextView>(R.id.version).text.toString()
        assertTrue(version, version.endsWith("4.7.14.876"))

        // Every fifth tap on the logo switches the time-price test group.
        val prefs = SaveUtils.getInstance(app)
        // The group and the stored value are read before any tap; stored is -1 when nothing has
        // been saved yet. Four taps leave it unchanged, and the fifth writes the other group: 0 if
        // the flag was true, 1 if it was false.
        val group = ABTestUtils.timePriceFlag
        val stored = prefs.getInt("TimePriceFlag", -1)
        val logo = about.findViewById<View>(R.id.ivlogo)
        repeat(4) { logo.performClick() }
        assertEquals(stored, prefs.getInt("TimePriceFlag", -1))
        logo.performClick()
        assertEquals(if (group) 0 else 1, prefs.getInt("TimePriceFlag", -1))
    }

    @Test
    fun faqFromTheMenuShowsTheAssetPage() {
        val web = menu(R.id.action_faq)
        assertEquals(WebActivity::class.java, web.javaClass)
        val url = shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals("file:////android_asset/to_ios_faq.html", url)
        // substringAfter leaves "to_ios_faq.html", the asset's path; reading one byte shows the
        // asset exists and is not empty.
        app.assets.open(url.substringAfter("android_asset/")).use { assertTrue(it.read() >= 0) }
        assertTrue(ScreenWalker.visibleText(web.window.decorView).contains(app.getString(R.string.menu_faq)))
    }

    @Test
    fun feedbackFromTheMenuIsMailedToTheMailServer() {
        val mail = StandIns.mail()
        // Counting first lets the wait below look for a new message rather than for any message
        // the server already holds.
        val before = mail.messages().size
        val feedback = menu(R.id.action_feedback)
        assertEquals(FeedbackActivity::class.java, feedback.javaClass)
        feedback.findViewById<EditText>(R.id.et_email).setText("user@example.org")
        feedback.findViewById<EditText>(R.id.et_content).setText("The transfer stopped at 40%")
        submit(feedback)
        // idleUntil runs the main thread's due tasks and polls the server every 20 ms, and fails
        // after the default 10 s.
        walker.idleUntil("the feedback mail") { mail.messages().size > before }

        val sent = mail.messages().last()
        assertEquals(app.getString(R.string.setting_mail_from), sent.user)
        assertEquals(
            listOf(app.getString(R.string.setting_mail_to), app.getString(R.string.setting_mail_to_test)), sent.to
        )
        // The body must carry the header line built from the entered address, and the entered text
        // itself.
        assertTrue(sent.data, sent.data.contains("T#user@example.org#7758#feedback@support.example#c70#"))
        assertTrue(sent.data, sent.data.contains("The transfer stopped at 40%"))
        // After the success toast the form closes.
        walker.idleUntil("the form to close") { walker.idle(); feedback.isFinishing }
    }

    @Test
    fun feedbackChecksTheEmailAndTheContentBeforeSending() {
        val mail = StandIns.mail()
        val before = mail.messages().size
        val feedback = menu(R.id.action_feedback)
        val error = feedback.findViewById<TextView>(R.id.tv_email_err)
        val email = feedback.findViewById<EditText>(R.id.et_email)

        // Three submits walk the checks in order: an empty address, a malformed address, then a
        // valid address with no message. The first two are reported in the error view; the last is
        // reported as a toast once the error view is hidden again.
        submit(feedback)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(app.getString(R.string.feedback_email_null), error.text.toString())

        email.setText("not-an-address")
        submit(feedback)
        assertEquals(app.getString(R.string.enter_email), error.text.toString())

        email.setText("user@example.org")
        submit(feedback)
        assertEquals(View.INVISIBLE, error.visibility)
        // The toast carries a custom view, so its text is read from tv_toast inside that view.
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_toast)
        assertEquals(app.getString(R.string.feedback_content_null), toast.text.toString())

        walker.idle()
        assertEquals(before, mail.messages().size)
    }

    @Test
    fun storageGrantIsAskedForAndKept() {
        // Android 11 without all-files access: the "to iPhone" entry first asks for a folder.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED
        )
        val home = walker.start() as FragmentActivity
        home.findViewById<View>(R.id.layoutToIos).performClick()
        // The channel looks for the backup on a worker thread.
        walker.idleUntil("the folder request") { shadowOf(home).peekNextStartedActivity() != null }
        val asked = shadowOf(home).nextStartedActivity
        assertEquals(OpenUriPermissionActivity::class.java.name, asked.component!!.className)
        // The grant screen is opened directly, outside start(), so the walker does not follow on
        // from it.
        val grant = walker.open(asked)

        grant.findViewById<View>(R.id.request_button).performClick()
        val picker = shadowOf(grant).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val initial = picker.intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI)!!
        // The picker was handed the folder being asked for as a document URI. Building a tree URI
        // from the same authority and document id gives the answer a user picking that folder
        // would return.
        val tree = DocumentsContract.buildTreeDocumentUri(initial.authority, DocumentsContract.getDocumentId(initial))

        // Delivering RESULT_OK with that tree makes the screen persist a read grant on it, set
        // RESULT_OK and finish.
        shadowOf(grant).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        walker.idle()
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isReadPermission })
        assertEquals(Activity.RESULT_OK, shadowOf(grant).resultCode)
        assertTrue(grant.isFinishing)
    }

    @Test
    fun anotherFolderThanTheOneAskedForIsNotKept() {
        val grant = walker.open(
            Intent(app, OpenUriPermissionActivity::class.java).putExtra("reqType", "app_old_uri")
        )
        grant.findViewById<View>(R.id.request_button).performClick()
        val picker = shadowOf(grant).nextStartedActivityForResult
        // A Download tree is a different folder from the one being asked for, so the screen keeps
        // no grant and stays open.
        val other = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Download")
        shadowOf(grant).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(other))
        walker.idle()
        assertTrue(app.contentResolver.persistedUriPermissions.isEmpty())
        assertTrue(!grant.isFinishing)
    }

    /** Starts the app to its home, chooses [item] of the home's toolbar menu and opens the screen it asks for. */
    private fun menu(item: Int): Activity {
        val home = walker.start() as FragmentActivity
        val menu = home.supportFragmentManager.fragments.filterIsInstance<ChooseTransferWayFragment>().single()
        // performIdentifierAction runs the item's action as a tap on it would, without the menu
        // being drawn.
        menu.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0)
        val asked = shadowOf(home).nextStartedActivity
        // The asked-for intent may name no class. Resolving it against the package manager gives
        // the class that walker.open needs, because open loads intent.component; the !! fails when
        // no activity answers.
        val info = app.packageManager.resolveActivity(asked, 0)!!.activityInfo
        val screen = walker.open(Intent(asked).setClassName(info.packageName, info.name))
        walker.idle()
        return screen
    }

    private fun submit(feedback: Activity) {
        val text = app.getString(R.string.feedback_submit)
        // Depth-first search for the first Button whose text equals the submit label, so the
        // button is found by its text rather than by an id.
        fun find(v: View): Button? = when {
            v is Button && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        find(feedback.window.decorView)!!.performClick()
        walker.idle()
    }
}
