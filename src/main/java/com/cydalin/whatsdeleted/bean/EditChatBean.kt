package com.cydalin.whatsdeleted.bean

/**
 * An edit action on the chat list, posted on RxBus.
 */
class EditChatBean {

    enum class ActionType {
        SECELCT_ALL,
        SECELCT_NONE,
        QUIT_EDIT_STATUS,
        DELETE_SECELCT,
        DELETE_DONE
    }

    var actionType: ActionType? = null
}
