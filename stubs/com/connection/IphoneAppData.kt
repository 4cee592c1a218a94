/*
 * Part of the stand-in for the native iPhone link: the WhatsApp data of the simulated iPhone
 * (ConnectJNI.Device). When the iPhone's app folder has no chat database yet, it gets a small
 * one in the layout of WhatsApp for iOS: ChatStorage.sqlite (ZWACHATSESSION, ZWAMESSAGE,
 * ZWAMEDIAITEM; dates in seconds since 2001-01-01), CallHistory.sqlite (ZWACDCALLEVENT with
 * ZWAAGGREGATECALLEVENT) and the
 * media file its photo message points at. Tests may put their own files there instead.
 */
package com.connection

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.io.File

object IphoneAppData {

    /** Seconds between 1970-01-01 and 2001-01-01. */
    private const val APPLE_EPOCH = 978307200L

    const val TYPE_TEXT = 0
    const val TYPE_IMAGE = 1
    const val TYPE_VIDEO = 2
    const val TYPE_AUDIO = 3
    const val TYPE_LOCATION = 5
    const val TYPE_DOCUMENT = 8
    const val TYPE_GIF = 11
    const val TYPE_STICKER = 15

    fun seed(appDir: File) {
        appDir.mkdirs()
        val jid = "15550100001@s.whatsapp.net"
        val now = System.currentTimeMillis() / 1000 - APPLE_EPOCH
        val photo = "Media/$jid/1/a/1a2b3c4d.jpg"
        File(appDir, "Message/$photo").apply { parentFile?.mkdirs() }.writeBytes(byteArrayOf(-1, -40, -1, -39))

        val chat = File(appDir, ConnectManager.CHAT_STORAGE)
        chat.delete()
        SQLiteDatabase.openOrCreateDatabase(chat, null).use { db ->
            tables(db)
            val messages = listOf(
                Triple(TYPE_TEXT, 0, "Hi, are you moving to Android?"),
                Triple(TYPE_TEXT, 1, "Yes, today."),
                Triple(TYPE_IMAGE, 0, null),
                Triple(TYPE_LOCATION, 1, null),
                Triple(TYPE_TEXT, 0, "See you there!")
            )
            db.insert("ZWACHATSESSION", null, ContentValues().apply {
                put("Z_PK", 1); put("ZSESSIONTYPE", 0); put("ZMESSAGECOUNTER", messages.size)
                put("ZLASTMESSAGEDATE", (now - 60).toDouble()); put("ZCONTACTJID", jid); put("ZPARTNERNAME", "Alice")
            })
            messages.forEachIndexed { index, (type, fromMe, text) ->
                val pk = index + 1
                var media: Int? = null
                if (type == TYPE_IMAGE || type == TYPE_LOCATION) {
                    media = pk
                    db.insert("ZWAMEDIAITEM", null, ContentValues().apply {
                        put("Z_PK", pk); put("ZMESSAGE", pk)
                        if (type == TYPE_IMAGE) {
                            put("ZFILESIZE", 4); put("ZMEDIALOCALPATH", photo)
                        } else {
                            put("ZLATITUDE", 52.52); put("ZLONGITUDE", 13.405); put("ZTITLE", "Cafe")
                        }
                    })
                }
                db.insert("ZWAMESSAGE", null, ContentValues().apply {
                    put("Z_PK", pk); put("ZCHATSESSION", 1); put("ZISFROMME", fromMe); put("ZMESSAGETYPE", type)
                    if (media != null) put("ZMEDIAITEM", media)
                    put("ZMESSAGEDATE", (now - 600 + index * 60).toDouble())
                    put(if (fromMe == 1) "ZTOJID" else "ZFROMJID", jid)
                    put("ZSTANZAID", "3EB0%016X".format(pk.toLong()))
                    if (text != null) put("ZTEXT", text)
                })
            }
        }

        val calls = File(appDir, "CallHistory.sqlite")
        calls.delete()
        SQLiteDatabase.openOrCreateDatabase(calls, null).use { db ->
            db.execSQL("CREATE TABLE ZWAAGGREGATECALLEVENT (Z_PK INTEGER PRIMARY KEY, ZVIDEO INTEGER, ZFIRSTDATE REAL)")
            db.execSQL(
                "CREATE TABLE ZWACDCALLEVENT (Z_PK INTEGER PRIMARY KEY, Z1CALLEVENTS INTEGER, ZOUTCOME INTEGER," +
                        " ZDATE REAL, ZDURATION REAL, ZGROUPCALLCREATORUSERJIDSTRING TEXT, ZGROUPJIDSTRING TEXT)"
            )
            listOf(0 to 125.0, 2 to 0.0).forEachIndexed { index, (outcome, duration) ->
                val date = (now - 3600 * (index + 1)).toDouble()
                db.insert("ZWAAGGREGATECALLEVENT", null, ContentValues().apply {
                    put("Z_PK", index + 1); put("ZVIDEO", index); put("ZFIRSTDATE", date)
                })
                db.insert("ZWACDCALLEVENT", null, ContentValues().apply {
                    put("Z_PK", index + 1); put("Z1CALLEVENTS", index + 1); put("ZOUTCOME", outcome)
                    put("ZDATE", date); put("ZDURATION", duration); put("ZGROUPCALLCREATORUSERJIDSTRING", jid)
                })
            }
        }
    }

    /** The chat database's tables (ZWACHATSESSION, ZWAMESSAGE, ZWAMEDIAITEM), made in db. */
    fun tables(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZSESSIONTYPE INTEGER, ZMESSAGECOUNTER INTEGER," +
                    " ZLASTMESSAGEDATE REAL, ZCONTACTJID TEXT, ZPARTNERNAME TEXT)"
        )
        db.execSQL(
            "CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION INTEGER, ZISFROMME INTEGER," +
                    " ZMESSAGETYPE INTEGER, ZMEDIAITEM INTEGER, ZMESSAGEDATE REAL, ZFROMJID TEXT, ZTOJID TEXT," +
                    " ZSTANZAID TEXT, ZTEXT TEXT, ZMESSAGEERRORSTATUS INTEGER)"
        )
        db.execSQL(
            "CREATE TABLE ZWAMEDIAITEM (Z_PK INTEGER PRIMARY KEY, ZMESSAGE INTEGER, ZFILESIZE INTEGER," +
                    " ZLATITUDE REAL, ZLONGITUDE REAL, ZMEDIALOCALPATH TEXT, ZTITLE TEXT)"
        )
    }
}
