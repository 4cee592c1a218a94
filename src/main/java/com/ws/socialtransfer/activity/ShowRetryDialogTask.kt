/*
 * Runnable that shows a dialog with the given message and the cancel and try_again labels. It
 * wires one listener that only dismisses the dialog and one that restarts the backup.
 */
package com.ws.socialtransfer.activity

import com.ws.socialtransfer.R
import mt.cydalin.baselibrary.utils.UIUtils

internal class ShowRetryDialogTask(
    private val activity: Crypt15GuideActivity,
    private val msg: String,
) : Runnable {
    override fun run() {
        val cancel = UIUtils.getString(R.string.cancel)
        val tryAgain = UIUtils.getString(R.string.try_again)
        activity.showDailog(
            msg,
            cancel,
            tryAgain,
            DismissDialogClickListener(activity),
            RetryBackupClickListener(activity)
        )
    }
}
