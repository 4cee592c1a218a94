/*
 * Checks whether both merged files are ready; if so, it saves a successful result under the
 * current key and posts message 259 with true after 200 ms (nothing is posted when handler is
 * null); otherwise it restarts the transfer on the main thread.
 */
package com.ws.socialtransfer.activity.step_childs.merge_data

import android.os.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.klog.KLog

suspend fun checkIsAllFileFinishAndDeal(activity: TransferToAndActivity, coroutineScope: CoroutineScope) {
    // The async is awaited straight away, so this function suspends until the check in
    // coroutineScope returns.
    val isAllFileFinish = coroutineScope.async { isAllFileFinishCheck(activity) }.await()
    if (isAllFileFinish) {
        KLog.e(" -1009  read Manifest file time out, all file finish")
        val key = SaveInstanceUtil.getInstance().keyUuid
        SaveUtils.saveMergeToAndTransResult(true, key)
        val message = Message()
        message.what = 259
        message.obj = true
        activity.handler?.sendMessageDelayed(message, 200)
    } else {
        coroutineScope.launch(Dispatchers.Main) {
            restartAfterAllFilesFinish(activity)
        }
    }
}
