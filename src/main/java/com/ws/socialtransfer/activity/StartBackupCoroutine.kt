/*
 * Suspend wrapper that calls the activity's static startBackup with the stored activity.
 */
package com.ws.socialtransfer.activity

internal class StartBackupCoroutine(private val activity: Crypt15GuideActivity) {
    suspend operator fun invoke() {
        Crypt15GuideActivity.startBackup(activity)
    }
}
