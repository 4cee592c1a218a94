/*
 * Finds the current backup database and stores a size estimate derived from it. The path comes
 * from SaveUtils first. If that is empty, it tries the crypt14 file and falls back to crypt15. The
 * size is read through DocumentFileHelper for content URIs and from the file system otherwise.
 */
package com.ws.socialtransfer.activity

import android.net.Uri
import android.text.TextUtils
import com.ws.socialtransfer.util.DeviceStorage
import java.io.File
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

internal class FixWutsappSizeCoroutine {
    suspend operator fun invoke() {
        var crypt: String? = SaveUtils.getWutsFilePath()
        if (TextUtils.isEmpty(crypt)) {
            crypt = FileUtils.getWutsRealFilePath("Databases/msgstore.db.crypt14")
            // A crypt14 size of 1 or less switches to the crypt15 path.
            if (FileUtils.getFileSize(crypt) <= 1) {
                crypt = FileUtils.getWutsRealFilePath("Databases/msgstore.db.crypt15")
            }
        }
        if (!TextUtils.isEmpty(crypt)) {
            var fileSize: Long = 0
            if (crypt!!.startsWith("content://")) {
                val fileUri = Uri.parse(crypt)
                fileSize = DocumentFileHelper.getDocumentFileSize(fileUri)
            } else {
                fileSize = FileUtils.getFileSize(File(crypt))
            }
            KLog.e("fileSize--:$fileSize--Sdcard Size--:" + DeviceStorage.getSdcardSize())
            if (fileSize > 0) {
                // The stored guide value is twelve times the backup size: a 50 MB backup stores
                // 600 MB. Nothing is stored or reported when the size is zero or below.
                SaveUtils.getInstance(UIUtils.getContext()).setGuideStore(12 * fileSize)
                SparrowAnalytics.getInstance()
                    .collectExperience(
                        AppAnalytics.Backup_WhatsApp,
                        AppAnalytics.Backup_Completed_Size,
                        AppAnalytics.WhatsApp_Backup_Size,
                        FileUtils.fileLengthFormat(fileSize)
                    )
            }
        }
    }
}
