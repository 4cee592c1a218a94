package com.cydalin.whatsdeleted.ui

/**
 * Edit state of the chat list, shared by the list and its host: whether chats are being
 * selected, the position the edit started from and how many chats are listed.
 */
class ChatEditState private constructor() {
    var editMode = false
    var position = 0
    var count = 0

    companion object {
        private val instance = ChatEditState()

        fun getInstance(): ChatEditState = instance
    }
}
