package com.ws.socialtransfer.activity.step_childs.merge_data

/**
 * Returns the activity's canMerge flag as is and inspects no files.
 */
suspend fun isAllFileFinishCheck(activity: TransferToAndActivity): Boolean {
    return activity.canMerge
}
