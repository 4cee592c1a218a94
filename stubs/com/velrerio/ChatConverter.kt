/*
 * Part of the stand-ins for the native chat converters (libwaAnd2Ios, libwaIos2And,
 * libWhatsappAddedtypelib), which can't be had here: their C functions (stubs/native) hand the
 * work to this class. It moves the chats, their text messages (sender, direction, time) and the
 * files of media messages between WhatsApp for Android's message database (msgstore.db: jid,
 * chat, message, message_media) and WhatsApp for iOS's (ChatStorage.sqlite in an iOS backup
 * folder: Manifest.db and <xx>/<sha1 of "domain-relativePath">), and lists sticker files in a
 * stickers.db, and merges the iPhone's own chats into converted ones. Nothing else (no receipts,
 * reactions, labels, ...). Each returns 0 when done.
 */
package com.velrerio

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.connection.ConnectJNI
import com.connection.ConnectManager
import com.connection.IphoneAppData
import java.io.File
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.klog.KLog

object ChatConverter {

    private const val TAG = "ChatConverter"

    /** Seconds between 1970-01-01 and 2001-01-01 (iOS dates count from 2001). */
    private const val APPLE_EPOCH = 978307200L

    /** Android message_type to iOS ZMESSAGETYPE: text, photo, audio, video, file, GIF, sticker. */
    private val TO_IOS = mapOf(0 to 0, 1 to 1, 2 to 3, 3 to 2, 9 to 8, 13 to 11, 20 to 15)
    private val TO_ANDROID = TO_IOS.entries.associate { (a, i) -> i to a }
    /** Each chat session's message count and last message date, from its messages. */
    private const val COUNT_SESSIONS =
        "UPDATE ZWACHATSESSION SET ZMESSAGECOUNTER = (SELECT COUNT(*) FROM ZWAMESSAGE m WHERE m.ZCHATSESSION = ZWACHATSESSION.Z_PK)," +
                " ZLASTMESSAGEDATE = (SELECT MAX(m.ZMESSAGEDATE) FROM ZWAMESSAGE m WHERE m.ZCHATSESSION = ZWACHATSESSION.Z_PK)"
    private val ANDROID_FOLDER = mapOf(
        1 to "WhatsApp Images", 2 to "WhatsApp Audio", 3 to "WhatsApp Video", 9 to "WhatsApp Documents",
        13 to "WhatsApp Animated Gifs", 20 to "WhatsApp Stickers"
    )

