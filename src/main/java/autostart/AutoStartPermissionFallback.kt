/*
 * Gives openSettings three makers' battery or boot screens. openSettings tries them in list order
 * and opens the first one that resolves.
 */
package autostart

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Other makers with a background-start setting (Samsung, Asus, Letv); when none opens, the
 * app's details page.
 */
class AutoStartPermissionFallback(activity: Activity, requestCode: Int) :
    AutoStartPermission(activity, requestCode) {

    override fun intents(context: Context): List<Intent> = otherIntents()

    companion object {
        private fun otherIntents(): List<Intent> = listOf(
            component("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            component("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"),
            component("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")
        )

        // True when any of the three screens resolves on this device. The check asks the package
        // manager, not the maker name, so it needs a Context.
        fun isSupported(context: Context): Boolean = anyResolves(context, otherIntents())
    }
}
