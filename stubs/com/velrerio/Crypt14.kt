/*
 * Part of the stand-in for the native converter libwaIos2And (stubs/native/waIos2And.c), which
 * can't be had here: seals the Android message database it writes as a crypt14 backup, since
 * WhatsApp restores only a backup sealed with the account's key. The layout is the one the app's
 * own reader (com.cydalin.getkey.BackupCrypto) takes: a byte with the prefix's length, a feature
 * byte 0x01, a protobuf prefix holding the IV and the number's last two digits, the zlib-packed
 * database under AES-GCM with the key file's AES key, then an MD5 of all before it.
 */
package com.velrerio

import com.cydalin.getkey.BackupCrypto
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.zip.DeflaterOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypt14 {

    /**
     * The database [db] sealed into [out] with the AES key of [keyFile], the key the app fetched
     * for the number its name ends with (FileUtils.getPathKeyToAndroid).
     */
    fun seal(db: File, keyFile: File, out: File) {
        val key = BackupCrypto.aesKeyOf(keyFile.readBytes()) ?: throw IllegalArgumentException("no key in $keyFile")
        val packed = ByteArrayOutputStream().also { bytes -> DeflaterOutputStream(bytes).use { it.write(db.readBytes()) } }
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // Field 1: a message whose field 1 is the IV; field 2: the number's last two digits.
        val prefix = byteArrayOf(0x0a, 18, 0x0a, 16) + iv + byteArrayOf(0x12, 2) + keyFile.name.takeLast(2).toByteArray()
        val body = byteArrayOf(prefix.size.toByte(), 1) + prefix + cipher.doFinal(packed.toByteArray())
        out.writeBytes(body + MessageDigest.getInstance("MD5").digest(body))
    }
}
