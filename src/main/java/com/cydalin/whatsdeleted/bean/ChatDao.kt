/*
 * Reads and writes the chat table in two shapes. The entity methods use is_deleted and is_group
 * and order rows by id; the model methods use type and path and order rows newest first. update
 * works on whole ContentValues, so each shape's update overwrites only the columns it maps and
 * leaves the other shape's columns as they were.
 */
package com.cydalin.whatsdeleted.bean

import android.content.ContentValues
import android.database.Cursor

/**
 * One summary row per chat (table chat). The notification cache writes entity.ChatNotifyEntity
 * rows; the chat screens read and rebuild them as model.ChatNotifyEntity (user_name is the
 * sender, new_msg_count the count).
 */
class ChatDao internal constructor(private val db: NotifyDatabase) {

    private val table = NotifyDatabase.TABLE_CHAT

    /** Every chat, latest message first. */
    val all: List<model.ChatNotifyEntity>
        get() = queryModel(null, null)

    /**
     * Returns the rows in insert order, oldest id first, unlike the model queries, which put the
     * latest row first.
     */
    fun getByChatName(chatName: String): List<entity.ChatNotifyEntity> {
        val result = mutableListOf<entity.ChatNotifyEntity>()
        db.readableDatabase.query(table, null, "chat_name = ?", arrayOf(chatName), null, null, "id ASC").use { c ->
            while (c.moveToNext()) {
                val chat = entity.ChatNotifyEntity()
                chat.id = c.getInt(c.getColumnIndexOrThrow("id"))
                chat.chatName = c.getString(c.getColumnIndexOrThrow("chat_name"))
                chat.userName = c.getString(c.getColumnIndexOrThrow("user_name"))
                chat.time = c.getLong(c.getColumnIndexOrThrow("time"))
                chat.content = c.getString(c.getColumnIndexOrThrow("content"))
                chat.extraInfo = c.getString(c.getColumnIndexOrThrow("extra"))
                // Flags are stored as 0 or 1, and any non-zero value reads as true.
                chat.isDeleted = c.getInt(c.getColumnIndexOrThrow("is_deleted")) != 0
                chat.newMsgCount = c.getInt(c.getColumnIndexOrThrow("new_msg_count"))
                chat.isGroup = c.getInt(c.getColumnIndexOrThrow("is_group")) != 0
                result.add(chat)
            }
        }
        return result
    }

    fun insert(chat: entity.ChatNotifyEntity) {
        // The new row id becomes the entity's id. SQLiteDatabase.insert returns -1 on failure, so
        // a failed insert leaves id at -1.
        chat.id = db.writableDatabase.insert(table, null, entityValues(chat)).toInt()
    }

    /** Overwrites the row with chat.id. */
    fun update(chat: entity.ChatNotifyEntity) {
        // type and path are not in entityValues, so this update keeps them as stored.
        db.writableDatabase.update(table, entityValues(chat), "id = ?", arrayOf(chat.id.toString()))
    }

    /** The rows of [chatName]. */
    fun queryChat(chatName: String): List<model.ChatNotifyEntity> {
        return queryModel("chat_name = ?", arrayOf(chatName))
    }

    /** The chats whose name contains [text]. */
    fun queryContacts(text: String): List<model.ChatNotifyEntity> {
        // Backslash is the LIKE escape character, so a pattern from containsPattern is matched
        // using that escape.
        return queryModel("chat_name LIKE ? ESCAPE '\\'", arrayOf(NotifyDatabase.containsPattern(text)))
    }

    fun insertChat(chat: model.ChatNotifyEntity) {
        chat.id = db.writableDatabase.insert(table, null, modelValues(chat)).toInt()
    }

    /** Overwrites the row with chat.id. */
    fun updateChat(chat: model.ChatNotifyEntity) {
        // is_deleted and is_group are not in modelValues, so this update keeps them as stored.
        db.writableDatabase.update(table, modelValues(chat), "id = ?", arrayOf(chat.id.toString()))
    }

    /** Removes the summary rows of [chatName]. */
    fun deleteChat(chatName: String) {
        db.writableDatabase.delete(table, "chat_name = ?", arrayOf(chatName))
    }

    /** Removes the given summary rows. */
    fun delete(chats: List<model.ChatNotifyEntity>) {
        // An empty list returns before any database call is made.
        if (chats.isEmpty()) {
            return
        }
        val ids = chats.map { it.id.toString() }
        // The ids go in as bound arguments, one per placeholder.
        db.writableDatabase.delete(table, "id IN (${NotifyDatabase.placeholders(ids.size)})", ids.toTypedArray())
    }

    private fun entityValues(chat: entity.ChatNotifyEntity): ContentValues {
        val values = ContentValues()
        values.put("chat_name", chat.chatName)
        values.put("user_name", chat.userName)
        values.put("time", chat.time)
        values.put("content", chat.content)
        values.put("extra", chat.extraInfo)
        values.put("is_deleted", if (chat.isDeleted) 1 else 0)
        values.put("new_msg_count", chat.newMsgCount)
        values.put("is_group", if (chat.isGroup) 1 else 0)
        return values
    }

    private fun modelValues(chat: model.ChatNotifyEntity): ContentValues {
        val values = ContentValues()
        values.put("chat_name", chat.chatName)
        values.put("user_name", chat.sender)
        values.put("time", chat.time)
        values.put("content", chat.content)
        values.put("type", chat.type)
        values.put("path", chat.path)
        values.put("extra", chat.extra)
        values.put("new_msg_count", chat.count)
        return values
    }

    private fun queryModel(selection: String?, args: Array<String>?): List<model.ChatNotifyEntity> {
        val result = mutableListOf<model.ChatNotifyEntity>()
        // Rows with the same time are ordered by the higher id first.
        db.readableDatabase.query(table, null, selection, args, null, null, "time DESC, id DESC").use { c ->
            while (c.moveToNext()) {
                result.add(toModel(c))
            }
        }
        return result
    }

    /**
     * Reads every column that modelValues writes; it leaves out is_deleted and is_group.
     */
    private fun toModel(c: Cursor): model.ChatNotifyEntity {
        val chat = model.ChatNotifyEntity()
        chat.id = c.getInt(c.getColumnIndexOrThrow("id"))
        chat.chatName = c.getString(c.getColumnIndexOrThrow("chat_name"))
        chat.sender = c.getString(c.getColumnIndexOrThrow("user_name"))
        chat.time = c.getLong(c.getColumnIndexOrThrow("time"))
        chat.content = c.getString(c.getColumnIndexOrThrow("content"))
        chat.type = c.getInt(c.getColumnIndexOrThrow("type"))
        chat.path = c.getString(c.getColumnIndexOrThrow("path"))
        chat.count = c.getInt(c.getColumnIndexOrThrow("new_msg_count"))
        chat.extra = c.getString(c.getColumnIndexOrThrow("extra"))
        return chat
    }
}