    /**
     * <workDir>/Databases/msgstore.db, its media files under androidDir (or absolute; else under the
     * chosen app's WhatsApp folder), into the iOS backup folder iosDir (its Manifest.db made when
     * missing): its ChatStorage.sqlite replaced by the Android chats, each media file added as
     * Message/Media/<chat jid>/<name>; each file lies under its file ID, in <xx>/ or flat in iosDir.
     * A trial (the app's trial flag) moves the texts only, no media files: the full transfer is
     * what is bought.
     */
    @JvmStatic
    fun and2Ios(androidDir: String, iosDir: String, workDir: String, trial: Boolean, business: Boolean, flat: Boolean): Int = convert(1) {
        val domain = ConnectJNI.SocialAppKind.ofId(if (business) 1 else 0)!!.domain()
        val out = File(workDir, "ChatStorage.sqlite").apply { delete() }
        val media = ArrayList<Pair<String, File>>()
        SQLiteDatabase.openDatabase(File(workDir, "Databases/msgstore.db").path, null, SQLiteDatabase.OPEN_READONLY).use { and ->
            SQLiteDatabase.openOrCreateDatabase(out, null).use { ios ->
                IphoneAppData.tables(ios)
                val jids = HashMap<Long, String>()
                and.rawQuery("SELECT c._id, j.user || '@' || j.server, j.server, c.subject FROM chat c JOIN jid j ON j._id = c.jid_row_id", null).use { c ->
                    while (c.moveToNext()) {
                        jids[c.getLong(0)] = c.getString(1)
                        ios.insert("ZWACHATSESSION", null, ContentValues().apply {
                            put("Z_PK", c.getLong(0)); put("ZCONTACTJID", c.getString(1))
                            put("ZSESSIONTYPE", if (c.getString(2) == "g.us") 1 else 0); put("ZPARTNERNAME", c.getString(3))
                        })
                    }
                }
                and.rawQuery(
                    "SELECT m._id, m.chat_row_id, m.from_me, m.timestamp, m.message_type, m.text_data, s.user || '@' || s.server," +
                            " mm.file_path, m.key_id FROM message m LEFT JOIN jid s ON s._id = m.sender_jid_row_id" +
                            " LEFT JOIN message_media mm ON mm.message_row_id = m._id ORDER BY m._id", null
                ).use { c ->
                    while (c.moveToNext()) {
                        val chat = jids[c.getLong(1)] ?: continue
                        val type = TO_IOS[c.getInt(4)] ?: continue
                        val fromMe = c.getInt(2) == 1
                        val values = ContentValues().apply {
                            put("Z_PK", c.getLong(0)); put("ZCHATSESSION", c.getLong(1)); put("ZISFROMME", if (fromMe) 1 else 0)
                            put("ZMESSAGETYPE", type); put("ZMESSAGEDATE", c.getLong(3) / 1000.0 - APPLE_EPOCH); put("ZTEXT", c.getString(5))
                            put("ZSTANZAID", c.getString(8))
                            put(if (fromMe) "ZTOJID" else "ZFROMJID", if (fromMe) chat else c.getString(6) ?: chat)
                        }
                        val path = c.getString(7)
                        val file = if (path.isNullOrEmpty()) null else if (path.startsWith("/")) File(path)
                        else File(androidDir, path).takeIf { it.isFile } ?: File(FileUtils.getWutsAppRootPath(""), path)
                        if (!trial && file != null && file.isFile) {
                            val local = "Media/$chat/${file.name}"
                            media.add("Message/$local" to file)
                            values.put("ZMEDIAITEM", c.getLong(0))
                            ios.insert("ZWAMEDIAITEM", null, ContentValues().apply {
                                put("Z_PK", c.getLong(0)); put("ZMESSAGE", c.getLong(0)); put("ZFILESIZE", file.length()); put("ZMEDIALOCALPATH", local)
                            })
                        }
                        ios.insert("ZWAMESSAGE", null, values)
                    }
                }
                ios.execSQL(COUNT_SESSIONS)
            }
        }
        SQLiteDatabase.openOrCreateDatabase(File(iosDir, "Manifest.db").apply { parentFile?.mkdirs() }, null).use { manifest ->
            manifest.execSQL("CREATE TABLE IF NOT EXISTS Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)")
            for ((relativePath, file) in media + (ConnectManager.CHAT_STORAGE to out)) {
                val id = ConnectManager.sha1("$domain-$relativePath")
                file.copyTo(File(iosDir, if (flat) id else id.substring(0, 2) + "/" + id), overwrite = true)
                manifest.insertWithOnConflict("Files", null, ContentValues().apply {
                    put("fileID", id); put("domain", domain); put("relativePath", relativePath); put("flags", 1)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
        KLog.d(TAG, "and2Ios into $iosDir: ${media.size} media files")
        0
    }

    /**
     * The iPhone's own chat database iosData merged into the converted one, target: its chat
     * sessions (a chat target holds too, by its jid, keeps target's session and gets both sides'
     * messages), messages and media items, each under a new key where its key is taken in target.
     */
    @JvmStatic
    fun combineIos(iosData: String, target: String): Int = convert(1) {
        SQLiteDatabase.openDatabase(iosData, null, SQLiteDatabase.OPEN_READONLY).use { from ->
            SQLiteDatabase.openDatabase(target, null, SQLiteDatabase.OPEN_READWRITE).use { into ->
                // A row as it stands; cursorRowToContentValues reads a REAL as text, rounded to 6 digits (a date by up to 1000 s).
                fun row(c: Cursor) = ContentValues().also { v ->
                    DatabaseUtils.cursorRowToContentValues(c, v)
                    for (i in 0 until c.columnCount) if (c.getType(i) == Cursor.FIELD_TYPE_FLOAT) v.put(c.getColumnName(i), c.getDouble(i))
                }
                fun key(table: String, pk: Long): Long =
                    if (DatabaseUtils.longForQuery(into, "SELECT COUNT(*) FROM $table WHERE Z_PK = ?", arrayOf("$pk")) == 0L) pk
                    else DatabaseUtils.longForQuery(into, "SELECT MAX(Z_PK) + 1 FROM $table", null)
                val sessions = HashMap<Long, Long>()
                from.rawQuery("SELECT * FROM ZWACHATSESSION", null).use { c ->
                    while (c.moveToNext()) {
                        val session = row(c)
                        val old = session.getAsLong("Z_PK")
                        sessions[old] = into.rawQuery("SELECT Z_PK FROM ZWACHATSESSION WHERE ZCONTACTJID = ?", arrayOf(session.getAsString("ZCONTACTJID")))
                            .use { s -> if (s.moveToFirst()) s.getLong(0) else null }
                            ?: key("ZWACHATSESSION", old).also { session.put("Z_PK", it); into.insertOrThrow("ZWACHATSESSION", null, session) }
                    }
                }
                from.rawQuery("SELECT * FROM ZWAMESSAGE", null).use { c ->
                    while (c.moveToNext()) {
                        val message = row(c)
                        // A message the same chat already holds (same message ID) stays out, its media item with it.
                        val stanza = message.getAsString("ZSTANZAID")
                        if (stanza != null && DatabaseUtils.longForQuery(into, "SELECT COUNT(*) FROM ZWAMESSAGE WHERE ZCHATSESSION = ? AND ZSTANZAID = ?",
                                arrayOf("${sessions[message.getAsLong("ZCHATSESSION")]}", stanza)) > 0) continue
                        val pk = key("ZWAMESSAGE", message.getAsLong("Z_PK"))
                        message.put("Z_PK", pk)
                        message.put("ZCHATSESSION", sessions[message.getAsLong("ZCHATSESSION")])
                        val item = message.getAsLong("ZMEDIAITEM")?.let { old ->
                            from.rawQuery("SELECT * FROM ZWAMEDIAITEM WHERE Z_PK = ?", arrayOf("$old")).use { i -> if (i.moveToFirst()) row(i) else null }
                        }
                        if (item != null) {
                            item.put("Z_PK", key("ZWAMEDIAITEM", item.getAsLong("Z_PK")))
                            item.put("ZMESSAGE", pk)
                            into.insertOrThrow("ZWAMEDIAITEM", null, item)
                            message.put("ZMEDIAITEM", item.getAsLong("Z_PK"))
                        }
                        into.insertOrThrow("ZWAMESSAGE", null, message)
                    }
                }
                into.execSQL(COUNT_SESSIONS)
            }
        }
        KLog.d(TAG, "combineIos $iosData into $target")
        0
    }

    /**
     * The iOS chat database chatStorage, its media files found through backupDir's Manifest.db,
     * into the Android message database, sealed into outDb as a crypt14 backup with keyPath's key
     * (Crypt14), the media files under <mediaOut>/Media/.
     */
    @JvmStatic
    fun ios2And(chatStorage: String, keyPath: String, backupDir: String, mediaOut: String, outDb: String): Int = convert(-1) {
        val plain = File("$outDb.db").apply { delete(); parentFile?.mkdirs() }
        SQLiteDatabase.openDatabase(chatStorage, null, SQLiteDatabase.OPEN_READONLY).use { ios ->
            SQLiteDatabase.openOrCreateDatabase(plain, null).use { and ->
                and.execSQL("CREATE TABLE jid (_id INTEGER PRIMARY KEY, user TEXT, server TEXT, raw_string TEXT UNIQUE)")
                and.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY, jid_row_id INTEGER, subject TEXT)")
                and.execSQL(
                    "CREATE TABLE message (_id INTEGER PRIMARY KEY, chat_row_id INTEGER, from_me INTEGER, sender_jid_row_id INTEGER," +
                            " timestamp INTEGER, message_type INTEGER, text_data TEXT)"
                )
                and.execSQL("CREATE TABLE message_media (message_row_id INTEGER, chat_row_id INTEGER, file_path TEXT, file_size INTEGER)")
                fun jid(raw: String): Long {
                    and.insertWithOnConflict("jid", null, ContentValues().apply {
                        put("user", raw.substringBefore('@')); put("server", raw.substringAfter('@')); put("raw_string", raw)
                    }, SQLiteDatabase.CONFLICT_IGNORE)
                    return DatabaseUtils.longForQuery(and, "SELECT _id FROM jid WHERE raw_string = ?", arrayOf(raw))
                }
                ios.rawQuery("SELECT Z_PK, ZCONTACTJID, ZSESSIONTYPE, ZPARTNERNAME FROM ZWACHATSESSION", null).use { c ->
                    while (c.moveToNext()) and.insert("chat", null, ContentValues().apply {
                        put("_id", c.getLong(0)); put("jid_row_id", jid(c.getString(1)))
                        if (c.getInt(2) == 1) put("subject", c.getString(3))
                    })
                }
                SQLiteDatabase.openDatabase(File(backupDir, "Manifest.db").path, null, SQLiteDatabase.OPEN_READONLY).use { manifest ->
                    ios.rawQuery(
                        "SELECT m.Z_PK, m.ZCHATSESSION, m.ZISFROMME, m.ZMESSAGEDATE, m.ZMESSAGETYPE, m.ZTEXT, m.ZFROMJID, i.ZMEDIALOCALPATH" +
                                " FROM ZWAMESSAGE m LEFT JOIN ZWAMEDIAITEM i ON i.Z_PK = m.ZMEDIAITEM ORDER BY m.Z_PK", null
                    ).use { c ->
                        while (c.moveToNext()) {
                            val type = TO_ANDROID[c.getInt(4)] ?: continue
                            val fromMe = c.getInt(2) == 1
                            and.insert("message", null, ContentValues().apply {
                                put("_id", c.getLong(0)); put("chat_row_id", c.getLong(1)); put("from_me", if (fromMe) 1 else 0)
                                put("sender_jid_row_id", if (fromMe || c.isNull(6)) 0L else jid(c.getString(6)))
                                put("timestamp", ((c.getDouble(3) + APPLE_EPOCH) * 1000).toLong()); put("message_type", type)
                                put("text_data", c.getString(5))
                            })
                            val local = c.getString(7) ?: continue
                            val id = manifest.rawQuery("SELECT fileID FROM Files WHERE relativePath = ?", arrayOf("Message/$local"))
                                .use { f -> if (f.moveToFirst()) f.getString(0) else null } ?: continue
                            val path = "Media/${ANDROID_FOLDER[type]}/${File(local).name}"
                            val copy = File(backupDir, id.substring(0, 2) + "/" + id).copyTo(File(mediaOut, path), overwrite = true)
                            and.insert("message_media", null, ContentValues().apply {
                                put("message_row_id", c.getLong(0)); put("chat_row_id", c.getLong(1))
                                put("file_path", path); put("file_size", copy.length())
                            })
                        }
                    }
                }
            }
        }
        Crypt14.seal(plain, File(keyPath), File(outDb))
        plain.delete()
        KLog.d(TAG, "ios2And into $outDb")
        0
    }

    /**
     * The sticker files in stickerDir copied to outDir, with outDir/stickers.db listing them as
     * one sticker pack named after the folder (installed_sticker_packs, stickers; paths relative
     * to outDir). -1 when there are no sticker files.
     */
    @JvmStatic
    fun stickers(stickerDir: String, outDir: String): Int = convert(-1) {
        val files = File(stickerDir).listFiles()?.filter { it.isFile }.orEmpty()
        if (files.isEmpty()) return@convert -1
        val db = File(outDir, "stickers.db").apply { parentFile?.mkdirs(); delete() }
        SQLiteDatabase.openOrCreateDatabase(db, null).use { out ->
            out.execSQL("CREATE TABLE installed_sticker_packs (installed_id TEXT PRIMARY KEY, installed_name TEXT)")
            out.execSQL("CREATE TABLE stickers (sticker_pack_id TEXT, file_path TEXT)")
            val pack = File(stickerDir).name
            out.insert("installed_sticker_packs", null, ContentValues().apply { put("installed_id", pack); put("installed_name", pack) })
            for (file in files) {
                file.copyTo(File(outDir, file.name), overwrite = true)
                out.insert("stickers", null, ContentValues().apply { put("sticker_pack_id", pack); put("file_path", file.name) })
            }
        }
        0
    }

    private inline fun convert(failed: Int, work: () -> Int): Int = try {
        work()
    } catch (e: Exception) {
        KLog.e(TAG, "conversion failed: $e")
        failed
    }
}
