/*
 * Click listener that closes the activity's current dialog, if one is held, through the shared
 * task holder.
 */
package com.ws.socialtransfer.activity

import android.view.View

internal class DismissDialogListener(holder: ShowBackupDialogTask) : View.OnClickListener {

    private var holder: ShowBackupDialogTask

    init {
        this.holder = holder
    }

    override fun onClick(v: View?) {
        holder.activity.mDialog?.dismiss()
    }

}
