package com.ws.socialtransfer.util

import android.os.StatFs
import mt.cydalin.baselibrary.utils.FileUtils

/**
 * Free bytes on the phone's shared storage, where the backup copies and the transfer's
 * temporary files are written.
 */
object AvailableSpace {

    @JvmStatic
    fun getSize(): Long {
        return try {
            StatFs(FileUtils.getSDCardDir().path).availableBytes
        } catch (e: IllegalArgumentException) {
            0L
        }
    }

    @JvmStatic
    fun getAvailableSpace(): Long = getSize()

    @JvmStatic
    fun getAvailableSize(): Long = getSize()
}
