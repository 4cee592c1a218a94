/*
 * Deletes the database at dbPath and passes the phone-number key directory to
 * FileUtils.safelyUpdate, then on the main dispatcher clears the stored preference and finishes.
 */
package com.ws.wutsandroid.activity

    internal suspend fun com.ws.wutsandroid.activity.ParseKeyToAndActivity.initViewDeleteFiles() {
        mt.cydalin.baselibrary.utils.FileUtils.deleteFileSafely(this.dbPath)//删除数据库文件
        val file = java.io.File(mt.cydalin.baselibrary.utils.FileUtils.getPathKeyToAndroid(this.getPhoneNumber()))//key目录
        mt.cydalin.baselibrary.utils.FileUtils.safelyUpdate(file)
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            this@initViewDeleteFiles.clearPreferencesAndFinish()
        }
    }
