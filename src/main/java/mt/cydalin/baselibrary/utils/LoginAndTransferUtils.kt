/*
 * Copies the bundled logo image, named by SaveUtils.isTransBusiness(), to three places on a
 * GlobalScope coroutine: the cache dir, the app home dir and a third dir chosen by storage
 * permission. Each target is copied only when it does not exist yet.
 */
package mt.cydalin.baselibrary.utils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.utils.klog.KLog
import java.io.File

object LoginAndTransferUtils {
    fun initLogoFileToDir(
        hasStoragePermission: Boolean
    ) {
        GlobalScope.launch {
            val fileName = when (SaveUtils.isTransBusiness()) {
                1 -> "smb_about_logo.png"
                else -> "about_logo.png"
            }
            val filePath: String =
                FileUtils.getCacheDir(UIUtils.getContext())?.path + "/${fileName}"
            val filePathInHomeDir = FileUtils.getAppHomeDir() + "/${fileName}"
            // The dir string is joined to the file name with no separator added, unlike the two
            // paths above.
            val filePathInDir =
                (if (hasStoragePermission) FileUtils.getWutsOldDir() else FileUtils.getWutsNewDir()) + "${fileName}"
            KLog.d("filePath:$filePath")
            val file = File(filePath)
            val fileInHomeDir = File(filePathInHomeDir)
            val fileInDir = File(filePathInDir)
            // Holds only the result of the last copy tried; it stays false when every target
            // already exists.
            var copyFiles = false
            if (!file.exists()) {
                copyFiles = FileUtils.copyFiles(UIUtils.getContext(), fileName, file)
                KLog.d("copyFiles1 result:$copyFiles exist:${file.absolutePath} ")
            }
            if (!fileInHomeDir.exists()) {
                copyFiles = FileUtils.copyFiles(UIUtils.getContext(), fileName, fileInHomeDir)
                KLog.d("copyFiles1 result:$copyFiles exist:${fileInHomeDir.absolutePath} ")
            }
            if (hasStoragePermission && !fileInDir.exists()) {
                copyFiles = FileUtils.copyFiles(UIUtils.getContext(), fileName, fileInDir)
            } else if (!hasStoragePermission && !fileInDir.exists()) {
                copyFiles = DocumentFileHelper.copyFileToWAByPath(
                    UIUtils.getContext(), arrayListOf(), fileName, "image/png", filePath, false
                )
            }
            KLog.d("copyFiles1 result:$copyFiles exist:${fileInDir.absolutePath} ")
        }
    }
}
