package com.ws.socialtransfer.activity.step_childs

// dbPath is private to ParseKeyActivity, so the caller hands it in
suspend fun ParseKeyActivity.decryptDbStartTask(wutsFilePath: String, keyPath: String?, dbPath: String): String{
    // keyPath may be null and is passed through unchanged.
    return decryptMsgStoreDb(wutsFilePath, keyPath, dbPath)
}
