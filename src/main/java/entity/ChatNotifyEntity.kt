package entity

/**
 * The summary row of one chat as the notification cache writes it (table chat of
 * NotifyDatabase): its latest message and how many new messages came in.
 */
class ChatNotifyEntity {
    var id: Int = 0
    var chatName: String = ""
    var userName: String = ""
    var time: Long = 0L
    var content: String = ""
    var extraInfo: String = ""
    var isDeleted: Boolean = false
    var newMsgCount: Int = 0
    var isGroup: Boolean = false

    override fun toString(): String {
        return "ChatNotifyEntity(id=$id, chatName='$chatName', userName='$userName', time=$time, " +
            "content='$content', newMsgCount=$newMsgCount)"
    }
}
