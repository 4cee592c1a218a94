package com.ws.socialtransfer.util

import android.database.sqlite.SQLiteDatabase
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import java.io.File

/**
 * Makes the databases the transfer pages read from a decrypted WhatsApp message database: checks
 * that msgStoreDbPath is a readable message database, copies it as the media index
 * (wssAppDbPath, read by the data page and the reports) and saves both paths. keyPath is the key
 * the database was decrypted with. cancel() stops a run that has not finished.
 */
class UserChatInfoDbManager(
    private val msgStoreDbPath: String,
    private val wssAppDbPath: String,
    private val keyPath: String?
) {

    @Volatile
    private var cancelled = false

    /** Builds the databases; true when both are ready. */
    fun initDb(): Boolean {
        if (cancelled || !isMessageDatabase(msgStoreDbPath)) {
            KLog.d(TAG, "no readable message database at $msgStoreDbPath (key ${keyPath ?: "none"})")
            return false
        }
        File(wssAppDbPath).parentFile?.mkdirs()
        if (cancelled || !FileUtils.copyFile(msgStoreDbPath, wssAppDbPath)) {
            return false
        }
        if (cancelled) {
            return false
        }
        SaveUtils.saveMsgStoreDbPath(msgStoreDbPath)
        SaveUtils.saveWssAppDbPath(wssAppDbPath)
        return true
    }

    /** initDb on the calling thread, for callers that only need it done. */
    fun parseUserDbSync() {
        initDb()
    }

    fun cancel() {
        cancelled = true
    }

    /** Nothing stays open between calls; a later initDb is stopped as by cancel(). */
    fun close() {
        cancelled = true
    }

    private fun isMessageDatabase(path: String): Boolean {
        if (!File(path).isFile) {
            return false
        }
        return try {
            SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf("message")).use { it.moveToFirst() }
            }
        } catch (e: Exception) {
            KLog.e(TAG, "open $path: ${e.message}")
            false
        }
    }

    companion object {
        private const val TAG = "UserChatInfoDbManager"
    }
}
