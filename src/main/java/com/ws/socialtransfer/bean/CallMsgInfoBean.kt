/*
 * Mutable record of one call's fields, all starting at zero or an empty string.
 */
package com.ws.socialtransfer.bean

class CallMsgInfoBean {
    /**
     * 0：不是视频通话
     * 1：是视频通话
     */
    var video_call:Long = 0
    var timestamp:Long = 0
    var from_me:Long = 0
    var jid_row_id:Long = 0
    var user:String = ""
}
