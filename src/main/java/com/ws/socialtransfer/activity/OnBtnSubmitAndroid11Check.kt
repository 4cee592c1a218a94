/*
 * Hides the loading dialog, then asks for access to a directory that exists but has no granted
 * Uri, or else calls callShowNoWhatsApp.
 */
package com.ws.socialtransfer.activity

import android.net.Uri
import java.io.File
import mt.cydalin.baselibrary.baseui.IBaseActivity

/**
 * [MainToIosChannel] 中 onBtnSubmitAndroid11 的分支
 *
 * 新版或旧版目录存在但未取得对应 Uri 时申请权限，否则提示未找到 WhatsApp
 *
 */
internal fun onBtnSubmitAndroid11Check(
    owner: MainToIosChannel,
    activity: IBaseActivity,
    rootNewWAUri: Uri?,
    file1: File,
    rootOldWAUri: Uri?,
    file2: File
) {
    activity.dismissLoadingDialog()
    // The new directory is checked first, so when both lack a Uri only "app_new_uri" is requested.
    if (rootNewWAUri == null && file1.exists()) {
        owner.callLaunchUriPermission(activity, "app_new_uri")
    } else if (rootOldWAUri == null && file2.exists()) {
        owner.callLaunchUriPermission(activity, "app_old_uri")
    } else {
        owner.callShowNoWhatsApp(activity)
    }
}
