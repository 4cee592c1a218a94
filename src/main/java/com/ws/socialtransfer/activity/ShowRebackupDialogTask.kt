/*
 * Runnable that shows a dialog with the given message and the rebackup and yes labels. It wires
 * one listener that opens the external app and one that calls rebackup.
 */
package com.ws.socialtransfer.activity

import com.ws.socialtransfer.R
import mt.cydalin.baselibrary.utils.UIUtils

internal class ShowRebackupDialogTask(
    private val activity: Crypt15GuideActivity,
    private val msg: String,
) : Runnable {
    override fun run() {
        val rebackup = UIUtils.getString(R.string.rebackup)
        val yes = UIUtils.getString(R.string.yes)
        activity.showBackupDialog(
            msg,
            rebackup,
            yes,
            OpenWhatsAppClickListener(activity),
            RebackupClickListener(activity)
        )
    }
}
