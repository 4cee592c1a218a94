/*
 * Offers the one MIUI screen to openSettings, which falls back to the app's details page when that
 * screen does not resolve.
 */
package autostart

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Xiaomi (MIUI) phones: the security centre's auto-start list.
 */
class AutoStartPermissionDefault(activity: Activity, requestCode: Int) :
    AutoStartPermission(activity, requestCode) {

    override fun intents(context: Context): List<Intent> = miuiIntents()

    companion object {
        private fun miuiIntents(): List<Intent> = listOf(
            component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        )

        // Decided by Build.MANUFACTURER alone, not by asking the package manager. A null maker
        // counts as unsupported.
        fun isSupported(): Boolean {
            val maker = Build.MANUFACTURER ?: return false
            return maker.equals("xiaomi", ignoreCase = true) || maker.equals("redmi", ignoreCase = true)
        }
    }
}
