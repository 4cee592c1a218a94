/*
 * Reads the sizes of the backup folder and Manifest.db on the caller's thread, logs them, and
 * passes them with a success flag to goToNextPageResult on the main thread.
 */
package com.ws.socialtransfer.activity.step_childs.merge_data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.klog.KLog

suspend fun goToNextPage(activity: TransferToAndActivity, iosBackDir: String, manifestDbPath: String, transResult: String, key: String?) {
    val iosBackDirSize = FileUtils.getFileSize(iosBackDir)
    val manifestDbPathSize = FileUtils.getFileSize(manifestDbPath)
    KLog.d(activity.TAG, "iosBackDirSize = $iosBackDirSize")
    KLog.d(activity.TAG, "manifestDbSize = $manifestDbPathSize")
    // Both sizes must be above zero; sizes 5000 and 0 give false.
    val isSuccess = iosBackDirSize > 0 && manifestDbPathSize > 0
    withContext(Dispatchers.Main) {
        goToNextPageResult(activity, isSuccess, manifestDbPathSize, iosBackDirSize, iosBackDir, transResult, key)
    }

}
