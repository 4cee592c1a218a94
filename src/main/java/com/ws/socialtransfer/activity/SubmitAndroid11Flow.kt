/*
 * Chooses which backup crypt document to use and saves its URI through SaveUtils, then records
 * which crypt versions were seen. From there it routes to one MainToIosChannel outcome or to an
 * onBtnSubmitAndroid11 helper. Control runs in a fixed order: scan the found documents, pick one,
 * save its path and root directory, and optionally run onBtnSubmitAndroid11Task. After that the
 * function reads the saved path back from SaveUtils and branches on its form. That saved path is
 * the shared state that drives the later branches, so it is read back rather than taken from the
 * chosen document. Calls that touch the UI are wrapped in withContext(Dispatchers.Main).
 */
package com.ws.socialtransfer.activity

import android.text.TextUtils
import androidx.documentfile.provider.DocumentFile
import com.ws.socialtransfer.util.AvailableSpace
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.baseui.IBaseActivity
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
 * Submit Android 11
 *
 */
internal suspend fun CoroutineScope.submitAndroid11Flow(
    activity: IBaseActivity,
    channel: MainToIosChannel
) {
    // Stays null when no crypt documents are found, which sends the flow to
    // onBtnSubmitAndroid11Check further down.
    var cryptDocFileToUse: DocumentFile? = null

    //查询有哪些crypt文件
    val cryptDirResults = DocumentFileHelper.findBackupCryptFile(activity)
    if (cryptDirResults.size > 0) {

        // Only documents whose names match exactly msgstore.db.crypt12, crypt14 or crypt15 are
        // collected here. newestFile, by contrast, tracks the newest of every result, whatever its
        // name.
        val cryptDocFiles = ArrayList<DocumentFile>()
        var hasCrypt12 = false
        var hasCrypt14 = false
        var hasCrypt15 = false

        //find newest file.
        var newestFile: DocumentFile? = null
        for (cryptDocFile in cryptDirResults) {
            KLog.d(channel.logTag, "cryptPath:" + cryptDocFile.uri)

            if (cryptDocFile.name == "msgstore.db.crypt12") {
                cryptDocFiles.add(cryptDocFile)
            }

            if (cryptDocFile.name == "msgstore.db.crypt14") {
                cryptDocFiles.add(cryptDocFile)
            }

            if (cryptDocFile.name == "msgstore.db.crypt15") {
                cryptDocFiles.add(cryptDocFile)
            }

            // The first document seeds the choice, and a later one replaces it only when strictly
            // newer. With lastModified values 100, 200, 200, the first 200 is kept.
            if (newestFile == null) {
                newestFile = cryptDocFile
            } else if (NumberUtils.toLong(newestFile.lastModified()) < NumberUtils.toLong(
                    cryptDocFile.lastModified()
                )
            ) {
                newestFile = cryptDocFile
            }

            // These flags use contains rather than equality, so a name that merely ends in
            // db.crypt14 sets hasCrypt14 without being added to cryptDocFiles.
            if (cryptDocFile.name?.contains("db.crypt12") == true) {
                hasCrypt12 = true
            }
            if (cryptDocFile.name?.contains("db.crypt14") == true) {
                hasCrypt14 = true
            }
            if (cryptDocFile.name?.contains("db.crypt15") == true) {
                hasCrypt15 = true
            }

        }

        newestFile?.run {
            // A document with an exact name wins over the overall newest. Example:
            // msgstore.db.crypt14 at 100 and another file named x.db.crypt15 at 300 gives the
            // crypt14 document.
            if (cryptDocFiles.isNotEmpty()) {
                var newestFinalFile: DocumentFile? = null
                for (cryptDocFile1 in cryptDocFiles) {
                    if (newestFinalFile == null) {
                        newestFinalFile = cryptDocFile1
                    } else if (NumberUtils.toLong(newestFinalFile.lastModified()) < NumberUtils.toLong(
                            cryptDocFile1.lastModified()
                        )
                    ) {
                        newestFinalFile = cryptDocFile1
                    }
                }
                cryptDocFileToUse = newestFinalFile
                if ((cryptDocFileToUse == null)) {
                    cryptDocFileToUse = newestFile
                }
            } else {
                cryptDocFileToUse = newestFile
            }

            // The URI string saved here is what SaveUtils.getWutsFilePath returns later in this
            // function, unless something overwrites it in between.
            SaveUtils.saveWutsFilePath(cryptDocFileToUse!!.uri.toString())

            // When both flags are set, three events are recorded: the combined one plus the
            // crypt14 and crypt12 ones below.
            if (hasCrypt12 && hasCrypt14) {
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Backup_WhatsApp,
                    AppAnalytics.WhatsApp_Path,
                    AppAnalytics.Crypt_Path,
                    AppAnalytics.Crypt_And
                )
            }
            if (hasCrypt14) {
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Backup_WhatsApp,
                    AppAnalytics.WhatsApp_Path,
                    AppAnalytics.Crypt_Path,
                    AppAnalytics.Crypt14
                )
            }
            if (hasCrypt12) {
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Backup_WhatsApp,
                    AppAnalytics.WhatsApp_Path,
                    AppAnalytics.Crypt_Path,
                    AppAnalytics.Crypt12
                )
            }
            if (hasCrypt15) {
                activity.sendEvent("Crypt15_User", "")
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Backup_WhatsApp,
                    AppAnalytics.WhatsApp_Path,
                    AppAnalytics.Crypt_Path,
                    AppAnalytics.Crypt15
                )
            }
        }

    } else {
        // With no results, the saved path is cleared to empty.
        SaveUtils.saveWutsFilePath("")
    }

    //若根目录下didn't找到crypt,则找Databases目录，返回相应错误.
    if (null == cryptDocFileToUse) {
        var newWhatsDocUri = DocumentFileHelper.getNewWhatsAppUri(activity)
        var oldWhatsDocUri = DocumentFileHelper.getOldWhatsAppUri(activity)
        var newdir = File(FileUtils.getWutsNewDir())
        KLog.d(channel.logTag, FileUtils.getWutsNewDir() + " ??exists?? " + newdir.exists())
        var olddir = File(FileUtils.getWutsOldDir())
        KLog.d(channel.logTag, FileUtils.getWutsOldDir() + " ??exists?? " + olddir.exists())
        withContext(Dispatchers.Main) {
            onBtnSubmitAndroid11Check(channel,
                activity,
                newWhatsDocUri,
                newdir,
                oldWhatsDocUri,
                olddir
            )
        }
        return
    }


    //仍是无WutsApp权限
    if (cryptDocFileToUse == null) {
        MainToIosChannel.callShowNoWhatsApp(channel, activity)
        return
    }
    var lastWhatsappPath = cryptDocFileToUse!!.uri.toString()
    // The root path depends only on whether the uri string contains the transfer app package
    // name.
    if (lastWhatsappPath.contains(FileUtils.getTransAppPackageName())) {
        SaveUtils.saveWutsFileRootPath(FileUtils.getWutsNewDir())
    } else {
        SaveUtils.saveWutsFileRootPath(FileUtils.getWutsOldDir())
    }

    // Awaiting right after async makes this step sequential: the task finishes before the saved
    // path is read again.
    if (SaveUtils.getInstance(UIUtils.getContext()).guideStore <= 1) {
        KLog.d(channel.logTag, "guideStore size is 0,need fixWutsappSize again.")
        val async = async {
            onBtnSubmitAndroid11Task(channel, activity)
        }

        async.await()

    }

    // The path is read back from SaveUtils and not from cryptDocFileToUse, so the branches below
    // act on whatever value is stored at this point.
    lastWhatsappPath = SaveUtils.getWutsFilePath()
    KLog.e(channel.logTag, "last whatsapp path:" + lastWhatsappPath)
    if (!TextUtils.isEmpty(lastWhatsappPath)) {
        // A plain filesystem path under /storage or /sdcard/ is taken as proof of storage access,
        // and the flow goes straight to callSubmitAndroid.
        if (lastWhatsappPath.startsWith("/storage") ||
            lastWhatsappPath.startsWith("/sdcard/")
        ) {
            SaveUtils.saveHasStoragePermission(true)
            MainToIosChannel.callSubmitAndroid(channel, activity)
            return
        }

        // This is a third prefix check, against the device's reported SD card root, for paths the
        // two literal prefixes miss.
        val sdCardRootPath = FileUtils.getSDCardDir().path //eg： /storage/emulated/0
        if (lastWhatsappPath.startsWith(sdCardRootPath)) {
            SaveUtils.saveHasStoragePermission(true)
            MainToIosChannel.callSubmitAndroid(channel, activity)
            return
        }
    }

    // With no saved path, the missing URI decides the outcome: new first, then old. A grant is
    // requested only when that directory's Databases/ folder lists at least one entry. A null from
    // list(), such as for a missing folder, counts as empty.
    if (TextUtils.isEmpty(lastWhatsappPath)) {
        //缺少WutsApp目录权限时，本地存在Databases文件则申请对应权限，否则提示未安装
        if (null == DocumentFileHelper.getNewWhatsAppUri(activity)) {
            val filearray = File(FileUtils.getWutsNewDir() + "Databases/").list()
            if (filearray != null && filearray.isNotEmpty()) {
                MainToIosChannel.callLaunchUriPermission(
                    channel,
                    activity,
                    "app_new_uri"
                )
            } else {//新版本权限为空，而且本地不存在Databases文件夹，则为未安装那个WUTS
                MainToIosChannel.callShowNoWhatsApp(channel, activity)
            }
        } else if (null == DocumentFileHelper.getOldWhatsAppUri(activity)) {
            val filearray = File(FileUtils.getWutsOldDir() + "Databases/").list()
            if (filearray != null && filearray.isNotEmpty()) {
                MainToIosChannel.callLaunchUriPermission(
                    channel,
                    activity,
                    "app_old_uri"
                )
            } else {//旧版本权限为空，而且本地不存在Databases文件夹，则为未安装那个WUTS
                MainToIosChannel.callShowNoWhatsApp(channel, activity)
            }
        } else {
            MainToIosChannel.callShowNoWhatsApp(channel, activity)
        }
        return
    }

    //找到道了文件
    val lastBackupSize: Long = NumberUtils.toLong(cryptDocFileToUse!!.length())
    val lastBackupTime: Long =
        NumberUtils.toLong(cryptDocFileToUse!!.lastModified())
    KLog.e(channel.logTag, "last whatsapp time:$lastBackupTime  size:$lastBackupSize")

    // The shortfall is guideStore minus the available space, so guideStore 5000 with 3000
    // available gives 2000. The result is negative when more space is available, and 0 when
    // guideStore is not positive.
    val storage: Long = if (SaveUtils.getInstance(UIUtils.getContext()).guideStore > 0) {
        SaveUtils.getInstance(UIUtils.getContext()).guideStore - AvailableSpace.getSize()
    } else {
        0
    }

    // The age of the backup, meaning the current time minus its lastModified, is recorded as
    // formatted text.
    SparrowAnalytics.getInstance().collectExperience(
        AppAnalytics.Backup_WhatsApp,
        AppAnalytics.Backup_Completed_Time,
        AppAnalytics.Backup_Latest_Time,
        ToolUtil.getTimeFormatText(System.currentTimeMillis() - lastBackupTime)
    )
    withContext(Dispatchers.Main) {
        onBtnSubmitAndroid11Crypt(channel,
            activity,
            cryptDocFileToUse!!,
            lastBackupSize,
            storage,
            lastBackupTime,
            lastWhatsappPath
        )
    }
}
