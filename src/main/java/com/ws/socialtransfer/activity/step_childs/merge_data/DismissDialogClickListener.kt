/*
 * Click handler that closes the dialog, then calls DeleteAndStartRunnable.run directly on the
 * click thread.
 */
package com.ws.socialtransfer.activity.step_childs.merge_data

import android.view.View

class DismissDialogClickListener(private val activity: TransferToAndActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val loadingDialog = activity.mDialog
        loadingDialog?.dismiss()
        DeleteAndStartRunnable(activity).run()
    }
}
