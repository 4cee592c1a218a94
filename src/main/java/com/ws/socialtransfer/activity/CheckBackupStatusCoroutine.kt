/*
 * Decides what to show once the backup check is done, working from the backup file, a total size
 * and a storage figure passed in. invoke first hides the loading dialog, then branches. A missing
 * crypt12 and crypt14 backup, or a total size of zero or less, leads to showNoWhatsApp. A positive
 * storageSize posts a retry dialog. Otherwise the file's age decides between posting a re-backup
 * dialog and calling rebackup directly. Each branch records analytics events, and dialogs go
 * through runOnUiThread so they are built on the main thread whatever thread invoke runs on.
 */
package com.ws.socialtransfer.activity

import com.ws.socialtransfer.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

internal class CheckBackupStatusCoroutine(
    private val activity: Crypt15GuideActivity,
    private val totalSize: Long,
    private val file: File,
    private val storageSize: Long,
) {
    suspend operator fun invoke() {
        activity.dismissLoadingDialog()
        // The no-backup screen appears only when both checks fail; either backup alone is enough
        // to go on.
        if (!Crypt15GuideActivity.hasCrypt12(activity) && !Crypt15GuideActivity.hasCrypt14(activity)) {
            KLog.e(Crypt15GuideActivity.getTag(activity), "onSubmit: showNoWhatsApp--")
            Crypt15GuideActivity.showNoWhatsApp(activity)
        } else {
            // A total size of zero or below is treated like a missing backup: it records Size_0
            // and ends at showNoWhatsApp.
            if (totalSize > 0) {
                SparrowAnalytics.getInstance()
                    .collectExperience(
                        AppAnalytics.Backup_WhatsApp,
                        AppAnalytics.Click_Completed,
                        AppAnalytics.If_Have_Backup,
                        "Yes"
                    )
                // Backup age is always measured from the file's last-modified time in epoch
                // milliseconds; the same value feeds the latest-time event, the two-hour test and
                // the date shown in the dialog.
                val fileLastModified = NumberUtils.toLong(file.lastModified())
                SparrowAnalytics.getInstance()
                    .collectExperience(
                        AppAnalytics.Backup_WhatsApp,
                        AppAnalytics.Backup_Completed_Time,
                        AppAnalytics.Backup_Latest_Time,
                        ToolUtil.getTimeFormatText(System.currentTimeMillis() - fileLastModified)
                    )
                // Any positive storageSize is reported as NoEnough and ends in the retry dialog,
                // whose message embeds storageSize formatted by fileLengthFormat. Zero or below
                // counts as Enough and moves on to the age check.
                if (storageSize > 0) {
                    SparrowAnalytics.getInstance()
                        .collectExperience(
                            AppAnalytics.Backup_WhatsApp,
                            AppAnalytics.Backup_Completed_Capacity,
                            AppAnalytics.Android_Capacity_Judgment,
                            "NoEnough"
                        )
                    val out_storage = UIUtils.getString(R.string.out_storage,
                        FileUtils.fileLengthFormat(storageSize).toString()
                    )
                    KLog.e(
                        Crypt15GuideActivity.getTag(activity), "out_storage--" + storageSize + "--" + FileUtils.fileLengthFormat(
                            storageSize
                        )
                    )
                    activity.runOnUiThread(ShowRetryDialogTask(activity, out_storage))
                } else {
                    SparrowAnalytics.getInstance()
                        .collectExperience(
                            AppAnalytics.Backup_WhatsApp,
                            AppAnalytics.Backup_Completed_Capacity,
                            AppAnalytics.Android_Capacity_Judgment,
                            "Enough"
                        )
                    // Two hours is 2 * 3600 * 1000 = 7,200,000 ms. A backup modified three hours
                    // ago gives 10,800,000, above the limit, so the re-backup dialog is shown; one
                    // modified 30 minutes ago gives 1,800,000 and goes straight to rebackup.
                    if (System.currentTimeMillis() - fileLastModified > 2 * 3600 * 1000) {
                        // Greater than two hours, logs are as follows:
                        SparrowAnalytics.getInstance()
                            .collectExperience(
                                AppAnalytics.Home_Page,
                                AppAnalytics.Backup_Done,
                                AppAnalytics.Backup_Type,
                                AppAnalytics.Backup_Type_Without_Two_Hour
                            )
                        val simpleDateFormat = SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss",
                            Locale.US
                        )
                        // The date uses Locale.US so the digits stay ASCII whatever the device
                        // locale.
                        val format = simpleDateFormat.format(fileLastModified)
                        val backupTimeLog = String.format(UIUtils.getString(R.string.backup_time_log), format.toString())
                        activity.runOnUiThread(ShowRebackupDialogTask(activity, backupTimeLog))
                    } else {
                        SparrowAnalytics.getInstance()
                            .collectExperience(
                                AppAnalytics.Home_Page,
                                AppAnalytics.Backup_Done,
                                AppAnalytics.Backup_Type,
                                AppAnalytics.Backup_Type_Within_Two_Hour
                            )
                        activity.rebackup(activity)
                    }
                }
                // This runs after either storage branch, whether a dialog was posted or rebackup
                // was called.
                KLog.e(
                    Crypt15GuideActivity.getTag(activity), "onSubmit: "
                            + "hasCrypt12--" + Crypt15GuideActivity.hasCrypt12(activity) + "--"
                            + "hasCrypt14--" + Crypt15GuideActivity.hasCrypt14(activity)
                )
            } else {
                SparrowAnalytics.getInstance()
                    .collectExperience(
                        AppAnalytics.Backup_WhatsApp,
                        AppAnalytics.Click_Completed,
                        AppAnalytics.If_Have_Backup,
                        "Size_0"
                    )
                KLog.e(Crypt15GuideActivity.getTag(activity), "onSubmit: showNoWhatsApp")
                Crypt15GuideActivity.showNoWhatsApp(activity)
            }
        }
    }
}
