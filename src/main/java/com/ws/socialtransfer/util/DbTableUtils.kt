package com.ws.socialtransfer.util

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.ws.socialtransfer.bean.StickerPackageBean
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import java.io.File

/**
 * Counts read from the decrypted WhatsApp databases (the Android msgstore layout: the message
 * table with message_type, timestamp and origin, message_media with file_path and file_size,
 * call_log, jid) and from the stickers database. A missing file or table gives zero counts or an
 * empty list.
 */
object DbTableUtils {

    private const val TAG = "DbTableUtils"
    private const val DAY = 24L * 60 * 60 * 1000

    /** The message kinds of the data page, in the order of getMessageCounts. */
    internal enum class Kind(val where: String) {
        TEXT("message_type = 0"),
        PHOTO("message_type IN (1, 42)"),
        AUDIO("message_type = 2 AND (origin IS NULL OR origin <> 1)"),
        VIDEO("message_type IN (3, 43)"),
        FILE("message_type = 9"),
        EMOJI("message_type = 20"),
        LOCATION("message_type IN (5, 16)"),
        GIF("message_type = 13"),
        VOICE("message_type = 2 AND origin = 1"),
    }

    /**
     * The earliest message time kept by a time range choice: 0 all (returns 0), 1 the last three
     * years, 2 the last year, 3 the last three months.
     */
    internal fun startTimeOf(timeTag: Int, now: Long = System.currentTimeMillis()): Long {
        return when (timeTag) {
            1 -> now - 3 * 365 * DAY
            2 -> now - 365 * DAY
            3 -> now - 90 * DAY
            else -> 0L
        }
    }

    internal fun <T> read(dbPath: String?, empty: T, block: (SQLiteDatabase) -> T): T {
        if (dbPath.isNullOrEmpty() || !File(dbPath).isFile) {
            return empty
        }
        return try {
            SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY).use(block)
        } catch (e: Exception) {
            KLog.e(TAG, "read $dbPath: ${e.message}")
            empty
        }
    }

    internal fun count(db: SQLiteDatabase, sql: String, args: Array<String>? = null): Long {
        db.rawQuery(sql, args).use { c ->
            return if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L
        }
    }

    /**
     * Messages per kind since the time range's start: text, photos, audios, videos, files,
     * stickers, locations, GIFs, voice notes (9 values).
     */
    @JvmStatic
    fun getMessageCounts(dbPath: String?, timeTag: Int): LongArray {
        val start = startTimeOf(timeTag).toString()
        return read(dbPath, LongArray(Kind.values().size)) { db ->
            LongArray(Kind.values().size) { i ->
                count(db, "SELECT COUNT(*) FROM message WHERE ${Kind.values()[i].where} AND timestamp >= ?", arrayOf(start))
            }
        }
    }

    /**
     * Count and total file size of the media in a database: videos, audios (voice notes
     * included), photos and files as count/size pairs, then the size of all media
     * (9 values: videoCount, videoSize, audioCount, audioSize, photoCount, photoSize, fileCount,
     * fileSize, allMediaSize).
     */
    @JvmStatic
    fun getWssCounts(dbPath: String?): LongArray {
        val groups = arrayOf("message_type IN (3, 43)", "message_type = 2", "message_type IN (1, 42)", "message_type = 9")
        return read(dbPath, LongArray(9)) { db ->
            val result = LongArray(9)
            groups.forEachIndexed { i, where ->
                db.rawQuery(
                    "SELECT COUNT(*), SUM(mm.file_size) FROM message m JOIN message_media mm ON mm.message_row_id = m._id WHERE m.$where",
                    null
                ).use { c ->
                    if (c.moveToFirst()) {
                        result[i * 2] = c.getLong(0)
                        result[i * 2 + 1] = if (c.isNull(1)) 0L else c.getLong(1)
                    }
                }
            }
            result[8] = count(db, "SELECT SUM(file_size) FROM message_media")
            result
        }
    }

    /** The same figures as getWssCounts, as a list. */
    @JvmStatic
    fun queryMediaStats(dbPath: String?): List<Long> = getWssCounts(dbPath).toList()

    /**
     * The installed sticker packs of a stickers database, each with the files of its stickers
     * (paths relative to the database's folder).
     */
    @JvmStatic
    fun queryStickerPackages(dbPath: String?): List<StickerPackageBean> {
        return read(dbPath, emptyList()) { db ->
            val packs = ArrayList<StickerPackageBean>()
            db.rawQuery("SELECT installed_id, installed_name FROM installed_sticker_packs", null).use { c ->
                while (c.moveToNext()) {
                    packs.add(StickerPackageBean().apply {
                        stickerId = c.getString(0)
                        stickerName = c.getString(1)
                        stickerFileList = ArrayList()
                    })
                }
            }
            for (pack in packs) {
                db.rawQuery("SELECT file_path FROM stickers WHERE sticker_pack_id = ?", arrayOf(pack.stickerId ?: "")).use { c ->
                    while (c.moveToNext()) {
                        c.getString(0)?.let { pack.stickerFileList.add(it) }
                    }
                }
                pack.stickerCount = pack.stickerFileList.size
            }
            packs
        }
    }

    /** The media files the media index names, with their paths under the chosen app's folder. */
    @JvmStatic
    fun getFileList(dbPath: String?): List<DocumentFileHelper.DocumentFileBean> {
        return read(dbPath, emptyList()) { db ->
            val files = ArrayList<DocumentFileHelper.DocumentFileBean>()
            db.rawQuery("SELECT DISTINCT file_path FROM message_media WHERE file_path IS NOT NULL AND file_path <> ''", null).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(0)
                    val path = if (name.startsWith("/")) name else FileUtils.getWutsAppRootPath(name)
                    files.add(DocumentFileHelper.DocumentFileBean(path, Uri.fromFile(File(path))))
                }
            }
            files
        }
    }

    /** Points the media index at the copies under toDir of the files that were under fromDir. */
    @JvmStatic
    fun moveDbInfo(dbPath: String, fromDir: String, toDir: String) {
        try {
            SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
                db.execSQL(
                    "UPDATE message_media SET file_path = ? || substr(file_path, ?) WHERE substr(file_path, 1, ?) = ?",
                    arrayOf<Any>(toDir, fromDir.length + 1, fromDir.length, fromDir)
                )
                db.execSQL(
                    "UPDATE message_media SET file_path = ? || file_path WHERE file_path <> '' AND substr(file_path, 1, 1) <> '/'",
                    arrayOf<Any>(toDir)
                )
            }
        } catch (e: Exception) {
            KLog.e(TAG, "moveDbInfo $dbPath: ${e.message}")
        }
    }

    /** The names of the tables of a database, for the error report. */
    @JvmStatic
    fun getTableNames(path: String): List<String> {
        return read(path, emptyList()) { db ->
            val names = ArrayList<String>()
            db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { c ->
                while (c.moveToNext()) names.add(c.getString(0))
            }
            names
        }
    }
}
