/*
 * Creation times and sizes of two database files and one data file, with the databases' paths and
 * an isFree flag starting true.
 */
package com.ws.socialtransfer.bean

class Step7cFileCheckBean {
    var msgCreateTime:Long = 0L
    var wssCreateTime:Long = 0L
    var dataFileCreateTime:Long = 0L
    var msgDbSize:Long = 0L
    var wssDbSize:Long = 0L
    var dataFileSize:Long = 0L
    var msgPath:String = ""
    var wssPath:String = ""
    var isFree:Boolean = true
}
