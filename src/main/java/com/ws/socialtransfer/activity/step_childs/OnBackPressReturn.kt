package com.ws.socialtransfer.activity.step_childs

/**
 * 返回选择页面
 *
 * @param activity 调用的 Activity
 */
internal fun returnToSelectPage(activity: TransferActivity) {
    // reportInterruptAndReturn calls this from the main dispatcher.
    activity.toSelectPage()
}
