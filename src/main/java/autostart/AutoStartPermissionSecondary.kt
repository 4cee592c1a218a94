/*
 * Gives openSettings two Huawei screens and then the Honor one, tried in that order. The first
 * screen that resolves and starts is used, and the app's details page comes last.
 */
package autostart

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Huawei and Honor phones: the phone manager's start-up list.
 */
class AutoStartPermissionSecondary(activity: Activity, requestCode: Int) :
    AutoStartPermission(activity, requestCode) {

    override fun intents(context: Context): List<Intent> = huaweiIntents()

    companion object {
        private fun huaweiIntents(): List<Intent> = listOf(
            component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            component("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
        )

        // Supported when at least one of the three screens resolves.
        fun isSupported(context: Context): Boolean = anyResolves(context, huaweiIntents())
    }
}
