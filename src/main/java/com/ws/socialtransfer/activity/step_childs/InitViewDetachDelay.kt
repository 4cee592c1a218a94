package com.ws.socialtransfer.activity.step_childs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 延迟检测 Usb 分离事件
 *
 * @param activity 调用的 Activity
 */
internal suspend fun checkDetachAfterDelay(activity: TransferActivity) {
    // Wait 6000 ms (6 s), as the log text says, then check on the main thread.
    delay(6000)
    withContext(Dispatchers.Main) { handleDelayedDetach(activity) }
}
