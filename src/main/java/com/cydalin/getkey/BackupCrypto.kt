package com.cydalin.getkey

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.InflaterOutputStream
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The file formats of WhatsApp's encrypted chat backups (msgstore.db.crypt12/14/15) and of their
 * keys, as used by MainWhatsapp and Decrypt14.
 *
 * - crypt12: a 67-byte header whose last 16 bytes are the AES-GCM IV, then the ciphertext with its
 *   16-byte GCM tag, then a short footer (its last two bytes are the last two digits of the
 *   account's phone number).
 * - crypt14/15: one byte with the length of a protobuf prefix (optionally followed by a 0x01
 *   feature byte), the prefix itself (it holds the IV and, as a two-digit string, the last two
 *   digits of the account's phone number), then the ciphertext with its GCM tag, then a 16-byte
 *   MD5 checksum.
 * - The plain text is a zlib stream of the SQLite database.
 * - Keys: the 158-byte "key" file of crypt12/14 holds the AES key in its last 32 bytes; for
 *   crypt15 the 64-digit (32-byte) root key gives the AES key through HKDF-SHA256 (zero salt,
 *   info "backup encryption").
 */
internal object BackupCrypto {

    private const val CRYPT12_HEADER = 67
    private const val KEY_FILE_SIZE = 158

    /** A parsed crypt14/15 prefix: where the encrypted data starts and the fields it holds. */
    class Prefix(val dataStart: Int, val fields: List<ByteArray>)

    /** HKDF-SHA256 with a zero salt: the crypt15 AES key of a 32-byte root key. */
    fun deriveCrypt15Key(rootKey: ByteArray): ByteArray {
        val extract = Mac.getInstance("HmacSHA256")
        extract.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        val prk = extract.doFinal(rootKey)
        val expand = Mac.getInstance("HmacSHA256")
        expand.init(SecretKeySpec(prk, "HmacSHA256"))
        expand.update("backup encryption".toByteArray(Charsets.US_ASCII))
        expand.update(1.toByte())
        return expand.doFinal().copyOf(32)
    }

    /** The AES key held by a key file: a 32-byte crypt15 key as is, the tail of a 158-byte key file. */
    fun aesKeyOf(keyFile: ByteArray): ByteArray? = when {
        keyFile.size == 32 -> keyFile
        keyFile.size >= KEY_FILE_SIZE -> keyFile.copyOfRange(KEY_FILE_SIZE - 32, KEY_FILE_SIZE)
        else -> null
    }

    /** Reads the protobuf prefix of a crypt14/15 file; null when the bytes are not one. */
    fun readPrefix(file: ByteArray): Prefix? {
        if (file.size < 2) return null
        val size = file[0].toInt() and 0xff
        // The prefix follows the length byte, or a feature byte 0x01 after it.
        for (start in intArrayOf(1, 2)) {
            if (start == 2 && file[1].toInt() != 1) continue
            if (start + size > file.size) continue
            val fields = ArrayList<ByteArray>()
            if (parseMessage(file, start, start + size, fields, 0)) {
                return Prefix(start + size, fields)
            }
        }
        return null
    }

    /** Collects every length-delimited field of a protobuf message and of the messages in it. */
    private fun parseMessage(b: ByteArray, from: Int, to: Int, out: MutableList<ByteArray>, depth: Int): Boolean {
        var p = from
        while (p < to) {
            val tag = readVarint(b, p, to) ?: return false
            p = tag.second
            if (tag.first ushr 3 == 0L) return false
            when ((tag.first and 7).toInt()) {
                0 -> p = (readVarint(b, p, to) ?: return false).second
                1 -> p += 8
                5 -> p += 4
                2 -> {
                    val len = readVarint(b, p, to) ?: return false
                    val end = len.second + len.first.toInt()
                    if (len.first < 0 || end > to) return false
                    val value = b.copyOfRange(len.second, end)
                    out.add(value)
                    if (depth < 4 && value.isNotEmpty()) {
                        // Nested messages are read too; a value that is not one is just bytes.
                        val nested = ArrayList<ByteArray>()
                        if (parseMessage(b, len.second, end, nested, depth + 1)) out.addAll(nested)
                    }
                    p = end
                }
                else -> return false
            }
        }
        return p == to
    }

    private fun readVarint(b: ByteArray, from: Int, to: Int): Pair<Long, Int>? {
        var result = 0L
        var shift = 0
        var p = from
        while (p < to && shift < 64) {
            val v = b[p].toInt() and 0xff
            result = result or ((v and 0x7f).toLong() shl shift)
            p++
            if (v and 0x80 == 0) return Pair(result, p)
            shift += 7
        }
        return null
    }

    /** The two-digit phone-number suffix stored in a crypt14/15 prefix, or null. */
    fun phoneSuffixOf(prefix: Prefix): String? =
        prefix.fields.firstOrNull { f -> f.size == 2 && f.all { it in '0'.code.toByte()..'9'.code.toByte() } }
            ?.toString(Charsets.US_ASCII)

    /**
     * Decrypts a backup with the AES key and returns the zlib-packed plain text, or null when no
     * layout of the file authenticates with this key. The GCM tag decides which IV and which footer
     * length are right.
     */
    fun decrypt(file: ByteArray, key: ByteArray, crypt12: Boolean): ByteArray? {
        val layouts = ArrayList<Triple<ByteArray, Int, Int>>() // iv, data start, footer length
        if (crypt12) {
            if (file.size > CRYPT12_HEADER + 16) {
                val iv = file.copyOfRange(CRYPT12_HEADER - 16, CRYPT12_HEADER)
                for (footer in intArrayOf(4, 20, 0)) layouts.add(Triple(iv, CRYPT12_HEADER, footer))
            }
        } else {
            val prefix = readPrefix(file) ?: return null
            for (iv in prefix.fields.filter { it.size == 16 }.asReversed()) {
                for (footer in intArrayOf(16, 0, 32)) layouts.add(Triple(iv, prefix.dataStart, footer))
            }
        }
        for ((iv, start, footer) in layouts) {
            val end = file.size - footer
            if (end - start < 16) continue
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
                return cipher.doFinal(file, start, end - start)
            } catch (e: AEADBadTagException) {
                // another layout, or the wrong key
            }
        }
        return null
    }

    /** Unpacks the zlib stream into the database file; false when it is no zlib stream. */
    fun inflateTo(packed: ByteArray, out: File): Boolean {
        val buffer = ByteArrayOutputStream(packed.size * 3)
        try {
            InflaterOutputStream(buffer).use { it.write(packed) }
        } catch (e: java.io.IOException) {
            return false
        }
        out.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(out).use { it.write(buffer.toByteArray()) }
        return true
    }
}
