package entity

/**
 * One message read from a WhatsApp notification, as the notification cache stores it (table
 * notify_record of NotifyDatabase).
 */
class ChatRecord {
    var id: Int = 0
    var chatName: String = ""
    var userName: String = ""
    var time: Long = 0L
    var content: String = ""
    /** Day of the message, "yyyy/MM/dd". */
    var date: String = ""
    var isGroup: Boolean = false
    var isDeleted: Boolean = false
    var isMedia: Boolean = false
    var extraInfo: String = ""
    /** The kept copy of a deleted media message's file (FileDao), once found. */
    var path: String = ""

    override fun toString(): String {
        return "ChatRecord(id=$id, chatName='$chatName', userName='$userName', time=$time, " +
            "content='$content', isDeleted=$isDeleted, isMedia=$isMedia)"
    }
}
