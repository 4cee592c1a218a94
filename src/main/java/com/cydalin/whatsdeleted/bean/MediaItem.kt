package com.cydalin.whatsdeleted.bean

/**
 * A media file kept from a deleted message (table media_file of NotifyDatabase). [highlighted]
 * marks files of deleted messages.
 */
class MediaItem {
    var id: Int = 0
    var path: String = ""
    var time: Long = 0L
    var highlighted: Boolean = false
}
