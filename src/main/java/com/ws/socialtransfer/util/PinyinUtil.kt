package com.ws.socialtransfer.util

import android.icu.text.Transliterator
import contact.ContactManager
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import java.util.Locale

/**
 * Helpers of the to-iPhone pages: the Latin spelling (pinyin for Chinese) of contact names and
 * their A-Z initial, the contacts file sent with the transfer, the estimated transfer time, and
 * the transfer's temporary folder.
 */
object PinyinUtil {

    /** Bytes per second assumed when estimating how long a transfer of a given size takes. */
    private const val TRANSFER_BYTES_PER_SECOND = 8L * 1024 * 1024

    private val toLatin: Transliterator? by lazy {
        try {
            Transliterator.getInstance("Any-Latin; Latin-ASCII")
        } catch (e: Exception) {
            KLog.e("PinyinUtil", "no transliterator: ${e.message}")
            null
        }
    }

    /** Whether files can be reached by path (all-files access) rather than only through SAF. */
    @Volatile
    var hasStoragePermission = true
        private set

    /** The temporary folder of the current transfer ("" when there is none). */
    @Volatile
    var tmpPath = ""
        private set

    /** The name spelled in Latin letters ("李娜" gives "li na"); "" for an empty name. */
    @JvmStatic
    fun toPinyin(name: String?): String {
        if (name.isNullOrBlank()) {
            return ""
        }
        return (toLatin?.transliterate(name) ?: name).trim()
    }

    /** The upper-case first letter of the name's Latin spelling, or its first character. */
    @JvmStatic
    fun firstLetter(name: String?): String {
        val latin = toPinyin(name)
        if (latin.isEmpty()) {
            return ""
        }
        return latin.substring(0, 1).uppercase(Locale.US)
    }

    /** True for a single letter A-Z (either case). */
    @JvmStatic
    fun isLetter(s: String?): Boolean {
        return s != null && s.length == 1 && s[0].uppercaseChar() in 'A'..'Z'
    }

    /** Writes the phone's contacts to the contacts file that the transfer sends. */
    @JvmStatic
    fun prepare() {
        ContactManager(UIUtils.getContext()).syncContacts(true)
    }

    /** Estimated seconds to move transferSize bytes to the iPhone (at least one second). */
    @JvmStatic
    fun getTransTimeByTransferSize(transferSize: Long): Long {
        if (transferSize <= 0) {
            return 0
        }
        return maxOf(1L, transferSize / TRANSFER_BYTES_PER_SECOND)
    }

    @JvmStatic
    fun setTmpPath(path: String) {
        tmpPath = path
    }

    @JvmStatic
    fun setStoragePermission(has: Boolean) {
        hasStoragePermission = has
    }

    /** Deletes a transfer's temporary folder with everything in it (the done page may delete it at the same time). */
    @JvmStatic
    fun deleteFolder(path: String?) {
        if (path.isNullOrEmpty()) {
            return
        }
        FileUtils.deleteFolderFile(path, true)
        if (path == tmpPath) {
            tmpPath = ""
        }
    }

    /** Copies one file, making the target's folder; false when the source is missing or the copy fails. */
    @JvmStatic
    fun copyFile(src: String, dst: String): Boolean {
        return FileUtils.copyFile(src, dst)
    }
}
