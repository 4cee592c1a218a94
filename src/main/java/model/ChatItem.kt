package model

/**
 * A row of the chat detail list: a message, or a status row (the day the following messages
 * were sent) when [isStatus] is true.
 */
class ChatItem {
    var id: Int = 0
    var time: Long = 0L
    var sender: String = ""
    var content: String = ""
    var path: String = ""
    var isDeleted: Boolean = false
    var isMedia: Boolean = false
    var isStatus: Boolean = false
    var statusText: String = ""
}
