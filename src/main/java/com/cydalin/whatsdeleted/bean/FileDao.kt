package com.cydalin.whatsdeleted.bean

import android.content.ContentValues
import java.io.File

/**
 * Media files kept from deleted messages (table media_file).
 */
class FileDao internal constructor(private val db: NotifyDatabase) {

    private val table = NotifyDatabase.TABLE_MEDIA

    /** The media with the given highlighted flag, newest first. */
    fun queryMedia(highlighted: Boolean): List<MediaItem> {
        val result = mutableListOf<MediaItem>()
        db.readableDatabase.query(
            table, null, "highlighted = ?", arrayOf(if (highlighted) "1" else "0"),
            null, null, "time DESC, id DESC"
        ).use { c ->
            while (c.moveToNext()) {
                val item = MediaItem()
                item.id = c.getInt(c.getColumnIndexOrThrow("id"))
                item.path = c.getString(c.getColumnIndexOrThrow("path"))
                item.time = c.getLong(c.getColumnIndexOrThrow("time"))
                item.highlighted = c.getInt(c.getColumnIndexOrThrow("highlighted")) != 0
                result.add(item)
            }
        }
        return result
    }

    /** Keeps [path], a copy of a media file WhatsApp received at [time]; it is listed once its message is deleted. */
    fun insertMedia(path: String, time: Long) {
        val values = ContentValues()
        values.put("path", path)
        values.put("time", time)
        db.writableDatabase.insert(table, null, values)
    }

    /**
     * Highlights the kept copy received nearest to [time], a deleted media message's time, among the copies
     * from one of WhatsApp's [folders] no deleted message has taken yet and received within MATCH_WINDOW of it;
     * returns its path, or null.
     */
    fun highlightMedia(time: Long, folders: List<String>): String? {
        val inFolders = folders.joinToString(" OR ") { "path LIKE ? ESCAPE '\\'" }
        val args = arrayOf((time - MATCH_WINDOW).toString(), (time + MATCH_WINDOW).toString()) +
            folders.map { NotifyDatabase.containsPattern("/whats_deleted/$it/") } + time.toString()
        db.readableDatabase.rawQuery(
            "SELECT id, path FROM $table WHERE highlighted = 0 AND time BETWEEN ? AND ? AND ($inFolders) ORDER BY ABS(time - ?) LIMIT 1", args
        ).use { c ->
            if (!c.moveToFirst()) {
                return null
            }
            val values = ContentValues()
            values.put("highlighted", 1)
            db.writableDatabase.update(table, values, "id = ?", arrayOf(c.getInt(0).toString()))
            return c.getString(1)
        }
    }

    /** Removes [items] from the list and deletes their files. */
    fun deleteFiles(items: MutableList<MediaItem>) {
        if (items.isEmpty()) {
            return
        }
        val ids = items.map { it.id.toString() }
        db.writableDatabase.delete(table, "id IN (${NotifyDatabase.placeholders(ids.size)})", ids.toTypedArray())
        for (item in items) {
            val file = File(item.path)
            if (file.isFile) {
                file.delete()
            }
        }
    }

    companion object {
        /** How far a received file's time may lie from its message's. */
        private const val MATCH_WINDOW = 5 * 60 * 1000L
    }
}
