package com.cydalin.whatsdeleted

import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.cydalin.userinfo.activity.UserCenterTest
import com.cydalin.whatsdeleted.alive.WhatsNotificationListenerService
import com.cydalin.whatsdeleted.bean.NotifyDatabase
import com.cydalin.whatsdeleted.ui.ChatDetailActivity
import com.cydalin.whatsdeleted.ui.ChatMainFragment
import com.cydalin.whatsdeleted.ui.MediaFragment
import com.cydalin.whatsdeleted.ui.PermissionActivity
import com.cydalin.wutsapper.android.ScreenWalker
import com.cydalin.wutsapper.android.StandIns
import com.cydalin.wutsapper.android.activity.function.WADelRecoverToolkitActivity
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import model.CloseEvent
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.RxBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The deleted-messages recorder, fed by WhatsApp's notifications. */
@RunWith(RobolectricTestRunner::class)
class DeletedMessagesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val walker = ScreenWalker(print = false)

    /** As in a new process: the database and the storage root stay in statics between tests of one JVM. */
    @Before
    fun forget() {
        NotifyDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        FileUtils::class.java.getDeclaredField("sdcardPath").apply { isAccessible = true }.set(null, null)
    }

    /** The screens close, as the user leaves them: a Media tab left open would take the next test's share. */
    @After
    fun close() {
        while (walker.screens.size > 1) walker.back()
    }

    /** A notification of [pkg] as the system hands it to the listener; WhatsApp tags each message's. */
    private fun posted(pkg: String, title: String, text: String, time: Long, tag: String? = "msg", lines: List<String>? = null) =
        StatusBarNotification(
            pkg, pkg, 1, tag, 10123, 0, 0,
            Notification.Builder(app, "messages").setContentTitle(title).setContentText(text).setWhen(time).build()
                .apply { lines?.let { extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, it.toTypedArray()) } },
            Process.myUserHandle(), time
        )

    /** The listener service as the system binds it (the manifest declares it for notification access). */
    private fun listener(): WhatsNotificationListenerService {
        assertTrue(app.packageManager.queryIntentServices(
            Intent("android.service.notification.NotificationListenerService").setPackage(app.packageName), 0
        ).any { it.serviceInfo.name == WhatsNotificationListenerService::class.java.name })
        val service = Robolectric.buildService(WhatsNotificationListenerService::class.java).create().get()
        service.onListenerConnected()
        // The records stored earlier are read in the background first.
        CountDownLatch(1).apply { BackgroundExecutor.execute { countDown() } }.await()
        return service
    }

    @Test
    fun aDeletedWhatsAppMessageIsRecordedAndListed() {
        val listener = listener()

        val time = System.currentTimeMillis() - 60_000
        listener.onNotificationPosted(posted("com.whatsapp", "Alice", "See you at eight", time))
        // Another app's notification is not read.
        listener.onNotificationPosted(posted("com.example.chat", "Bob", "Hi", time + 1))
        // Alice deletes it: WhatsApp replaces the notification of that message.
        listener.onNotificationPosted(posted("com.whatsapp", "Alice", app.getString(R.string.whatsapp_deleted_notify), time))

        // The toolkit's deleted-messages screen lists the chat.
        val deleted = openRecorder()
        val row = chatRow(deleted, "Alice")
        assertEquals("Alice", row.findViewById<TextView>(R.id.tv_chat_name).text.toString())
        assertEquals("See you at eight", row.findViewById<TextView>(R.id.tv_chat_content).text.toString())

        // Opening it shows the message, marked deleted.
        val message = openMessage(deleted, row).second
        assertEquals("See you at eight", message.findViewById<TextView>(R.id.tv_message_content).text.toString())
        assertEquals(View.VISIBLE, message.findViewById<View>(R.id.tv_message_deleted).visibility)

        // The search from the toolbar finds it by its text.
        deleted.findViewById<Toolbar>(R.id.deleted_toolbar).menu.performIdentifierAction(R.id.deleted_search, 0)
        val search = walker.open(shadowOf(deleted).nextStartedActivity)
        search.findViewById<EditText>(R.id.et_search_name).setText("at eight")
        val found = search.findViewById<RecyclerView>(R.id.rv_chat_search)
        walker.idleUntil("the search") { found.isShown && found.childCount == 1 }
        assertTrue(ScreenWalker.visibleText(found).toString(), ScreenWalker.visibleText(found).contains("See you at eight"))
    }

    /** User centre → Toolkit → deleted messages. */
    private fun openRecorder(): WADelRecoverToolkitActivity {
        val centre = UserCenterTest.openUserCentre(walker)
        centre.findViewById<View>(com.cydalin.userinfo.R.id.tvToolkit).performClick()
        val toolkit = walker.open(Intent(shadowOf(centre).nextStartedActivity).setClassName(app, TOOLKIT))
        walker.idle()
        toolkit.findViewById<View>(com.connection.R.id.flDeletedRecover).performClick()
        val deleted = walker.open(shadowOf(toolkit).nextStartedActivity) as WADelRecoverToolkitActivity
        // The first visit opens the setup checklist (notification access ...).
        val opened = generateSequence { shadowOf(deleted).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(opened.toString(), opened.contains(PermissionActivity::class.java.name))
        return deleted
    }

    /** The row of [chat] in the chats tab. */
    private fun chatRow(deleted: WADelRecoverToolkitActivity, chat: String): View {
        val list = deleted.findViewById<RecyclerView>(R.id.rv_list)
        walker.idleUntil("the chat list") { list.childCount > 0 }
        return (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tv_chat_name).text.toString() == chat }
    }

    /** The chat screen opened from [row], and its only message. */
    private fun openMessage(deleted: WADelRecoverToolkitActivity, row: View): Pair<ChatDetailActivity, View> {
        row.performClick()
        val chat = walker.open(shadowOf(deleted).nextStartedActivity) as ChatDetailActivity
        val messages = chat.findViewById<RecyclerView>(R.id.rv_chat_detail)
        walker.idleUntil("the messages") { messages.childCount == 2 }
        return chat to messages.getChildAt(1)
    }

    @Test
    fun theFileOfADeletedMediaMessageIsListedInTheMediaTab() {
        // WhatsApp's folders of received photos and documents, watched once the listener is connected.
        val received = File(FileUtils.getWutsNewDir(0), "Media").apply { File(this, "WhatsApp Images").mkdirs() }
        File(received, "WhatsApp Documents").mkdirs()
        val listener = listener()
        val time = System.currentTimeMillis()
        val photo = ByteArray(500) { it.toByte() }
        // Frank's document arrives three seconds after Erin's photo, nearer in time to the photo's message.
        File(received, "WhatsApp Images/IMG-20261216-WA0001.jpg").apply { writeBytes(photo) }.setLastModified(time - 4_000)
        File(received, "WhatsApp Documents/minutes_march.pdf").apply { writeBytes(ByteArray(300)) }.setLastModified(time - 1_000)
        val files = NotifyDatabase.getInstance(app).fileDao
        walker.idleUntil("the kept copies", Duration.ofSeconds(15)) {
            listOf("Images/WhatsApp/IMG-20261216-WA0001.jpg", "Documents/WhatsApp/minutes_march.pdf").all { n -> files.queryMedia(false).any { it.path.endsWith(n) } }
        }

        val gone = app.getString(R.string.whatsapp_deleted_notify)
        listener.onNotificationPosted(posted("com.whatsapp", "Frank", "\uD83D\uDCC4 minutes_march.pdf", time - 1_000))
        listener.onNotificationPosted(posted("com.whatsapp", "Erin", "\uD83D\uDCF7 Photo", time))
        listener.onNotificationPosted(posted("com.whatsapp", "Frank", "Running late", time + 1))
        // A deleted text alone adds no media.
        listener.onNotificationPosted(posted("com.whatsapp", "Frank", gone, time + 1))
        assertEquals(emptyList<Any>(), files.queryMedia(true))
        listener.onNotificationPosted(posted("com.whatsapp", "Erin", gone, time))

        // The chats tab lists the text; the Media tab the photo, which shares from there.
        val deleted = openRecorder()
        assertEquals("Running late", chatRow(deleted, "Frank").findViewById<TextView>(R.id.tv_chat_content).text.toString())
        // The deleted photo's tap jumps to its copy in the Media tab.
        val jumps = ArrayList<String>()
        val subscription = RxBus.getInstance().register(CloseEvent::class.java) { jumps.add(it.dateTime) }
        val (chat, message) = openMessage(deleted, chatRow(deleted, "Erin"))
        message.performClick()
        walker.idle()
        RxBus.getInstance().unregister(subscription)
        assertTrue(chat.isFinishing)
        walker.back()
        val media = mediaTab(deleted, 1)
        assertEquals("IMG-20261216-WA0001.jpg", media.getChildAt(0).findViewById<TextView>(R.id.tv_media_name).text.toString())
        media.getChildAt(0).performClick()
        val uri = share(deleted).single()
        assertEquals("content://${app.packageName}.fileprovider/files/whats_deleted/Images/WhatsApp/IMG-20261216-WA0001.jpg", uri.toString())
        assertEquals(listOf(files.queryMedia(true).single().path), jumps)
        assertTrue(File(jumps.single()).readBytes().contentEquals(photo))
    }

    /** The Media tab's list, once it lists [count] files. */
    private fun mediaTab(deleted: WADelRecoverToolkitActivity, count: Int): RecyclerView {
        deleted.findViewById<TabLayout>(R.id.deleted_tabs).getTabAt(1)!!.view.performClick()
        walker.idle()
        val pages = deleted.supportFragmentManager.fragments.filterIsInstance<ChatMainFragment>().single().childFragmentManager
        val media = { pages.fragments.filterIsInstance<MediaFragment>().single().requireView().findViewById<RecyclerView>(R.id.rv_list) }
        walker.idleUntil("the media list") { media().childCount == count }
        return media()
    }

    /** The files the toolbar's share hands to the chooser (the Media tab's selection). */
    private fun share(deleted: WADelRecoverToolkitActivity): List<Uri> {
        // (as in a new process: FileProvider keeps an earlier test's storage roots in a static cache)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        deleted.findViewById<Toolbar>(R.id.deleted_toolbar).menu.performIdentifierAction(R.id.deleted_share, 0)
        walker.idle()
        val share = shadowOf(deleted).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        return share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
    }

    @Test
    fun aDeletedVoiceNoteAndAWhatsAppBusinessDocumentShareTheirOwnFiles() {
        // When the listener connects, WhatsApp has only its photo folder, WhatsApp Business an empty media folder.
        val received = File(FileUtils.getWutsNewDir(0), "Media").apply { File(this, "WhatsApp Images").mkdirs() }
        val business = File(FileUtils.getWutsNewDir(1), "Media").apply { mkdirs() }
        val listener = listener()
        val time = System.currentTimeMillis()
        val receive = { folder: File, path: String, bytes: ByteArray, at: Long ->
            File(folder, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }.setLastModified(at)
        }
        // WhatsApp makes a week folder for Ines's voice note; a photo arrives nearer to its message's time.
        val voice = ByteArray(700) { (it * 3).toByte() }
        receive(received, "WhatsApp Voice Notes/202651/PTT-20261216-WA0004.opus", voice, time - 5_000)
        receive(received, "WhatsApp Images/IMG-20261216-WA0005.jpg", ByteArray(400), time - 1_000)
        // Each app makes its documents folder for an agenda.pdf: Studio Nord's to WhatsApp Business, Karin's to WhatsApp 40 s later.
        val agenda = ByteArray(600) { it.toByte() }
        receive(business, "WhatsApp Business Documents/agenda.pdf", agenda, time - 120_000)
        receive(received, "WhatsApp Documents/agenda.pdf", ByteArray(600) { 7 }, time - 80_000)
        val files = NotifyDatabase.getInstance(app).fileDao
        walker.idleUntil("the kept copies", Duration.ofSeconds(15)) { files.queryMedia(false).map { it.path }.toSet().size == 4 }

        val gone = app.getString(R.string.whatsapp_deleted_notify)
        listener.onNotificationPosted(posted("com.whatsapp.w4b", "Studio Nord", "\uD83D\uDCC4 agenda.pdf", time - 120_000))
        listener.onNotificationPosted(posted("com.whatsapp", "Karin", "\uD83D\uDCC4 agenda.pdf", time - 80_000))
        listener.onNotificationPosted(posted("com.whatsapp", "Ines", "\uD83C\uDFA4 Voice message (0:07)", time))
        listener.onNotificationPosted(posted("com.whatsapp.w4b", "Studio Nord", gone, time - 120_000))
        listener.onNotificationPosted(posted("com.whatsapp", "Ines", gone, time))

        // The Media tab lists the voice note and Studio Nord's agenda; shared, each is its own file.
        val deleted = openRecorder()
        val media = mediaTab(deleted, 2)
        val listed = (0 until media.childCount).map { media.getChildAt(it) }
        assertEquals(setOf("PTT-20261216-WA0004.opus", "agenda.pdf"), listed.map { it.findViewById<TextView>(R.id.tv_media_name).text.toString() }.toSet())
        listed.forEach { it.performClick() }
        val shared = share(deleted).map { File(app.filesDir, it.path!!.removePrefix("/files/")).readBytes().toList() }
        assertEquals(setOf(voice.toList(), agenda.toList()), shared.toSet())
    }

    @Test
    fun aLineChangedInWhatsAppsSummaryMarksThatMessageDeleted() {
        val listener = listener()
        val time = System.currentTimeMillis() - 60_000
        listener.onNotificationPosted(posted("com.whatsapp.w4b", "Team: Carol", "Lunch?", time))
        listener.onNotificationPosted(posted("com.whatsapp.w4b", "Dan", "Call me", time + 1))
        // WhatsApp's summary of both chats, then the same summary with Carol's message deleted.
        val summary = listOf("Carol @ Team: Lunch?", "Dan: Call me")
        listener.onNotificationPosted(posted("com.whatsapp.w4b", "WhatsApp", "2 messages", time + 2, null, summary))
        listener.onNotificationPosted(posted("com.whatsapp.w4b", "WhatsApp", "2 messages", time + 3, null,
            listOf("Carol @ Team: " + app.getString(R.string.whatsapp_deleted_notify), "Dan: Call me")))

        val dao = NotifyDatabase.getInstance(app).getNotifyDao()
        val carol = dao.queryAllRecords("Team").single()
        assertEquals("Carol" to true, carol.sender to carol.isDeleted)
        assertEquals(false, dao.queryAllRecords("Dan").single().isDeleted)
    }

    companion object {
        const val TOOLKIT = "com.cydalin.wutsapper.android.activity.function.WAToolkitListActivity"
    }
}
