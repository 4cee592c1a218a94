/*
 * Click handler that closes the current dialog, if any, then asks UIUtils to launch the external
 * messaging app.
 */
package com.ws.socialtransfer.activity

import android.view.View
import mt.cydalin.baselibrary.utils.UIUtils

internal class OpenWhatsAppClickListener(private val activity: Crypt15GuideActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        if (null != activity.mDialog) {
            activity.mDialog!!.dismiss()
        }
        UIUtils.launchWhatsApp(activity)
    }
}
