package autostart

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * Opens a phone maker's "auto start" settings, where the user lets this app start in the
 * background (so the notification listener keeps running). The subclasses know the settings
 * screens of different makers; the app's details page is the last resort.
 */
abstract class AutoStartPermission(
    protected val activity: Activity,
    private val requestCode: Int
) {

    /** The settings screens to try, in order. */
    protected abstract fun intents(context: Context): List<Intent>

    fun openSettings(activity: Activity) {
        for (intent in intents(activity)) {
            if (resolves(activity, intent)) {
                try {
                    activity.startActivityForResult(intent, requestCode)
                    return
                } catch (e: Exception) {
                    KLog.e("AutoStartPermission", "openSettings failed: $e")
                }
            }
        }
        try {
            activity.startActivityForResult(appDetails(activity), requestCode)
        } catch (e: Exception) {
            KLog.e("AutoStartPermission", "app details failed: $e")
        }
    }

    companion object {
        internal fun component(pkg: String, cls: String): Intent {
            return Intent().setComponent(ComponentName(pkg, cls))
        }

        internal fun appDetails(context: Context): Intent {
            return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
        }

        internal fun resolves(context: Context, intent: Intent): Boolean {
            return context.packageManager.resolveActivity(intent, 0) != null
        }

        internal fun anyResolves(context: Context, intents: List<Intent>): Boolean {
            return intents.any { resolves(context, it) }
        }
    }
}
