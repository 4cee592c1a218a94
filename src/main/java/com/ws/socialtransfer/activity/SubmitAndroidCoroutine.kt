/*
 * Scans backup files on storage, picks the newest encrypted message store, saves its path and
 * crypt type flags, and then chooses which result screen the activity shows. invoke runs in the
 * caller's scope; the later result screens go through withContext(Dispatchers.Main), while the
 * early not-found and crypt15 calls run on the caller's context. When guideStore is at most 1,
 * FixWutsappSizeTask is awaited before the size check. An exception anywhere is logged and leads
 * to the ShowNoWhatsAppCoroutine screen.
 */
package com.ws.socialtransfer.activity

import android.text.TextUtils
import com.ws.socialtransfer.util.DeviceStorage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

class SubmitAndroidCoroutine(val activity: Crypt15GuideActivity) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            FileUtils.getStorageDir();
            FileUtils.createDir(FileUtils.getWutsOldDir());
            FileUtils.createDir(FileUtils.getWutsOldDir());
            FileUtils.createDir(FileUtils.getStorageDir() + "/parsetemp/Databases/");
            FileUtils.createDir(FileUtils.getStorageDir() + "/backup/");
            FileUtils.saveConnLogPath();
            // Names arrive as path strings and each one becomes a File below; on an empty list the
            // whole selection block is skipped, and a path saved by an earlier run decides the
            // outcome.
            val filesAllName: List<String> = FileUtils.getAllDirectory("Databases/");
            var lastFile: File? = null;
            val cryptFileList: MutableList<File> = mutableListOf<File>();
            if (!SaveUtils.isListEmpty(filesAllName)) {
                KLog.e("MainToIosChannel", "onSubmit: filesAllName--" + filesAllName);
                for (name: String in filesAllName) {
                    val file: File = File(name);
                    // This loop only sets the crypt flags to true and never clears them.
                    if (name.contains("db.crypt12")) {
                        Crypt15GuideActivity.markCrypt12(activity, true);
                    }
                    // crypt14 and crypt15 share one flag.
                    if (name.contains("db.crypt14") || name.contains("db.crypt15")) {
                        Crypt15GuideActivity.markCrypt14(activity, true);
                    }
                    // lastFile tracks the newest file of any name by lastModified; because the
                    // comparison is strict, a tie keeps the earlier entry.
                    if (lastFile == null || NumberUtils.toLong(file.lastModified()) > NumberUtils.toLong(lastFile!!.lastModified())) {
                        lastFile = file;
                    }
                    // Only msgstore backups become preferred candidates; a name with db.crypt14
                    // but no msgstore sets the flag and may become lastFile, but it is not added.
                    if (name.contains("msgstore.db.crypt12")) {
                        cryptFileList.add(file);
                    }
                    if (name.contains("msgstore.db.crypt14")) {
                        cryptFileList.add(file);
                    }
                    if (name.contains("msgstore.db.crypt15")) {
                        cryptFileList.add(file);
                    }
                }
                if (lastFile == null) {
                    Crypt15GuideActivity.showBackupNotFound(activity);
                    return;
                }
                // A msgstore candidate overrides the plain newest file: msgstore.db.crypt14 at
                // time 100 beats another file at time 200.
                if (!cryptFileList.isEmpty()) {
                    var cryptLastFile: File? = null;
                    for (touchFile: File in cryptFileList) {
                        if (cryptLastFile == null || NumberUtils.toLong(touchFile.lastModified()) > NumberUtils.toLong(cryptLastFile!!.lastModified())) {
                            cryptLastFile = touchFile;
                        }
                    }
                    lastFile = cryptLastFile ?: lastFile;
                }
                // The later checks read this value back through getWutsFilePath.
                SaveUtils.saveWutsFilePath(lastFile.path);
                // Two levels up from the chosen file, so /a/b/Databases/x gives /a/b; the result
                // is null when the path has fewer parents.
                val rootWhatsAppPath: String? = lastFile.parentFile?.parentFile?.path
                // setIsCrypt12 below runs only when hasCrypt12 or hasCrypt14 reports true;
                // otherwise the earlier setting stays.
                SaveUtils.saveWutsFileRootPath(rootWhatsAppPath);
                // With both flags, setIsCrypt12 follows the chosen file's name.
                if (Crypt15GuideActivity.hasCrypt12(activity) && Crypt15GuideActivity.hasCrypt14(activity)) {
                    KLog.e(Crypt15GuideActivity.logTag(activity), "onSubmit: hasCrypt12&&hasCrypt14");
                    SaveUtils.setIsCrypt12(lastFile.path.contains("db.crypt12"));
                    // In the mixed case Crypt_And is always sent, and a Crypt15 event is added
                    // when the chosen file is crypt15.
                    SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Backup_WhatsApp, AppAnalytics.WhatsApp_Path, AppAnalytics.Crypt_Path, AppAnalytics.Crypt_And);
                    if (lastFile.path.contains("db.crypt15")) {
                        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Backup_WhatsApp, AppAnalytics.WhatsApp_Path, AppAnalytics.Crypt_Path, AppAnalytics.Crypt15);
                    }
                } else if (Crypt15GuideActivity.hasCrypt12(activity)) {
                    // With only crypt12 seen, the file is treated as crypt12 whatever its name.
                    SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Backup_WhatsApp, AppAnalytics.WhatsApp_Path, AppAnalytics.Crypt_Path, AppAnalytics.Crypt12);
                    SaveUtils.setIsCrypt12(true);
                } else if (Crypt15GuideActivity.hasCrypt14(activity)) {
                    KLog.e(Crypt15GuideActivity.logTag(activity), "onSubmit: has only Crypt14");
                    SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Backup_WhatsApp, AppAnalytics.WhatsApp_Path, AppAnalytics.Crypt_Path, AppAnalytics.Crypt14);
                    if (lastFile.path.contains("db.crypt15")) {
                        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Backup_WhatsApp, AppAnalytics.WhatsApp_Path, AppAnalytics.Crypt_Path, AppAnalytics.Crypt15);
                    }
                    SaveUtils.setIsCrypt12(false);
                }
            }
            // A value at or below 1 counts as unmeasured; the task is awaited at once, so
            // guideStore is read again only after it finishes.
            if (SaveUtils.getInstance(activity).guideStore <= 1L) {
                KLog.d(Crypt15GuideActivity.logTag(activity), "guideStore size is 0,need fixWutsappSize again.");
                scope.async {
                    FixWutsappSizeTask(activity).invoke();
                }.await();
            }
            // The path is read back from storage rather than taken from lastFile, so after an
            // empty scan a previously saved path is used.
            val lastPath = SaveUtils.getWutsFilePath();
            if (TextUtils.isEmpty(lastPath)) {
                Crypt15GuideActivity.showBackupNotFound(activity);
                return;
            }
            // A crypt15 path stops the flow before the size checks, and contains matches anywhere
            // in the path.
            if (lastPath.contains("crypt15")) {
                Crypt15GuideActivity.showCrypt15Found(activity);
                return;
            }
            KLog.e(Crypt15GuideActivity.logTag(activity), "last whatsapp path:" + lastPath);
            val backupFile: File = File(lastPath);
            val fileSize: Long = FileUtils.getFileSize(backupFile);
            KLog.e(Crypt15GuideActivity.logTag(activity), "last whatsapp time:" + backupFile.lastModified());
            // The needed size is the raw backup file size, with no margin added.
            val needSize: Long = fileSize;
            // Available space is guideStore minus DeviceStorage.reservedSize(), so 5000 and 1000
            // give 4000.
            val deviceSize: Long = SaveUtils.getInstance(activity).guideStore - DeviceStorage.reservedSize();
            // The size comparison and the next screen are handed to CheckBackupStatusCoroutine on
            // the main dispatcher.
            withContext(Dispatchers.Main) {
                CheckBackupStatusCoroutine(activity, needSize, backupFile, deviceSize).invoke();
            }
        } catch (e: Exception) {
            KLog.e(Crypt15GuideActivity.logTag(activity), "onSubmit: " + e.localizedMessage);
            withContext(Dispatchers.Main) {
                ShowNoWhatsAppCoroutine(activity).invoke();
            }
        }
    }
}
