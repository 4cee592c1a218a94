/*
 * Always shows the WhatsApp-install error page. Once hadCheckTime exceeds 2, it also opens a
 * dialog first.
 */
package com.ws.wutsandroid.activity

import com.ws.wutsandroid.R
import mt.cydalin.baselibrary.utils.UIUtils

/**
 *
 * desc   : show 安装 WhatsApp 或检测 WhatsApp 安装状态错误；
 */

fun showWhatsAppUninstallError(activity: ParseKeyToAndActivity) {
    // hadCheckTime is raised by handleMessageCheck. Values 0 to 2 show only the error page, and 3
    // and up add the dialog.
    if(activity.hadCheckTime>2){
        val errorMsg = UIUtils.getString(R.string.to_android_must_uninstall_whatsapp)
        // The callback dismisses mDialog if present, then opens toSelfSetting for the activity's
        // context.
        activity.showDialog(errorMsg, "", UIUtils.getString(R.string.uninstall),null){
            if (activity.mDialog != null) {
                activity.mDialog!!.dismiss()
            }
            activity.toSelfSetting(activity.getContext())
        }
    }
    val errorMsg = UIUtils.getString(R.string.to_android_must_uninstall_whatsapp)
    activity.showErrorPage(errorMsg,ParseKeyToAndActivity.ParseErrorType.WhatsAppInstall)
}
