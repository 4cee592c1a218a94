package com.ws.socialtransfer.activity.step_childs.merge_data

/**
 * Returns the activity's isMergeFilesReady(): both merged files (data and Manifest.db) are non-empty.
 */
suspend fun isAllFileFinishCheck(activity: TransferToAndActivity): Boolean {
    return activity.isMergeFilesReady()
}
