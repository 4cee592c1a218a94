package com.cydalin.whatsdeleted.bean

/**
 * An edit action on the deleted-media list, posted on RxBus.
 */
class EditMediaBean {

    enum class ActionType {
        SECELCT_ALL,
        SECELCT_NONE,
        QUIT_EDIT_STATUS,
        DELETE_SECELCT,
        DELETE_DONE,
        SHARE_MEDIA
    }

    var actionType: ActionType? = null
}
