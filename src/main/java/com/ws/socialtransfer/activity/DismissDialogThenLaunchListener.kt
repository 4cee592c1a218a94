/*
 * Click listener that dismisses the holder activity's dialog, then passes the activity twice,
 * along with the holder's cryptLastFile element, to Crypt15GuideActivity.openCryptFile.
 */
package com.ws.socialtransfer.activity

import android.view.View

internal class DismissDialogThenLaunchListener(holder: ShowBackupDialogTask) : View.OnClickListener {

    private var holder:ShowBackupDialogTask

    init {
        this.holder=holder;
    }

    override fun onClick(v: View?) {
        // The dialog is closed before the file is opened.
        holder.activity.mDialog?.dismiss()
        Crypt15GuideActivity.openCryptFile(
            holder.activity,
            holder.activity,
            holder.cryptLastFile.element
        )
    }

}
