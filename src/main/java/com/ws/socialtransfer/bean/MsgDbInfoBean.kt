/*
 * Creation times, sizes and paths for two database files, plus a backup crypt time, all starting
 * at zero or empty.
 */
package com.ws.socialtransfer.bean

class MsgDbInfoBean {
    var msgCreateTime:Long = 0
    var wssCreateTime:Long = 0
    var backupCryptTime:Long = 0
    var msgDbSize:Long = 0
    var wssDbSize:Long = 0
    var msgPath:String = ""
    var wssPath:String = ""
}
