/*
 * Closes the loading dialog, records an analytics event with If_Have_Backup set to "No", then
 * shows the no-WhatsApp-file dialog. An exception from the event or the dialog is logged rather
 * than thrown.
 */
package com.ws.socialtransfer.activity

import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

fun MainToIosChannel.showNoWhatsApp(activity: IBaseActivity) {
    activity.dismissLoadingDialog()
    try {
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.Backup_WhatsApp,
            AppAnalytics.Click_Completed,
            AppAnalytics.If_Have_Backup, "No"
        )
        showNoWhatsAppFileDialog(activity)
    } catch (e: Exception) {
        KLog.e(getLogTag(), "showNoWhatsApp: " + e.localizedMessage)
    }
}
