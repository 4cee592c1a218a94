/*
 * Exposes the activity's all-files-finished check as an extension, returning its result unchanged.
 */
package com.ws.socialtransfer.activity.step_childs

fun TransferActivity.isAllFileFinishCheck(): Boolean {
    return checkAllFileIsOk()
}
