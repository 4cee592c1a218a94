/*
 * Sends an event naming the saved backup's crypt type, then compares the backup's modification
 * time with the time stored on the previous call. A changed time clears the saved gsoninSuccess
 * value, and a matching one sets ToIosApplication.backupUnchanged. The new time is then stored, so
 * the next call compares against this one.
 */
package com.ws.socialtransfer.activity

import docfile.CryptDocFile
import com.ws.socialtransfer.ToIosApplication
import java.io.File
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.klog.KLog

internal fun MainToIosChannel.toNextPage(activity: IBaseActivity, cryptDocFile: CryptDocFile?) {
    val str = SaveUtils.getWutsFilePath()
    // With no saved backup path, nothing runs, including the event.
    if (str != null) {
        // The first of crypt12, crypt14 or crypt15 found in the path picks the type; otherwise the
        // whole path is sent.
        activity.sendEvent(
            "Backup_File_Type", if (str.contains("crypt12")) {
                "Crypt12"
            } else if (str.contains("crypt14")) {
                "Crypt14"
            } else if (str.contains("crypt15")) {
                "Crypt15"
            } else {
                str
            }
        )
        try {
            // A given CryptDocFile's time takes precedence over the time of the file at the saved
            // path.
            val modifiedTime = if (cryptDocFile != null) {
                NumberUtils.toLong(cryptDocFile.lastModified())
            } else {
                NumberUtils.toLong(File(str).lastModified())
            }
            val localLastTime: Long = SaveUtils.getWhatsAppCryptTimeWithLogin()
            if (modifiedTime != localLastTime) {
                //备份文件修改时间有变化，清空记录
                activity.preferences.gsoninSuccess = ""
            } else {
                ToIosApplication.backupUnchanged = true
            }
            KLog.d(getLogTag(), "localLastTime=$localLastTime lastTime=$modifiedTime")
            // The time is stored even when it is unchanged. Any exception in this block, from
            // reading or storing times, is only printed.
            SaveUtils.setWhatsAppCryptTimeWithLogin(modifiedTime)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
