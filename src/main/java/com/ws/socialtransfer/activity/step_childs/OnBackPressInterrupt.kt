/*
 * Sends an interrupt report, waits 300 ms, then switches to the main dispatcher before returning
 * to the select page.
 */
package com.ws.socialtransfer.activity.step_childs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 上报传输中断并返回选择页面
 *
 * @param activity 调用的 Activity
 * @param txt 上报内容
 */
internal suspend fun reportInterruptAndReturn(activity: TransferActivity, txt: String) {
    activity.sendReport("transfer interrupt report", txt)
    delay(300)
    withContext(Dispatchers.Main) { returnToSelectPage(activity) }
}
