package com.ws.socialtransfer.util

import java.io.File

/**
 * Tells whether the parsed WhatsApp stickers database is there to be shown and sent.
 */
object StickerFileChecker {

    @JvmStatic
    fun exists(path: String?): Boolean {
        if (path.isNullOrEmpty()) {
            return false
        }
        val file = File(path)
        return file.isFile && file.length() > 0
    }
}
