package com.ws.socialtransfer.util

import android.content.Context
import java.io.File

/**
 * Reads the chats of a decrypted WhatsApp message database: each chat's name (its subject, or
 * the other party's number), the time of its last message and how many messages it holds,
 * newest first.
 */
object MsgStoreUtil {

    class ChatInfo(val name: String, val lastMessageTime: Long, val messageCount: Long)

    @JvmStatic
    fun loadMsgStore(context: Context, dbPath: String?): List<ChatInfo> {
        if (dbPath.isNullOrEmpty() || !File(dbPath).isFile) {
            return emptyList()
        }
        return DbTableUtils.read(dbPath, emptyList()) { db ->
            val chats = ArrayList<ChatInfo>()
            db.rawQuery(
                "SELECT c.subject, j.user, MAX(m.timestamp), COUNT(m._id) FROM chat c " +
                        "LEFT JOIN jid j ON j._id = c.jid_row_id " +
                        "LEFT JOIN message m ON m.chat_row_id = c._id " +
                        "GROUP BY c._id ORDER BY MAX(m.timestamp) DESC",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val subject = cursor.getString(0)
                    val user = cursor.getString(1)
                    val name = if (!subject.isNullOrEmpty()) subject else if (!user.isNullOrEmpty()) "+$user" else "?"
                    chats.add(ChatInfo(name, if (cursor.isNull(2)) 0L else cursor.getLong(2), cursor.getLong(3)))
                }
            }
            chats
        }
    }
}
