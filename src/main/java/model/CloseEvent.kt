package model

/**
 * Posted on RxBus when the chat detail screen closes to show a media item: [dateTime] names the
 * item to scroll to. [type] 1 is a close from the chat detail.
 */
class CloseEvent(val type: Int, val dateTime: String)
