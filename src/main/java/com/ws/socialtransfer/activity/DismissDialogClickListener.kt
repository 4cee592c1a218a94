/*
 * Click handler that closes the activity's current dialog, if one is set, and does nothing else.
 */
package com.ws.socialtransfer.activity

import android.view.View

internal class DismissDialogClickListener(private val activity: Crypt15GuideActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        if (null != activity.mDialog) {
            activity.mDialog!!.dismiss()
        }
    }
}
