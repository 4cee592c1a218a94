/*
 * Stores one UTF-8 string in an AndroidX EncryptedFile in the app's files directory, using
 * AES256-GCM streaming under a master key that MasterKeys.getOrCreate creates on first use and
 * reuses afterwards. Writes replace the whole file, and reads return the whole decrypted text.
 */
package mt.cydalin.baselibrary.utils

import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKeys
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.charset.StandardCharsets
import mt.cydalin.baselibrary.utils.klog.KLog

object EncryptedFileUtil {
    /**
     * Only the file name; both functions shadow it with a local EncryptedFile of the same name.
     */
    private val encryptedFile = "my_config_data.txt"

    fun readEncryptedFile(): String {
        try {
            val mainKeySpec = MasterKeys.AES256_GCM_SPEC
            val mainKey = MasterKeys.getOrCreate(mainKeySpec)
            val filePath = File(UIUtils.getContext().filesDir, encryptedFile)
            // "-1" marks a missing file, distinct from the "" returned when reading or decrypting
            // fails.
            if (!filePath.exists()) return "-1"
            val encryptedFile = EncryptedFile.Builder(
                filePath,
                UIUtils.getContext(),
                mainKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()
            val inputStream: InputStream = encryptedFile.openFileInput()
            val outputStream = ByteArrayOutputStream()
            // Copies one byte at a time until read() returns -1 at end of stream.
            var nextByte: Int = inputStream.read()
            while (nextByte != -1) {
                outputStream.write(nextByte)
                nextByte = inputStream.read()
            }

            val plaintext: ByteArray = outputStream.toByteArray()
            val result = String(plaintext, StandardCharsets.UTF_8)
            KLog.d("readEncrypted result length:${result.length}")
            return result
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    fun writeToEncryptedFile(txt: String) {
        try {
            val mainKeySpec = MasterKeys.AES256_GCM_SPEC
            val mainKey = MasterKeys.getOrCreate(mainKeySpec)
            val filePath = File(UIUtils.getContext().filesDir, encryptedFile)
            // EncryptedFile.openFileOutput refuses a file that already exists, so the old file is
            // deleted first; a write therefore replaces the content, never appends to it.
            if (filePath.exists()) filePath.delete()
            val encryptedFile = EncryptedFile.Builder(
                filePath,
                UIUtils.getContext(),
                mainKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()
            KLog.d("writeToEncrypted result length:${txt.length}")
            val fileContent = txt.toByteArray(StandardCharsets.UTF_8)
            val encryptedOutputStream = encryptedFile.openFileOutput()
            encryptedOutputStream.write(fileContent)
            encryptedOutputStream.flush()
            encryptedOutputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
