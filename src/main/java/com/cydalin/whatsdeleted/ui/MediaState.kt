package com.cydalin.whatsdeleted.ui

/**
 * State of the deleted-media list, shared by the list and its host.
 */
class MediaState private constructor() {
    var refreshing = false
    var selectedCount = 0
    var totalCount = 0

    companion object {
        private val instance = MediaState()

        fun get(): MediaState = instance
    }
}
