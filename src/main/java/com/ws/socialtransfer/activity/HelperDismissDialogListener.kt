/*
 * Click listener that first calls the activity's open helper and only afterwards dismisses its
 * dialog, the reverse of the order the sibling listeners use.
 */
package com.ws.socialtransfer.activity

import android.view.View

internal class HelperDismissDialogListener(holder: ShowBackupDialogTask) : View.OnClickListener {

    private var holder: ShowBackupDialogTask

    init {
        this.holder = holder
    }

    override fun onClick(v: View?) {
        Crypt15GuideActivity.openWhatsApp(holder.activity)
        holder.activity.mDialog?.dismiss()
    }

}
