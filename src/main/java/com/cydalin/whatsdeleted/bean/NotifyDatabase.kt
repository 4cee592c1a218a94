/*
 * Opens one shared SQLite database of three tables and hands out the data-access objects that read
 * and write it. Every DAO is built with this helper and reaches the tables through its
 * readableDatabase and writableDatabase. The tables are created together in onCreate the first
 * time the file is opened. The companion holds the single instance plus two helpers that build SQL
 * fragments: placeholders for IN lists and containsPattern for LIKE searches. NotifyDao and
 * FileDao both use these helpers.
 */
package com.cydalin.whatsdeleted.bean

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The database of the deleted-messages feature: the messages read from WhatsApp notifications
 * (notify_record), one summary row per chat (chat) and media files of deleted messages
 * (media_file). Every statement takes its values as parameters.
 */
class NotifyDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    /**
     * The DAOs are built while the helper is still being constructed and receive this. That works
     * because NotifyDao and FileDao only store the reference, and the helper opens the file lazily
     * on the first readableDatabase or writableDatabase call.
     */
    private val notifyDao = NotifyDao(this)
    private val chatDao = ChatDao(this)

    val fileDao = FileDao(this)

    fun getNotifyDao(): NotifyDao = notifyDao

    fun getChatDao(): ChatDao = chatDao

    override fun onCreate(db: SQLiteDatabase) {
        // onCreate runs only when the database file does not exist yet. Columns marked NOT NULL
        // DEFAULT take their default when an insert leaves them out. For example, NotifyDao.insert
        // never sets type or path, so those rows read back 0 and an empty string rather than null.
        db.execSQL(
            "CREATE TABLE $TABLE_RECORD (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "chat_name TEXT NOT NULL, " +
                "user_name TEXT NOT NULL DEFAULT '', " +
                "time INTEGER NOT NULL, " +
                "content TEXT NOT NULL DEFAULT '', " +
                "date TEXT NOT NULL DEFAULT '', " +
                "is_group INTEGER NOT NULL DEFAULT 0, " +
                "is_deleted INTEGER NOT NULL DEFAULT 0, " +
                "is_media INTEGER NOT NULL DEFAULT 0, " +
                "type INTEGER NOT NULL DEFAULT 0, " +
                "path TEXT NOT NULL DEFAULT '', " +
                "extra TEXT NOT NULL DEFAULT '')"
        )
        // This index serves the per-chat reads and updates, which filter on chat_name and order or
        // match on time.
        db.execSQL("CREATE INDEX idx_record_chat ON $TABLE_RECORD (chat_name, time)")
        db.execSQL(
            "CREATE TABLE $TABLE_CHAT (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "chat_name TEXT NOT NULL, " +
                "user_name TEXT NOT NULL DEFAULT '', " +
                "time INTEGER NOT NULL, " +
                "content TEXT NOT NULL DEFAULT '', " +
                "type INTEGER NOT NULL DEFAULT 0, " +
                "path TEXT NOT NULL DEFAULT '', " +
                "extra TEXT NOT NULL DEFAULT '', " +
                "is_deleted INTEGER NOT NULL DEFAULT 0, " +
                "is_group INTEGER NOT NULL DEFAULT 0, " +
                "new_msg_count INTEGER NOT NULL DEFAULT 0)"
        )
        // Rows are inserted with highlighted 0. FileDao.highlightMedia sets it to 1 once a deleted
        // message claims the file.
        db.execSQL(
            "CREATE TABLE $TABLE_MEDIA (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "path TEXT NOT NULL, " +
                "time INTEGER NOT NULL, " +
                "highlighted INTEGER NOT NULL DEFAULT 0)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        private const val DB_NAME = "whats_deleted.db"
        private const val DB_VERSION = 1

        const val TABLE_RECORD = "notify_record"
        const val TABLE_CHAT = "chat"
        const val TABLE_MEDIA = "media_file"

        /**
         * The field is volatile so that a thread passing the unlocked check in getInstance sees a
         * fully built helper.
         */
        @Volatile
        private var instance: NotifyDatabase? = null

        /**
         * Double-checked locking: the second null check inside the lock stops two threads from
         * each building a helper. The constructor passes the application context, so the singleton
         * never holds an Activity.
         */
        fun getInstance(context: Context): NotifyDatabase {
            return instance ?: synchronized(this) {
                instance ?: NotifyDatabase(context).also { instance = it }
            }
        }

        /** "?, ?, ?" for [count] values. */
        internal fun placeholders(count: Int): String = List(count) { "?" }.joinToString(", ")

        /** A LIKE pattern that matches [text] anywhere, with %, _ and \ taken literally. */
        internal fun containsPattern(text: String): String {
            // The backslash is escaped first, because escaping it afterwards would also double the
            // backslashes added before % and _. For example, 5%_a becomes %5\%\_a%, and the query
            // must declare ESCAPE '\'.
            val escaped = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
            return "%$escaped%"
        }
    }
}
