package model

/**
 * The summary row of one chat as the chat screens show it (table chat of NotifyDatabase): its
 * latest message and the count of new messages.
 */
class ChatNotifyEntity {
    var id: Int = 0
    var chatName: String = ""
    var sender: String = ""
    var time: Long = 0L
    var content: String = ""
    var type: Int = 0
    var path: String = ""
    var count: Int = 0
    var extra: String = ""
}
