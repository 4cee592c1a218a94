/*
 * Click handler that closes the current dialog, if any, and then calls the activity's rebackup.
 */
package com.ws.socialtransfer.activity

import android.view.View

internal class RebackupClickListener(private val activity: Crypt15GuideActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        if (null != activity.mDialog) {
            activity.mDialog!!.dismiss()
        }
        activity.rebackup(activity)
    }
}
