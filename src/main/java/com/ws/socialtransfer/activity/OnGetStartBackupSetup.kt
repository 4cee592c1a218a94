/*
 * Makes sure the old and new local directories and their Databases/ subfolders exist, then decides
 * on the main thread whether the caller has enough access to go on to the storage check. When the
 * activity lacks storage permission, the function looks at three saved document URIs and at local
 * backup files. It then asks for at most one URI grant ("app_new_uri" or "app_old_uri") and stops.
 * In every other case it falls through to MainToIosChannel.callCheckStorage.
 */
package com.ws.socialtransfer.activity

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * needShowLoadingDialog is used only when the flow reaches callCheckStorage; the
 * permission-request exits ignore it.
 */
internal suspend fun CoroutineScope.backupSetup(activity: IBaseActivity, channel: MainToIosChannel,needShowLoadingDialog: Boolean) {
    //创建本地文件夹
    FileUtils.createDir(FileUtils.getWutsOldDir())
    // The directories are created on the caller's dispatcher before switching to Main, so the
    // existence probes below look at paths whose parent folders are already in place.
    FileUtils.createDir(FileUtils.getWutsOldDir() + "Databases/")

    FileUtils.createDir(FileUtils.getWutsNewDir())
    FileUtils.createDir(FileUtils.getWutsNewDir() + "Databases/")
    // Each return@withContext leaves only this block, which skips callCheckStorage at the end;
    // because nothing follows the block, backupSetup then returns.
    withContext(Dispatchers.Main) {
        //先检测MainUri是否有权限,如果有一个uri有权限则放行将去checkStorage
        if (!activity.hasStoragePermission()) {
            val oldWhatsDocUri = DocumentFileHelper.getOldWhatsAppUri(activity)
            val newWhatsDocUri = DocumentFileHelper.getNewWhatsAppUri(activity)
            val androidMediaUri = DocumentFileHelper.getAndroidMediaUri(activity)
            // With no URI granted at all, the new-directory grant is requested first, whatever the
            // local files show.
            if (oldWhatsDocUri == null && newWhatsDocUri == null && androidMediaUri == null) {//所有权限获取不到就回到
                MainToIosChannel.callLaunchUriPermission(
                    channel,
                    activity,
                    "app_new_uri"
                )
                return@withContext
            }

            // 下面是检测是否有权限，没有就弹权限
            if (oldWhatsDocUri == null) {
                // The old URI is missing, so the old directory is probed for a Media folder or any
                // of the crypt12, crypt14 or crypt15 databases. If none exist, no grant is
                // requested and the flow continues to the storage check.
                val oldPathMedia = File(FileUtils.getWutsOldDir() + "Media/")
                KLog.d(channel.logTag, "oldPathMedia exists?=${oldPathMedia.exists()}")
                val oldPathDbs12 =
                    File(FileUtils.getWutsOldDir() + "Databases/msgstore.db.crypt12")
                KLog.d(channel.logTag, "oldPathDbs12 exists?=${oldPathDbs12.exists()}")
                val oldPathDbs14 =
                    File(FileUtils.getWutsOldDir() + "Databases/msgstore.db.crypt14")
                KLog.d(channel.logTag, "oldPathDbs14 exists?=${oldPathDbs14.exists()}")
                val oldPathDbs15 =
                    File(FileUtils.getWutsOldDir() + "Databases/msgstore.db.crypt15")
                KLog.d(channel.logTag, "oldPathDbs15 exists?=${oldPathDbs15.exists()}")
                if (oldPathMedia.exists() ||
                    oldPathDbs12.exists() ||
                    oldPathDbs14.exists() ||
                    oldPathDbs15.exists()
                ) {
                    MainToIosChannel.callLaunchUriPermission(
                        channel,
                        activity,
                        "app_old_uri"
                    )
                    return@withContext
                }
            } else {
                // The old URI is granted but neither the new nor the media URI is. The same four
                // probes then run against the new directory; having either of those two URIs skips
                // the probe entirely.
                if (newWhatsDocUri == null && androidMediaUri == null) {
                    val newPathMedia = File(FileUtils.getWutsNewDir() + "Media/")
                    KLog.d(channel.logTag, "newPathMedia exists?=${newPathMedia.exists()}")
                    val newPathDbs12 =
                        File(FileUtils.getWutsNewDir() + "Databases/msgstore.db.crypt12")
                    KLog.d(channel.logTag, "newPathDbs12 exists?=${newPathDbs12.exists()}")
                    val newPathDbs14 =
                        File(FileUtils.getWutsNewDir() + "Databases/msgstore.db.crypt14")
                    KLog.d(channel.logTag, "newPathDbs14 exists?=${newPathDbs14.exists()}")
                    val newPathDbs15 =
                        File(FileUtils.getWutsNewDir() + "Databases/msgstore.db.crypt15")
                    KLog.d(channel.logTag, "newPathDbs15 exists?=${newPathDbs15.exists()}")
                    if (newPathMedia.exists() ||
                        newPathDbs12.exists() ||
                        newPathDbs14.exists() ||
                        newPathDbs15.exists()
                    ) {
                        MainToIosChannel.callLaunchUriPermission(
                            channel,
                            activity,
                            "app_new_uri"
                        )
                        return@withContext
                    }
                }
            }
        }
        // Reached with storage permission, or when no probe found local data. Example: old URI
        // missing, new URI granted, old directory empty gives the storage check.
        MainToIosChannel.callCheckStorage(channel, activity, needShowLoadingDialog)
    }
}
