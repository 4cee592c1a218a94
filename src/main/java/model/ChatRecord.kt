package model

/**
 * One stored message of a chat as the chat screens show it (table notify_record of
 * NotifyDatabase). [type] and [path] describe an attached media file, when there is one.
 */
class ChatRecord {
    var id: Int = 0
    var chatName: String = ""
    var sender: String = ""
    var time: Long = 0L
    var content: String = ""
    var type: Int = 0
    var path: String = ""
    var extra: String = ""
    var isDeleted: Boolean = false
    var isMedia: Boolean = false
}
