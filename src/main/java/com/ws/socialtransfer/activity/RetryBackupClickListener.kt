/*
 * Click handler for the retry button: it starts the backup through the activity first, then
 * dismisses the current dialog if one exists.
 */
package com.ws.socialtransfer.activity

import android.view.View

internal class RetryBackupClickListener(private val activity: Crypt15GuideActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        Crypt15GuideActivity.startBackup(activity)
        if (null != activity.mDialog) {
            activity.mDialog!!.dismiss()
        }
    }
}
