package com.ws.wutsandroid.util

import android.os.Environment
import android.os.StatFs
import java.io.File

/**
 * Sizes of the storage the iPhone backup is copied to: shared storage when it is mounted,
 * otherwise the data partition.
 */
object SDCardUtil {

    /** Free bytes the app can use. */
    @JvmStatic
    fun getAvailableStore(): Long = try {
        StatFs(storageDir().path).availableBytes
    } catch (e: Exception) {
        0L
    }

    /** Total bytes of that storage. */
    @JvmStatic
    fun getTotalMemory(): Long = try {
        StatFs(storageDir().path).totalBytes
    } catch (e: Exception) {
        0L
    }

    private fun storageDir(): File =
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            Environment.getExternalStorageDirectory()
        } else {
            Environment.getDataDirectory()
        }
}
