/*
 * Keeps retrying the write to the target directory until the backup database exists in either
 * location, then finishes the remaining work.
 */
package com.ws.wutsandroid.activity

import mt.cydalin.baselibrary.utils.FileUtils
import java.io.File

private suspend fun ParseKeyToAndActivity.checkWhatsAppDirAndRetry(path: String) {

    val file1 = File(FileUtils.getWutsNewDir() + "Databases/msgstore.db.crypt14")
    val file2 = File(FileUtils.getWutsOldDir() + "Databases/msgstore.db.crypt14")
    // The counter is checked with <= 5 and raised before each retry, so a counter starting at 0
    // allows six retries before the flow gives up and finishes.
    if ((!file1.exists() && !file2.exists()) && retryCreateDirTime <= 5) {
        retryCreateDirTime++
        tryToWriteToWhatsAppDir(path)
    } else {
        mHandler.removeMessages(1007)
        finishAllWorkAndToDonePage(kotlin.jvm.internal.Ref.IntRef())
    }
}
