package com.ws.socialtransfer.util

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.cydalin.getkey.MainWhatsapp
import docfile.CryptDocFile
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SPUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.TransAppUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import java.io.File

/**
 * Works on the WhatsApp backup (msgstore.db.crypt12/14/15): makes a local copy of a backup that
 * is only reachable through a document uri, and tries to decrypt it with the key this app kept
 * from an earlier login (the 64-digit key file "decoder_success" for crypt15, the key of the
 * logged-in phone number for crypt12/14). A backup that decrypts needs no new login: the callers
 * then go straight to the data page ("hadParseDb").
 */
object CryptDocChecker {

    private const val TAG = "CryptDocChecker"

    /** Where a backup from a document uri is copied: the app's crypt file path for <name> (wb_ for WhatsApp Business, cloud_ for Drive). */
    private fun backupCopyPath(name: String): String = TransAppUtil.getCryptFilePath(name)

    /**
     * Makes the saved backup path a local file: a content:// backup is copied to
     * <storage>/backup/ and that copy's path is saved. Returns the local path (null when there is
     * no backup or the copy fails).
     */
    @JvmStatic
    fun check(context: Context, path: String?): String? {
        if (TextUtils.isEmpty(path)) {
            return null
        }
        if (!path!!.startsWith("content://")) {
            return path
        }
        val doc = CryptDocFile.fromUri(context, Uri.parse(path)) ?: return null
        val copy = copyToLocal(context, doc) ?: return null
        SaveUtils.saveWutsFilePath(copy)
        return copy
    }

    /** Copies the backup document to <storage>/backup/ and tries to decrypt the copy. */
    @JvmStatic
    fun parseBackupFile(file: CryptDocFile): Boolean {
        val copy = copyToLocal(UIUtils.getContext(), file) ?: return false
        return decrypt(copy)
    }

    /** Tries to decrypt the backup at the saved backup path. */
    @JvmStatic
    fun parseLocalBackup(): Boolean {
        val path = SaveUtils.getWutsFilePath()
        if (TextUtils.isEmpty(path) || path!!.startsWith("content://")) {
            return false
        }
        return decrypt(path)
    }

    private fun copyToLocal(context: Context, file: CryptDocFile): String? {
        val name = file.getName() ?: return null
        val target = backupCopyPath(name)
        File(target).parentFile?.mkdirs()
        val uri = file.getUri()
        val copied = if (uri.scheme == "file") {
            FileUtils.copyFile(uri.path, target)
        } else {
            DocumentFileHelper.copyFileFromWA(context, uri, target)
        }
        return if (copied && File(target).length() > 0) target else null
    }

    /** The key file kept for this backup's kind, or null when there is none. */
    private fun keyFor(backupPath: String): File? {
        val key = if (backupPath.endsWith("crypt15")) {
            File(FileUtils.getPath64ByteKeyToIos("decoder_success"))
        } else {
            val phone = SPUtils(UIUtils.getContext()).getPhoneNumberOnType()
            if (TextUtils.isEmpty(phone)) return null
            File(FileUtils.getPathKeyToIos(phone))
        }
        return if (key.isFile && key.length() > 0) key else null
    }

    /** Decrypts the backup into the message database and saves its path; true on success. */
    private fun decrypt(backupPath: String): Boolean {
        if (!File(backupPath).isFile) {
            return false
        }
        val key = keyFor(backupPath) ?: return false
        val dbPath = FileUtils.getMsgStoreDbPath()
        return try {
            val result = MainWhatsapp.getMainWhatsapp().decrypt145(backupPath, key.path, dbPath)
            val ok = result == "0" && FileUtils.getFileSize(dbPath) > 0
            if (ok) {
                SaveUtils.saveMsgStoreDbPath(dbPath)
            }
            KLog.d(TAG, "decrypt $backupPath result=$result")
            ok
        } catch (e: Exception) {
            KLog.e(TAG, "decrypt $backupPath: ${e.message}")
            false
        }
    }
}
