package com.cydalin.whatsdeleted.bean

import a7.MediaItem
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
}
