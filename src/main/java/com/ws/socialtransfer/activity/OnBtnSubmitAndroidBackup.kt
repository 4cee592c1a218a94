/*
 * Continues the onBtnSubmitAndroid path from summary values. A positive totalSize is logged as a
 * found backup along with its age; then storage is checked, and either a retry dialog or
 * owner.startBackup follows. Otherwise callShowNoWhatsApp is called. Unlike the crypt variant,
 * startBackup receives null in place of a document file.
 */
package com.ws.socialtransfer.activity

import com.ws.socialtransfer.R
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

/**
 * [MainToIosChannel] 中 onBtnSubmitAndroid 的分支
 *
 * 有备份时检查存储空间：不足则弹窗提示，足够则继续处理备份；没有备份则提示未找到 WhatsApp
 *
 */
internal fun onBtnSubmitAndroidBackup(
    owner: MainToIosChannel,
    activity: IBaseActivity,
    totalSize: Long,
    lastModified: Long,
    storageSize: Long,
    wutsFileRootPath: String,
    hasCrypt12: Boolean,
    hasCrypt14: Boolean
) {
    if (totalSize > 0) {
        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Backup_WhatsApp, AppAnalytics.Click_Completed, AppAnalytics.If_Have_Backup, "Yes")
        // lastModified goes through NumberUtils.toLong, and the same value feeds both the age
        // label and startBackup.
        val androidViewLastModifyMillis = NumberUtils.toLong(lastModified)
        // Backup age is now minus the last-modified time, formatted as text; for example, now
        // 10,000 ms and lastModified 4,000 ms give 6,000 ms.
        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Backup_WhatsApp, AppAnalytics.Backup_Completed_Time, AppAnalytics.Backup_Latest_Time,
            ToolUtil.getTimeFormatText(System.currentTimeMillis() - androidViewLastModifyMillis)
        )
        // A positive storageSize is treated as a shortfall: the loading dialog is dismissed, and
        // the amount, formatted by fileLengthFormat, fills the out_storage hint.
        if (storageSize > 0) {
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Backup_WhatsApp, AppAnalytics.Backup_Completed_Capacity, AppAnalytics.Android_Capacity_Judgment, "NoEnough"
            )
            val hint = String.format(
                UIUtils.getString(R.string.out_storage),
                FileUtils.fileLengthFormat(storageSize)
            )
            KLog.e(owner.tag, "out_storage--$storageSize" + "--" + FileUtils.fileLengthFormat(storageSize))
            activity.dismissLoadingDialog()
            activity.showDialog(
                hint,
                UIUtils.getString(R.string.cancel),
                UIUtils.getString(R.string.try_again),
                {
                    if (activity.mDialog != null) {
                        activity.mDialog!!.dismiss()
                    }
                },
                {
                    // Try again calls callFixWutsappSize and then dismisses the dialog; cancel
                    // only dismisses it.
                    owner.callFixWutsappSize(activity)
                    if (activity.mDialog != null) {
                        activity.mDialog!!.dismiss()
                    }
                }
            )
        } else {
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Backup_WhatsApp,
                AppAnalytics.Backup_Completed_Capacity,
                AppAnalytics.Android_Capacity_Judgment,
                "Enough"
            )
            owner.startBackup(
                androidViewLastModifyMillis,
                activity,
                wutsFileRootPath, null
            )
        }
        // This log runs after either storage branch, including after the dialog is shown.
        KLog.e(owner.tag, "onSubmit: hasCrypt12--" + hasCrypt12 + "--hasCrypt14--" + hasCrypt14)

    } else {
        // A zero or negative totalSize skips the age, storage and log steps entirely.
        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Backup_WhatsApp, AppAnalytics.Click_Completed, AppAnalytics.If_Have_Backup, "Size_0")
        KLog.e(owner.tag, "onSubmit: showNoWhatsApp--")
        owner.callShowNoWhatsApp(activity)
    }
}
