package com.cydalin.wutsapper.android

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/**
 * Starts the app the way Android does (the manifest's launcher entry), lets time pass on the main
 * thread and follows the screens each one starts, printing every screen with its visible text.
 */
class ScreenWalker(private val print: Boolean = true) {
    val screens = ArrayList<Activity>()
    private val controllers = ArrayList<ActivityController<out Activity>>()

    init {
        // The device's shared storage, as a phone has it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().path)
        startProviders()
    }

    /** The launcher intent the manifest declares. */
    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        return main.setClassName(info.packageName, info.name)
    }

    /** Starts [intent]'s activity and the ones it opens, letting [wait] pass on each. */
    fun start(intent: Intent = launcherIntent(), wait: Duration = Duration.ofSeconds(3), maxScreens: Int = 8): Activity {
        var next: Intent? = intent
        var last: Activity? = null
        while (next != null && screens.size < maxScreens) {
            val activity = open(next)
            idle(wait)
            show(activity)
            last = activity
            next = followable(activity)
        }
        return last!!
    }

    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers.add(controller)
        screens.add(controller.get())
        return controller.get()
    }

    /** Back from the top screen to the one under it: the top one closes, the one under it resumes. */
    fun back() {
        controllers.removeAt(controllers.size - 1).pause().stop().destroy()
        screens.removeAt(screens.size - 1)
        controllers.last().pause().resume()
    }

    /** The next screen [activity] started; the signature check's refusal is shown and the walk goes on. */
    private fun followable(activity: Activity): Intent? {
        val started = ArrayList<Intent>()
        while (true) started.add(shadowOf(activity).nextStartedActivity ?: break)
        var next: Intent? = null
        for (intent in started.sortedBy { if (it.isRefusal()) 0 else 1 }) {
            when {
                intent.isRefusal() -> show(open(intent))
                resolve(intent) != null -> next = resolve(intent)
                else -> log("  leaves the app: $intent")
            }
        }
        return next
    }

    /** The intent with the app's activity that answers it; null when none of the app's does. */
    private fun resolve(intent: Intent): Intent? {
        if (intent.component != null) return intent
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: return null
        if (info.packageName != app.packageName) return null
        return Intent(intent).setClassName(info.packageName, info.name)
    }

    private fun Intent.isRefusal() = component?.className?.endsWith("LicenseActivity") == true

    fun idle(wait: Duration = Duration.ofSeconds(1)) {
        shadowOf(Looper.getMainLooper()).idleFor(wait)
    }

    /** Runs the main thread's work while [done] waits for work on other threads (HTTP calls). */
    fun idleUntil(what: String, timeout: Duration = Duration.ofSeconds(10), done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout.toMillis()
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun show(activity: Activity) {
        val text = visibleText(activity.window.decorView)
        log("screen ${activity.javaClass.name}: " + text.joinToString(" | ") { it.replace('\n', ' ') })
        // The dialogs on top of it (the app shows some without an owner activity), each once.
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing && printed.add(it) }) {
            log("  dialog: " + visibleText(dialog.window!!.decorView).joinToString(" | ") { it.replace('\n', ' ') })
        }
    }

    private val printed = HashSet<Dialog>()

    private fun log(line: String) {
        if (print) println(line)
    }

    companion object {
        /** The content providers of the manifest, which Android starts with the app. */
        fun startProviders() {
            val app = RuntimeEnvironment.getApplication()
            val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
            for (provider in info.providers.orEmpty()) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(provider.name) as Class<ContentProvider>
                Robolectric.buildContentProvider(cls).create(provider)
            }
        }

        /** The texts of the views the user sees, in layout order. */
        fun visibleText(view: View): List<String> {
            val out = ArrayList<String>()
            fun walk(v: View) {
                if (!v.isShown) return
                if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString().trim())
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(view)
            return out
        }
    }
}
