/*
 * Continues the Android 11 submit path once the newest crypt backup is known. A missing file ends
 * in callShowNoWhatsApp. Otherwise the backup is parsed and the backup size and storage outcome
 * are recorded in analytics. Then either a retry dialog is shown or owner.startBackup runs with
 * the document file.
 */
package com.ws.socialtransfer.activity

import androidx.documentfile.provider.DocumentFile
import com.ws.socialtransfer.R
import com.ws.socialtransfer.util.CryptDocChecker
import docfile.CryptDocFile
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

/**
 * [MainToIosChannel] 中 onBtnSubmitAndroid11 的分支
 *
 * 根据最新的 crypt 备份文件检查存储空间：不足则弹窗提示，足够则继续处理备份
 *
 */
internal fun onBtnSubmitAndroid11Crypt(
    owner: MainToIosChannel,
    activity: IBaseActivity,
    cryptLastFile: DocumentFile?,
    totalSize: Long,
    storageSize: Long,
    lastModifiedTime: Long,
    wutsFileRootPath: String
) {
    // A null file returns before any parsing or analytics.
    if (cryptLastFile == null) {
        owner.callShowNoWhatsApp(activity)
        return
    }
    // Parsing runs before the size checks, and its result is not used here.
    CryptDocChecker.parseBackupFile(CryptDocFile(cryptLastFile))
    // Only the analytics label depends on totalSize: zero and negative sizes both report "Size_0",
    // and the flow continues either way.
    if (totalSize > 0) {
        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Backup_WhatsApp, AppAnalytics.Click_Completed, AppAnalytics.If_Have_Backup, "Yes")
    } else {
        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Backup_WhatsApp, AppAnalytics.Click_Completed, AppAnalytics.If_Have_Backup, "Size_0")
    }
    // Any positive storageSize counts as not enough space and is formatted into the hint by
    // fileLengthFormat; zero or negative goes on to startBackup.
    if (storageSize > 0) {
        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Backup_WhatsApp, AppAnalytics.Backup_Completed_Capacity, AppAnalytics.Android_Capacity_Judgment, "NoEnough")
        val hint = java.lang.String.format(UIUtils.getString(R.string.out_storage), FileUtils.fileLengthFormat(storageSize))
        KLog.e(owner.tag, "out_storage--$storageSize" + "--" + FileUtils.fileLengthFormat(storageSize))
        activity.dismissLoadingDialog()
        activity.showDialog(hint,
            UIUtils.getString(R.string.cancel),
            UIUtils.getString(R.string.try_again),
            {
                if (activity.mDialog != null) {
                    activity.mDialog!!.dismiss()
                }
            },
            {
                // Try again calls callFixWutsappSize before closing the dialog; both buttons check
                // mDialog for null first.
                owner.callFixWutsappSize(activity)
                if (activity.mDialog != null) {
                    activity.mDialog!!.dismiss()
                }
            })
    } else {
         SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Backup_WhatsApp, AppAnalytics.Backup_Completed_Capacity, AppAnalytics.Android_Capacity_Judgment, "Enough")
        owner.startBackup(lastModifiedTime, activity, wutsFileRootPath, cryptLastFile)
    }
}
