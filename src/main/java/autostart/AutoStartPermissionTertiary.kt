/*
 * Lists the ColorOS, older Oppo, Vivo and com.iqoo.secure start-up screens for openSettings. It
 * tries them in that order and opens the first one that resolves, or otherwise the app's details
 * page.
 */
package autostart

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Oppo, Realme and Vivo phones: their start-up managers.
 */
class AutoStartPermissionTertiary(activity: Activity, requestCode: Int) :
    AutoStartPermission(activity, requestCode) {

    override fun intents(context: Context): List<Intent> = startupIntents()

    companion object {
        private fun startupIntents(): List<Intent> = listOf(
            component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")
        )

        // True when any listed screen resolves, so one check covers all these makers without
        // reading the maker name.
        fun isSupported(context: Context): Boolean = anyResolves(context, startupIntents())
    }
}
