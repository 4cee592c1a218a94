/*
 * Decides where the Crypt15 guide screen goes next by looking at the backup files found on the
 * device. It creates working directories, picks one backup entry, saves its path through SaveUtils
 * and reports which crypt variants were seen. If no entry was picked, the activity's
 * missing-directory handler runs on the main thread. Otherwise it makes sure guideStore holds a
 * size, reads the saved path back, and routes by it to the permission request, the crypt15 page,
 * the next page, or a free-space or backup-age check. The path must be saved before it is read
 * back.
 */
package com.ws.socialtransfer.activity

import android.os.Environment
import android.text.TextUtils
import com.ws.socialtransfer.R
import com.ws.socialtransfer.util.DeviceStorage
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

/**
 * Running inside coroutineScope makes the async task a child of this check, and
 * return@coroutineScope ends the whole check early.
 */
private suspend fun checkBackupState(activity: Crypt15GuideActivity) = coroutineScope {
    // The working directories are created before the scan, so later steps can write into them.
    FileUtils.createDir(FileUtils.getWutsNewDir())
    FileUtils.createDir(FileUtils.getWutsOldDir())
    FileUtils.createDir("${FileUtils.getStorageDir()}/parsetemp/Databases/")
    FileUtils.createDir("${FileUtils.getStorageDir()}/backup/")
    FileUtils.saveConnLogPath()

    val list = DocumentFileHelper.findBackupCryptFile(activity.whatsAppContext)
    var currentBackup: c.e.a.a? = null
    // When the list is empty, the else branch clears the saved path, and the routing below then
    // requests storage permission.
    if (list.size > 0) {
        // Holds only entries whose j() exactly equals one of three fixed names; these win over
        // entries that merely contain a crypt suffix.
        val singleArr: MutableList<c.e.a.a> = ArrayList<c.e.a.a>()
        var crypt12 = false
        var crypt14 = false
        var crypt15 = false
        list.forEach { file ->
            val cryptPath = file.l().toString()
            KLog.d(activity.LOG_TAG, "cryptPath:${cryptPath}")
            // This is an exact match, unlike the contains checks below. An entry
            // "msgstore-x.1.db.crypt14" sets crypt14 but is not added to singleArr.
            if (file.j() == "msgstore.db.crypt12") {
                singleArr.add(file)
            }
            if (file.j() == "msgstore.db.crypt14") {
                singleArr.add(file)
            }
            if (file.j() == "msgstore.db.crypt15") {
                singleArr.add(file)
            }

            // Keeps a running maximum by the numeric o() value. Because the comparison is strict,
            // ties keep the earlier entry: values 5, 9, 9 pick the first 9.
            if (currentBackup == null) {
                currentBackup = file
            } else if (NumberUtils.toLong(currentBackup!!.o()) <
                NumberUtils.toLong(file.o())
            ) {
                currentBackup = file
            }

            // These flags only feed the analytics events below and do not affect which entry is
            // chosen.
            if (file.j()?.contains("db.crypt12") == true) {
                crypt12 = true
            }
            if (file.j()?.contains("db.crypt14") == true) {
                crypt14 = true
            }
            if (file.j()?.contains("db.crypt15") == true) {
                crypt15 = true
            }
        }
        // The block runs only when some entry was picked; it holds that overall maximum.
        currentBackup?.let {
            // If any exact-name entry exists, the newest of them replaces the overall winner, even
            // when another file has a larger o(). For example, an exact name with 100 beats
            // another file with 200.
            if (singleArr.isNotEmpty()) {
                var single: c.e.a.a? = null
                singleArr.forEach { file ->
                    if (single == null) {
                        single = file
                    } else if (NumberUtils.toLong(single!!.o()) <
                        NumberUtils.toLong(file.o())
                    ) {
                        single = file
                    }
                }
                if (single != null) {
                    currentBackup = single
                }
                // Falls back to the overall maximum so currentBackup stays set for the save below.
                if (currentBackup == null) {
                    currentBackup = it
                }
            }

            // The saved path is what the routing below reads back through getWutsFilePath.
            SaveUtils.saveWutsFilePath(currentBackup!!.l().toString())
            // Having both crypt12 and crypt14 is reported as one combined event. Crypt15 is
            // checked separately, so it can be reported alongside any of these.
            if (crypt12 && crypt14) {
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Backup_WhatsApp,
                    AppAnalytics.WhatsApp_Path,
                    AppAnalytics.Crypt_Path,
                    AppAnalytics.Crypt_And
                );
            } else if (crypt14) {
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Backup_WhatsApp,
                    AppAnalytics.WhatsApp_Path,
                    AppAnalytics.Crypt_Path,
                    AppAnalytics.Crypt14
                )
            } else if (crypt12) {
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Backup_WhatsApp,
                    AppAnalytics.WhatsApp_Path,
                    AppAnalytics.Crypt_Path,
                    AppAnalytics.Crypt12
                )
            }
            if (crypt15) {
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Backup_WhatsApp,
                    AppAnalytics.WhatsApp_Path,
                    AppAnalytics.Crypt_Path,
                    AppAnalytics.Crypt15
                )
            }
        }
    } else {
        // Clearing the path keeps an earlier run's value from steering the routing below.
        SaveUtils.saveWutsFilePath("");
    }

    // With no backup picked, both directory URIs and the on-disk directories are collected and
    // logged so the activity can decide what to tell the user.
    if (currentBackup == null) {

        val newUri =
            DocumentFileHelper.getNewWhatsAppUri(activity.whatsAppContext);
        val oldUri =
            DocumentFileHelper.getOldWhatsAppUri(activity.whatsAppContext);

        val wutsNewDir = FileUtils.getWutsNewDir()
        val file = java.io.File(wutsNewDir)
        KLog.d(activity.LOG_TAG, "$wutsNewDir ??exists?? ${file.exists()}")
        val oldDir = FileUtils.getWutsOldDir();
        val oldfile =
            java.io.File(oldDir)
        KLog.d(activity.LOG_TAG, "$oldDir ??exists?? ${oldfile.exists()}")

        // The handler is called on the main thread.
        withContext(Dispatchers.Main) {
            activity.handleMissingWhatsAppDirs(
                newUri,
                oldUri,
                file,
                oldfile
            )
        }

        // Nothing below runs without a picked backup.
        return@coroutineScope;
    }
    val saveUtils =
        SaveUtils.getInstance(UIUtils.getContext());
    // A guideStore of 1 or less counts as not yet computed. The task is awaited right away, so the
    // space check further down sees the refreshed value.
    if (saveUtils.guideStore <= 1L) {
        KLog.d(activity.LOG_TAG, "guideStore size is 0,need fixWutsappSize again.")
        val task1 = async { activity.fixWutsappSize() }
        task1.await()
    }
    val wutsFilePath = SaveUtils.getWutsFilePath()
    // An empty saved path means no usable backup location, so permission is requested.
    if (TextUtils.isEmpty(wutsFilePath)) {
        activity.requestStoragePermission()
    }else {
        // A crypt15 path takes priority over the path-prefix checks below.
        if (wutsFilePath.contains("crypt15")) {
            activity.openCrypt15Page()
        } else {
            KLog.e(activity.LOG_TAG, "last whatsapp path:" + wutsFilePath);
            if (!TextUtils.isEmpty(wutsFilePath)) {
                // A path under /storage or under the external storage directory is treated as
                // reachable by direct file access. The permission flag is recorded and the flow
                // moves on.
                if (wutsFilePath.startsWith("/storage")) {
                    SaveUtils.saveHasStoragePermission(true);
                    activity.openNextPage();
                }else {
                    val path: String = Environment.getExternalStorageDirectory().path;
                    if (wutsFilePath.startsWith(path)) {
                        SaveUtils.saveHasStoragePermission(true);
                        activity.openNextPage();
                    }else {
                        if (TextUtils.isEmpty(wutsFilePath)) {
                            if (SaveUtils.isStoragePath()) {
                                activity.requestStoragePermission()
                                return@coroutineScope;
                            }
                        }
                        // This cannot be null here, because the null case returned earlier.
                        val lastBackupFile = currentBackup!!

                        var size: Long = NumberUtils.toLong(lastBackupFile.p());
                        var backupTime: Long = NumberUtils.toLong(lastBackupFile.o())
                        KLog.e(
                            activity.LOG_TAG,
                            "last whatsapp time:${backupTime}  size:${size}"
                        );
                        // A positive value is the missing amount. For example, guideStore 5000
                        // with 3000 free gives 2000, which is shown in the out-of-storage dialog.
                        var outSize =
                            saveUtils.guideStore - DeviceStorage.getFreeSize();
                        // A size that is zero or fails to parse is reported as Size_0 instead of
                        // Yes.
                        if (size > 0) {
                            SparrowAnalytics.getInstance().collectExperience(
                                AppAnalytics.Backup_WhatsApp,
                                AppAnalytics.Click_Completed, AppAnalytics.If_Have_Backup,
                                "Yes"
                            );
                        } else {
                            SparrowAnalytics.getInstance().collectExperience(
                                AppAnalytics.Backup_WhatsApp,
                                AppAnalytics.Click_Completed, AppAnalytics.If_Have_Backup,
                                "Size_0"
                            );
                        }
                        //collect the time elapsed since the last backup
                        SparrowAnalytics.getInstance().collectExperience(
                            AppAnalytics.Backup_WhatsApp,
                            AppAnalytics.Backup_Completed_Time,
                            AppAnalytics.Backup_Latest_Time,
                            ToolUtil.getTimeFormatText(System.currentTimeMillis() - backupTime)
                        );
                        // The dialogs and activity calls touch the UI, so they run on the main
                        // thread after the loading dialog is dismissed.
                        withContext(Dispatchers.Main) {
                            activity.dismissLoadingDialog()
                            if (outSize > 0) {
                                SparrowAnalytics.getInstance().collectExperience(
                                    AppAnalytics.Backup_WhatsApp,
                                    AppAnalytics.Backup_Completed_Capacity,
                                    AppAnalytics.Android_Capacity_Judgment,
                                    "NoEnough"
                                );
                                // The shortfall is formatted into the out_storage text with
                                // fileLengthFormat.
                                val tipText = String.format(
                                    UIUtils.getString(R.string.out_storage),
                                    FileUtils.fileLengthFormat(outSize)
                                );
                                KLog.e(
                                    activity.LOG_TAG,
                                    "out_storage--" + outSize + "--" + FileUtils.fileLengthFormat(
                                        outSize
                                    )
                                );
                                // Both listeners get this main-thread scope.
                                activity.showDailog(
                                    tipText,
                                    UIUtils.getString(R.string.cancel),
                                    UIUtils.getString(R.string.try_again),
                                    DismissDialogListener(this@withContext),
                                    HelperDismissDialogListener(this@withContext) );

                            } else {
                                SparrowAnalytics.getInstance().collectExperience(
                                    AppAnalytics.Backup_WhatsApp,
                                    AppAnalytics.Backup_Completed_Capacity,
                                    AppAnalytics.Android_Capacity_Judgment,
                                    "Enough"
                                );
                                // 120 * 60 * 1000 = 7,200,000 ms, which is two hours. A backup
                                // from three hours earlier gives 10,800,000 and gets the re-backup
                                // dialog, while one from an hour earlier is opened directly.
                                if (System.currentTimeMillis() - backupTime > 120 * 60 * 1000) {
                                    SparrowAnalytics.getInstance().collectExperience(
                                        AppAnalytics.Home_Page,
                                        AppAnalytics.Backup_Done,
                                        AppAnalytics.Backup_Type,
                                        AppAnalytics.Backup_Type_Without_Two_Hour
                                    );
                                    // Locale.US keeps the digits and separators fixed whatever the
                                    // device locale is.
                                    val dateFormat: String = SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss",
                                        Locale.US
                                    ).format(backupTime)
                                    val backupTimeTip = String.format(
                                        UIUtils.getString(R.string.backup_time_log),
                                        dateFormat
                                    )
                                    activity.showBackupDialog(
                                        backupTimeTip, UIUtils.getString(R.string.rebackup),
                                        UIUtils.getString(R.string.yes),
                                        DismissDialogThenOpenListener(this@withContext),
                                        DismissDialogThenLaunchListener(this@withContext)
                                    );
                                } else {
                                    SparrowAnalytics.getInstance().collectExperience(
                                        AppAnalytics.Home_Page,
                                        AppAnalytics.Backup_Done,
                                        AppAnalytics.Backup_Type,
                                        AppAnalytics.Backup_Type_Within_Two_Hour
                                    );
                                    // A recent enough backup skips the dialog and opens straight
                                    // away.
                                    activity.openCryptFile(activity, lastBackupFile);
                                }
                            }
                        }
                    }

                }
            }
        }
    }
}
