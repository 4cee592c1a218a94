/*
 * Calls the activity's deleteAndRestartTransfer; checkIsAllFileFinishAndDeal uses this when the
 * files are incomplete.
 */
package com.ws.socialtransfer.activity.step_childs.merge_data

suspend fun restartAfterAllFilesFinish(activity: TransferToAndActivity) {
    activity.deleteAndRestartTransfer()
}
