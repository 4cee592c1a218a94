package com.ws.socialtransfer.util

import android.database.sqlite.SQLiteDatabase
import com.ws.socialtransfer.bean.CallMsgInfoBean
import com.ws.socialtransfer.bean.MsgStoreInfoBean
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * Reads the lists the data page opens from a decrypted WhatsApp message database (media of one
 * kind, the call log) and makes the filtered copy that a partial selection transfers.
 * The data-type values travel as the "Key_Data_Type" extra of ImageAndVideoListActivity; the
 * TYPE_ and Data_Type_ names are the same values.
 */
object CallLogLoader {

    const val TYPE_PHOTO = "1"
    const val TYPE_AUDIO = "2"
    const val TYPE_VIDEO = "3"
    const val TYPE_FILE = "4"
    const val TYPE_EMOJI = "5"
    const val TYPE_GIF = "6"
    const val TYPE_VOICE_NOTE = "7"

    const val Data_Type_Photos = TYPE_PHOTO
    const val Data_Type_Audios = TYPE_AUDIO
    const val Data_Type_Videos = TYPE_VIDEO
    const val Data_Type_Files = TYPE_FILE
    const val Data_Type_Emojis = TYPE_EMOJI
    const val Data_Type_Gifs = TYPE_GIF
    const val Data_Type_Voice = TYPE_VOICE_NOTE

    private fun kindOf(type: String): DbTableUtils.Kind? = when (type) {
        TYPE_PHOTO -> DbTableUtils.Kind.PHOTO
        TYPE_AUDIO -> DbTableUtils.Kind.AUDIO
        TYPE_VIDEO -> DbTableUtils.Kind.VIDEO
        TYPE_FILE -> DbTableUtils.Kind.FILE
        TYPE_EMOJI -> DbTableUtils.Kind.EMOJI
        TYPE_GIF -> DbTableUtils.Kind.GIF
        TYPE_VOICE_NOTE -> DbTableUtils.Kind.VOICE
        else -> null
    }

    /**
     * The media messages of one data type since the time range's start (see
     * DbTableUtils.startTimeOf), newest first, with their files' places on this phone; null for an
     * unknown type or an unreadable database.
     */
    @JvmStatic
    fun loadStoreInfos(dbPath: String?, type: String, timeLimit: Int): List<MsgStoreInfoBean>? {
        val kind = kindOf(type) ?: return null
        val start = DbTableUtils.startTimeOf(timeLimit).toString()
        return DbTableUtils.read(dbPath, null) { db ->
            val list = ArrayList<MsgStoreInfoBean>()
            db.rawQuery(
                "SELECT m._id, m.message_type, mm.file_path, mm.file_size, m.timestamp, mm.media_duration, m.origin " +
                        "FROM message m JOIN message_media mm ON mm.message_row_id = m._id " +
                        "WHERE m.${kind.where} AND m.timestamp >= ? AND mm.file_path IS NOT NULL ORDER BY m.timestamp DESC",
                arrayOf(start)
            ).use { c ->
                while (c.moveToNext()) {
                    list.add(MsgStoreInfoBean().apply {
                        message_id = c.getLong(0)
                        media_type = c.getInt(1)
                        filePath = FileUtils.getWutsRealFilePath(c.getString(2))
                        fileLength = c.getLong(3)
                        timestamp = c.getLong(4)
                        media_duration = c.getLong(5)
                        origin = c.getInt(6)
                    })
                }
            }
            list
        }
    }

    /** The call log, newest first, with the other party's number. */
    @JvmStatic
    fun queryCallLogs(dbPath: String?): List<CallMsgInfoBean> {
        return DbTableUtils.read(dbPath, emptyList()) { db ->
            val list = ArrayList<CallMsgInfoBean>()
            db.rawQuery(
                "SELECT c.video_call, c.timestamp, c.from_me, c.jid_row_id, j.user FROM call_log c " +
                        "LEFT JOIN jid j ON j._id = c.jid_row_id ORDER BY c.timestamp DESC",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    list.add(CallMsgInfoBean().apply {
                        video_call = c.getLong(0)
                        timestamp = c.getLong(1)
                        from_me = c.getLong(2)
                        jid_row_id = c.getLong(3)
                        user = c.getString(4) ?: ""
                    })
                }
            }
            list
        }
    }

    @JvmStatic
    fun getCallLogCount(dbPath: String?): Long {
        return DbTableUtils.read(dbPath, 0L) { db -> DbTableUtils.count(db, "SELECT COUNT(*) FROM call_log") }
    }

    /** Messages of all the data page's kinds in the database. */
    @JvmStatic
    fun getMessageCount(dbPath: String?): Long = DbTableUtils.getMessageCounts(dbPath, 0).sum()

    /**
     * Removes from the copy at dbPath the messages of the kinds not chosen and those older than
     * the time range (and the call log when not chosen). Returns 1 when rows were removed (the
     * copy is to be sent), 0 when nothing was to be removed (the original can be sent), -1 when
     * the copy could not be changed.
     */
    @JvmStatic
    fun filterDatabase(
        dbPath: String,
        timeTag: Int,
        text: Boolean,
        photo: Boolean,
        audio: Boolean,
        video: Boolean,
        file: Boolean,
        emoji: Boolean,
        location: Boolean,
        gif: Boolean,
        voice: Boolean,
        needDeleteCount: Long,
        callLog: Boolean
    ): Int {
        if (needDeleteCount <= 0L && timeTag == 0 && callLog) {
            return 0
        }
        val chosen = booleanArrayOf(text, photo, audio, video, file, emoji, location, gif, voice)
        return try {
            SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
                var removed = 0
                db.beginTransaction()
                try {
                    DbTableUtils.Kind.values().forEachIndexed { i, kind ->
                        if (!chosen[i]) {
                            removed += db.delete("message", kind.where, null)
                        }
                    }
                    val start = DbTableUtils.startTimeOf(timeTag)
                    if (start > 0) {
                        removed += db.delete("message", "timestamp < ?", arrayOf(start.toString()))
                    }
                    db.delete("message_media", "message_row_id NOT IN (SELECT _id FROM message)", null)
                    if (!callLog) {
                        removed += db.delete("call_log", null, null)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                if (removed > 0) 1 else 0
            }
        } catch (e: Exception) {
            KLog.e("CallLogLoader", "filterDatabase: ${e.message}")
            -1
        }
    }
}
