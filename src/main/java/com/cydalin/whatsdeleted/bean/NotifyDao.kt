package com.cydalin.whatsdeleted.bean

import android.content.ContentValues
import android.database.Cursor
import model.ChatItem

/**
 * The messages read from notifications (table notify_record). The notification cache writes
 * entity.ChatRecord rows; the chat screens read them as model.ChatRecord (user_name is the
 * sender, extra the extra info).
 */
class NotifyDao internal constructor(private val db: NotifyDatabase) {

    private val table = NotifyDatabase.TABLE_RECORD

    /** Every stored message, newest first. */
    fun getAll(): List<entity.ChatRecord> {
        val result = mutableListOf<entity.ChatRecord>()
        db.readableDatabase.query(table, null, null, null, null, null, "time DESC, id DESC").use { c ->
            while (c.moveToNext()) {
                val record = entity.ChatRecord()
                record.id = c.getInt(c.getColumnIndexOrThrow("id"))
                record.chatName = c.getString(c.getColumnIndexOrThrow("chat_name"))
                record.userName = c.getString(c.getColumnIndexOrThrow("user_name"))
                record.time = c.getLong(c.getColumnIndexOrThrow("time"))
                record.content = c.getString(c.getColumnIndexOrThrow("content"))
                record.date = c.getString(c.getColumnIndexOrThrow("date"))
                record.isGroup = c.getInt(c.getColumnIndexOrThrow("is_group")) != 0
                record.isDeleted = c.getInt(c.getColumnIndexOrThrow("is_deleted")) != 0
                record.isMedia = c.getInt(c.getColumnIndexOrThrow("is_media")) != 0
                record.extraInfo = c.getString(c.getColumnIndexOrThrow("extra"))
                record.path = c.getString(c.getColumnIndexOrThrow("path"))
                result.add(record)
            }
        }
        return result
    }

    /** Stores [record]; its id is set to the new row's id. */
    fun insert(record: entity.ChatRecord) {
        val values = ContentValues()
        values.put("chat_name", record.chatName)
        values.put("user_name", record.userName)
        values.put("time", record.time)
        values.put("content", record.content)
        values.put("date", record.date)
        values.put("is_group", if (record.isGroup) 1 else 0)
        values.put("is_deleted", if (record.isDeleted) 1 else 0)
        values.put("is_media", if (record.isMedia) 1 else 0)
        values.put("extra", record.extraInfo)
        record.id = db.writableDatabase.insert(table, null, values).toInt()
    }

    /** Sets the deleted and media flags of the message of [chatName] sent at [time]. */
    fun updateDeleteState(isDeleted: Boolean, isMedia: Boolean, time: Long, chatName: String) {
        val values = ContentValues()
        values.put("is_deleted", if (isDeleted) 1 else 0)
        values.put("is_media", if (isMedia) 1 else 0)
        db.writableDatabase.update(table, values, "time = ? AND chat_name = ?", arrayOf(time.toString(), chatName))
    }

    /** Sets the media file of the message of [chatName] sent at [time]. */
    fun updatePath(path: String, time: Long, chatName: String) {
        val values = ContentValues()
        values.put("path", path)
        db.writableDatabase.update(table, values, "time = ? AND chat_name = ?", arrayOf(time.toString(), chatName))
    }

    /** The messages of [chatName] with the given deleted flag, oldest first. */
    fun queryRecords(chatName: String, isDeleted: Boolean): List<model.ChatRecord> {
        return queryModel("chat_name = ? AND is_deleted = ?", arrayOf(chatName, if (isDeleted) "1" else "0"))
    }

    /** Every message of [chatName], oldest first. */
    fun queryAllRecords(chatName: String): List<model.ChatRecord> {
        return queryModel("chat_name = ?", arrayOf(chatName))
    }

    /** The messages whose text contains [text], oldest first. */
    fun queryChats(text: String): List<model.ChatRecord> {
        return queryModel("content LIKE ? ESCAPE '\\'", arrayOf(NotifyDatabase.containsPattern(text)))
    }

    /** Deletes the messages shown as [items]; status rows are skipped. */
    fun deleteRecords(items: List<ChatItem>) {
        val ids = items.filter { !it.isStatus }.map { it.id.toString() }
        if (ids.isEmpty()) {
            return
        }
        db.writableDatabase.delete(table, "id IN (${NotifyDatabase.placeholders(ids.size)})", ids.toTypedArray())
    }

    /** Deletes every message of the chats named in [chatNames]. */
    fun delete(chatNames: List<String>) {
        if (chatNames.isEmpty()) {
            return
        }
        db.writableDatabase.delete(
            table, "chat_name IN (${NotifyDatabase.placeholders(chatNames.size)})", chatNames.toTypedArray()
        )
    }

    private fun queryModel(selection: String, args: Array<String>): List<model.ChatRecord> {
        val result = mutableListOf<model.ChatRecord>()
        db.readableDatabase.query(table, null, selection, args, null, null, "time ASC, id ASC").use { c ->
            while (c.moveToNext()) {
                result.add(toModel(c))
            }
        }
        return result
    }

    private fun toModel(c: Cursor): model.ChatRecord {
        val record = model.ChatRecord()
        record.id = c.getInt(c.getColumnIndexOrThrow("id"))
        record.chatName = c.getString(c.getColumnIndexOrThrow("chat_name"))
        record.sender = c.getString(c.getColumnIndexOrThrow("user_name"))
        record.time = c.getLong(c.getColumnIndexOrThrow("time"))
        record.content = c.getString(c.getColumnIndexOrThrow("content"))
        record.type = c.getInt(c.getColumnIndexOrThrow("type"))
        record.path = c.getString(c.getColumnIndexOrThrow("path"))
        record.extra = c.getString(c.getColumnIndexOrThrow("extra"))
        record.isDeleted = c.getInt(c.getColumnIndexOrThrow("is_deleted")) != 0
        record.isMedia = c.getInt(c.getColumnIndexOrThrow("is_media")) != 0
        return record
    }
}
