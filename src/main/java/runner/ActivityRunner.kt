package runner

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import dialog.ConfirmDialogHelper
import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.widget.ViewDialogUtils
import java.lang.ref.WeakReference

/**
 * Runs work against an activity on its UI thread, but only while the activity is alive. Work asked
 * for while one of ViewDialogUtils' custom dialogs is open waits until that dialog is dismissed.
 */
object ActivityRunner {

    /** Set when the user closed the Google Play dialog, so the home screen offers it again. */
    private const val KEY_GOOGLE_RESHOW_HOME = "kGoogleClickCloseReShowHome"

    private val mainHandler = Handler(Looper.getMainLooper())
    private val pending = ArrayList<Pair<WeakReference<Activity>, () -> Unit>>()

    @JvmStatic
    fun run(activity: Activity?, action: () -> Unit) {
        if (activity == null || !isAlive(activity)) {
            return
        }
        mainHandler.post {
            if (ViewDialogUtils.getInstance().isShowing) {
                pending.add(WeakReference(activity) to action)
            } else if (isAlive(activity)) {
                action()
            }
        }
    }

    /**
     * Called whenever a custom dialog is dismissed; runs the work that was waiting for it.
     */
    @JvmStatic
    fun onDialogDismissed() {
        mainHandler.post {
            if (pending.isEmpty() || ViewDialogUtils.getInstance().isShowing) {
                return@post
            }
            val waiting = ArrayList(pending)
            pending.clear()
            for ((ref, action) in waiting) {
                val activity = ref.get()
                if (activity != null && isAlive(activity)) {
                    action()
                }
            }
        }
    }

    /**
     * Asks the user to rate the app on Google Play. Rating opens the store page and stops the
     * reminder; closing keeps it for the next visit of the home screen. onDone runs after either
     * button.
     */
    @JvmStatic
    fun showGoogleDialog(activity: Activity, onDone: () -> Unit) {
        run(activity) {
            ConfirmDialogHelper.showDialog(
                activity, null,
                UIUtils.getString(R.string.google_play_rate_tips),
                UIUtils.getString(R.string.close),
                UIUtils.getString(R.string.google_play_rate),
                {
                    SaveUtils.getInstance(activity).putBoolean(KEY_GOOGLE_RESHOW_HOME, true)
                    onDone()
                },
                {
                    SaveUtils.getInstance(activity).putBoolean(KEY_GOOGLE_RESHOW_HOME, false)
                    openStorePage(activity)
                    onDone()
                }
            )
        }
    }

    private fun openStorePage(activity: Activity) {
        val packageName = activity.packageName
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            )
        } catch (e: ActivityNotFoundException) {
            try {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            } catch (ignored: ActivityNotFoundException) {
            }
        }
    }

    private fun isAlive(activity: Activity): Boolean {
        return !activity.isFinishing && !activity.isDestroyed
    }
}
