package com.cydalin.googlecloud.util

import com.cydalin.googlecloud.data.WaBackupData
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil

/**
 * Analytics events of the Drive backup list screen (category "Google_Drive_Backup").
 */
object BackupTracker {

    private const val CATEGORY = "Google_Drive_Backup"

    /** The messaging app being transferred (0 WhatsApp, 1 WhatsApp Business, 2 GBWhatsApp). */
    private var transType = 0

    /** Called when the user picks the messaging app; later events carry it. */
    fun updateTransType(type: Int) {
        transType = type
    }

    private fun send(action: String, label: String = "") {
        val typeLabel = "T$transType"
        DataAnalyticsUtil.sendEvent(CATEGORY, action, if (label.isEmpty()) typeLabel else "${label}_$typeLabel")
    }

    fun trackOpen() {
        send("Open_Backup_List")
    }

    /** The list loaded; the label is the number of backups. */
    fun trackLoaded(backups: List<WaBackupData.Backup>) {
        send("Load_Success", backups.size.toString())
    }

    /** The list failed to load; [code] "-2" no data, "-1" no backups. */
    fun trackFailed(code: String) {
        send("Load_Failed", code)
    }

    fun trackSelect() {
        send("Click_Confirm")
    }

    fun trackSameItem(reason: String) {
        send("Confirm_Result", reason)
    }

    fun trackNoStorage(reason: String) {
        send("Confirm_Result", reason)
    }
}
