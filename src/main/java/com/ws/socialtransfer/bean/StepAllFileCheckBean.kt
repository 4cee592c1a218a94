/*
 * Creation times and sizes of two database files and six data files, with paths for the two
 * databases only and an isFree flag that starts true.
 */
package com.ws.socialtransfer.bean

class StepAllFileCheckBean {
    var msgCreateTime:Long = 0L
    var wssCreateTime:Long = 0L
    var dataInfoPlistFileCreateTime:Long = 0L
    var data80FileCreateTime:Long = 0L
    var data7cFileCreateTime:Long = 0L
    var dataManifestPlistFileCreateTime:Long = 0L
    var dataStatusPlistFileCreateTime:Long = 0L
    var dataManifestDbFileCreateTime:Long = 0L


    /**
     * Each size matches the creation time of the same name above, in the same order.
     */
    var msgDbSize:Long = 0L
    var wssDbSize:Long = 0L
    var dataInfoPlistFileSize:Long = 0L
    var data80FileSize:Long = 0L
    var data7cFileSize:Long = 0L
    var dataManifestPlistFileSize:Long = 0L
    var dataStatusPlistFileSize:Long = 0L
    var dataManifestDbFileSize:Long = 0L

    var msgPath:String = ""
    var wssPath:String = ""

    var isFree:Boolean = true
}
