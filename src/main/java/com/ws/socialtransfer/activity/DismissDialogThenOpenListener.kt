/*
 * Click listener that dismisses the holder activity's dialog, if any, and then calls
 * Crypt15GuideActivity.rebackup for that same activity.
 */
package com.ws.socialtransfer.activity

import android.view.View

internal class DismissDialogThenOpenListener(holder: ShowBackupDialogTask) : View.OnClickListener {

    private var holder: ShowBackupDialogTask

    init {
        this.holder = holder
    }

    override fun onClick(v: View?) {
        holder.activity.mDialog?.dismiss()
        Crypt15GuideActivity.rebackup(holder.activity)
    }

}
