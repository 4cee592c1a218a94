package com.ws.wutsandroid.util

import android.database.sqlite.SQLiteDatabase
import mt.cydalin.baselibrary.utils.klog.KLog
import java.io.File

/**
 * Counts what an iPhone WhatsApp chat database (ChatStorage.sqlite from the iOS backup) holds,
 * for the data summary of the billing page. The nine counters are, in order: texts, photos,
 * audios, videos, files, stickers, locations, animated GIFs and voice notes. Unreadable
 * databases count as empty.
 */
object genWsappDb {

    private const val TAG = "genWsappDb"

    private const val TYPE_TEXT = 0
    private const val TYPE_IMAGE = 1
    private const val TYPE_VIDEO = 2
    private const val TYPE_AUDIO = 3
    private const val TYPE_LOCATION = 5
    private const val TYPE_DOCUMENT = 8
    private const val TYPE_GIF = 11
    private const val TYPE_STICKER = 15

    /** The nine counters of the database at datapath. */
    @JvmStatic
    fun geniosdbcount(datapath: String): LongArray = genIosDbCount(datapath, LongArray(9))

    /** Fills counts (at least nine slots) from the database at dbPath and returns it. */
    @JvmStatic
    fun genIosDbCount(dbPath: String, counts: LongArray): LongArray {
        counts.fill(0L)
        if (!File(dbPath).isFile) return counts
        try {
            SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery(
                    "SELECT m.ZMESSAGETYPE, COUNT(*) FROM ZWAMESSAGE m GROUP BY m.ZMESSAGETYPE", null
                ).use { c ->
                    while (c.moveToNext()) {
                        val n = c.getLong(1)
                        when (c.getInt(0)) {
                            TYPE_TEXT -> counts[0] += n
                            TYPE_IMAGE -> counts[1] += n
                            TYPE_VIDEO -> counts[3] += n
                            TYPE_DOCUMENT -> counts[4] += n
                            TYPE_STICKER -> counts[5] += n
                            TYPE_LOCATION -> counts[6] += n
                            TYPE_GIF -> counts[7] += n
                        }
                    }
                }
                // Audio messages are voice notes (.opus recordings, or no file) or audio files.
                db.rawQuery(
                    "SELECT i.ZMEDIALOCALPATH FROM ZWAMESSAGE m LEFT JOIN ZWAMEDIAITEM i ON i.Z_PK = m.ZMEDIAITEM" +
                            " WHERE m.ZMESSAGETYPE = ?", arrayOf(TYPE_AUDIO.toString())
                ).use { c ->
                    while (c.moveToNext()) {
                        val path = if (c.isNull(0)) null else c.getString(0)
                        if (path == null || path.endsWith(".opus", true)) counts[8]++ else counts[2]++
                    }
                }
            }
        } catch (e: Exception) {
            KLog.e(TAG, "genIosDbCount $dbPath: $e")
        }
        return counts
    }

    /** Number of calls in an iPhone WhatsApp call history database (CallHistory.sqlite). */
    @JvmStatic
    fun genIosCallLogDbCount(dbPath: String): Long {
        if (!File(dbPath).isFile) return 0L
        return try {
            SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT COUNT(*) FROM ZWACDCALLEVENT", null).use { c ->
                    if (c.moveToFirst()) c.getLong(0) else 0L
                }
            }
        } catch (e: Exception) {
            KLog.e(TAG, "genIosCallLogDbCount $dbPath: $e")
            0L
        }
    }
}
