package mt.cydalin.baselibrary.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import mt.cydalin.baselibrary.utils.klog.KLog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale

/**
 * Access to WhatsApp's folders through the Storage Access Framework, for when the app has no
 * storage permission. The user grants a folder tree once (OpenUriPermissionActivity): the new
 * WhatsApp folder (Android/media/<package>/<name>), the old one (<name> at the storage root) or
 * the whole Android/media folder. Those grants are kept as persisted uri permissions; the getters
 * below return a document uri (or DocumentFile) for a folder when some grant covers it, or null.
 * Document ids are the external storage provider's ("primary:Android/media/com.whatsapp/WhatsApp").
 */
object DocumentFileHelper {

    private const val TAG = "DocumentFileHelper"
    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
    private const val PRIMARY = "primary:"
    private const val ANDROID_MEDIA_ID = PRIMARY + "Android/media"

    /** Set while the screen that started a long search or copy is going away. */
    @Volatile
    private var needInterrupt = false

    /** A file found in a WhatsApp tree: its local path and its document uri. */
    class DocumentFileBean(val path: String, val fileUri: Uri)

    @JvmStatic
    fun setNeedInterrupt(interrupt: Boolean) {
        needInterrupt = interrupt
    }

    // ---- granted folders ----

    @JvmStatic
    fun getAndroidMediaUri(context: Context): Uri? = documentUriIn(context, ANDROID_MEDIA_ID)

    /** The messaging app's folder under Android/media for the current transfer type. */
    @JvmStatic
    fun getNewWhatsAppUri(context: Context): Uri? =
        documentUriIn(context, newAppId(FileUtils.getTransAppPackageName(), FileUtils.getTransAppName()))

    /** The messaging app's folder at the storage root (older app versions). */
    @JvmStatic
    fun getOldWhatsAppUri(context: Context): Uri? = documentUriIn(context, PRIMARY + FileUtils.getTransAppName())

    /** The status-watching app's folder under Android/media, as a DocumentFile. */
    @JvmStatic
    fun getNewWhatsAppStatusesUri(context: Context, type: Int): DocumentFile? =
        documentUriIn(context, newStatusesId(type))?.let { DocumentFile.fromTreeUri(context, it) }

    /** The status-watching app's folder at the storage root, as a DocumentFile. */
    @JvmStatic
    fun getOldWhatsAppStatusesUri(context: Context, type: Int): DocumentFile? =
        documentUriIn(context, oldStatusesId(type))?.let { DocumentFile.fromTreeUri(context, it) }

    /**
     * Takes every kept grant again. A grant the system no longer honours throws
     * SecurityException; callers then call releaseUriPermission.
     */
    @JvmStatic
    fun refreshUriPermission(context: Context) {
        val resolver = context.contentResolver
        for (permission in resolver.persistedUriPermissions) {
            var flags = 0
            if (permission.isReadPermission) flags = flags or Intent.FLAG_GRANT_READ_URI_PERMISSION
            if (permission.isWritePermission) flags = flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            resolver.takePersistableUriPermission(permission.uri, flags)
        }
    }

    /** Gives back every kept grant. */
    @JvmStatic
    fun releaseUriPermission(context: Context) {
        val resolver = context.contentResolver
        for (permission in resolver.persistedUriPermissions) {
            try {
                var flags = 0
                if (permission.isReadPermission) flags = flags or Intent.FLAG_GRANT_READ_URI_PERMISSION
                if (permission.isWritePermission) flags = flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                resolver.releasePersistableUriPermission(permission.uri, flags)
            } catch (e: SecurityException) {
                KLog.e(TAG, "releaseUriPermission ${permission.uri}: ${e.message}")
            }
        }
    }

    // ---- backups ----

    /**
     * The message store backups (msgstore*.crypt*) in the Databases folder of the messaging app,
     * through the granted new and old folders; when no grant gives any, the folders are read
     * directly (storage permission).
     */
    @JvmStatic
    fun findBackupCryptFile(context: Context): ArrayList<DocumentFile> {
        val result = ArrayList<DocumentFile>()
        for (root in listOf(getNewWhatsAppUri(context), getOldWhatsAppUri(context))) {
            if (root == null) continue
            try {
                val databases = DocumentFile.fromTreeUri(context, root)?.findFile("Databases") ?: continue
                databases.listFiles().filterTo(result) { it.isFile && isBackupName(it.name) }
            } catch (e: Exception) {
                KLog.e("findBackupCryptFile", "search crypt file error:" + e.message)
            }
        }
        if (result.isEmpty()) {
            for (dir in listOf(FileUtils.getWutsNewDir(), FileUtils.getWutsOldDir())) {
                File(dir, "Databases").listFiles()
                    ?.filter { it.isFile && isBackupName(it.name) }
                    ?.mapTo(result) { DocumentFile.fromFile(it) }
            }
        }
        KLog.d("findBackupCryptFile", "found ${result.size}")
        return result
    }

    /** The newest backup: a file path for a plain file, else its document uri; null when none. */
    @JvmStatic
    fun getLatestBackupCryptFilePath(context: Context): String? {
        val newest = findBackupCryptFile(context).maxByOrNull { it.lastModified() } ?: return null
        val uri = newest.uri
        return if (uri.scheme == "file") uri.path else uri.toString()
    }

    private fun isBackupName(name: String?): Boolean =
        name != null && name.startsWith("msgstore") && name.contains(".crypt")

    // ---- uris and paths ----

    /** Size in bytes of a document (or file uri); 0 when it cannot be read. */
    @JvmStatic
    fun getDocumentFileSize(uri: Uri): Long {
        return try {
            if (uri.scheme == "file") {
                File(uri.path ?: return 0L).length()
            } else {
                DocumentFile.fromSingleUri(UIUtils.getContext(), uri)?.length() ?: 0L
            }
        } catch (e: Exception) {
            KLog.e(TAG, "getDocumentFileSize: ${e.message}")
            0L
        }
    }

    /**
     * The local path of an external storage document uri, e.g. ".../document/primary%3AAndroid%2Fmedia
     * %2Fcom.whatsapp%2FWhatsApp%2FMedia%2Fa.jpg" gives "/storage/emulated/0/Android/media/
     * com.whatsapp/WhatsApp/Media/a.jpg"; null for any other uri.
     */
    @JvmStatic
    fun covertWAUriToPath(uriText: String?): String? {
        if (uriText.isNullOrEmpty()) return null
        val uri = Uri.parse(uriText)
        if (uri.scheme == "file") return uri.path
        if (uri.authority != EXTERNAL_STORAGE_AUTHORITY) return null
        // ".../tree/<tree id>/document/<id>", ".../document/<id>" or ".../tree/<id>"
        val segments = uri.pathSegments
        val documentId = when {
            segments.size >= 4 && segments[0] == "tree" && segments[2] == "document" -> segments[3]
            segments.size >= 2 && (segments[0] == "document" || segments[0] == "tree") -> segments[1]
            else -> return null
        }
        val parts = documentId.split(":", limit = 2)
        if (parts.size != 2) return null
        val root = if (parts[0].equals("primary", ignoreCase = true)) {
            Environment.getExternalStorageDirectory().path
        } else {
            "/storage/" + parts[0]
        }
        return if (parts[1].isEmpty()) root else root + "/" + parts[1]
    }

    /**
     * The document uri of a status file given by path (in the status-watching app's new or old
     * folder), through a grant that covers it; null otherwise.
     */
    @JvmStatic
    fun covertStatusesFilePathToUri(filePath: String, fileName: String, type: Int): Uri? {
        val sdcard = FileUtils.getSDCardDir().path
        var fullPath = filePath.trimEnd('/')
        if (!fullPath.endsWith("/$fileName")) fullPath = "$fullPath/$fileName"
        if (!fullPath.startsWith("$sdcard/")) return null
        val documentId = PRIMARY + fullPath.substring(sdcard.length + 1)
        if (!isInside(documentId, newStatusesId(type)) && !isInside(documentId, oldStatusesId(type))) return null
        return documentUriIn(UIUtils.getContext(), documentId)
    }

    // ---- copying ----

    /**
     * Copies a document into a local file, making its folders. With cover false an existing
     * target is kept and counts as copied.
     */
    @JvmStatic
    @JvmOverloads
    fun copyFileFromWA(context: Context, uri: Uri, targetPath: String, cover: Boolean = true): Boolean {
        val target = File(targetPath)
        if (target.exists() && !cover) return true
        return try {
            target.parentFile?.mkdirs()
            val input = context.contentResolver.openInputStream(uri) ?: return false
            input.use { source -> FileOutputStream(target).use { source.copyTo(it) } }
            true
        } catch (e: Exception) {
            KLog.e(TAG, "copyFileFromWA $uri: ${e.message}")
            target.delete()
            false
        }
    }

    /**
     * Copies the local file at srcPath into the messaging app's granted folder (the old one when
     * toOldDir, else the new one), below the sub folders in dirs (made when missing), as fileName.
     * A file of that name there is replaced.
     */
    @JvmStatic
    fun copyFileToWAByPath(
        context: Context,
        dirs: ArrayList<String>,
        fileName: String,
        mimeType: String,
        srcPath: String,
        toOldDir: Boolean
    ): Boolean {
        val rootUri = (if (toOldDir) getOldWhatsAppUri(context) else getNewWhatsAppUri(context)) ?: return false
        return try {
            var dir: DocumentFile = DocumentFile.fromTreeUri(context, rootUri) ?: return false
            for (name in dirs) {
                if (needInterrupt) return false
                val child = dir.findFile(name)
                dir = if (child != null && child.isDirectory) child else dir.createDirectory(name) ?: return false
            }
            dir.findFile(fileName)?.delete()
            val target = dir.createFile(mimeType, fileName) ?: return false
            FileInputStream(srcPath).use { input ->
                val output = context.contentResolver.openOutputStream(target.uri) ?: return false
                output.use { input.copyTo(it) }
            }
            true
        } catch (e: Exception) {
            KLog.e(TAG, "copyFileToWAByPath $fileName: ${e.message}")
            false
        }
    }

    /**
     * Copies srcFile into the folder dstDirPath, a local path inside the messaging app's new or
     * old folder, through the granted folder.
     */
    @JvmStatic
    fun copyFileToWaDir(context: Context, srcFile: File, dstDirPath: String): Boolean {
        val dst = File(dstDirPath).path
        val newRoot = File(FileUtils.getWutsNewDir()).path
        val oldRoot = File(FileUtils.getWutsOldDir()).path
        val toOldDir: Boolean
        val relative: String
        when {
            dst == newRoot || dst.startsWith("$newRoot/") -> {
                toOldDir = false
                relative = dst.substring(newRoot.length)
            }
            dst == oldRoot || dst.startsWith("$oldRoot/") -> {
                toOldDir = true
                relative = dst.substring(oldRoot.length)
            }
            else -> {
                KLog.e(TAG, "copyFileToWaDir: $dst is not in the app folder")
                return false
            }
        }
        // With all-files access (the storage grant the callers also accept) and no granted folder,
        // the file is written to its place directly.
        if ((if (toOldDir) getOldWhatsAppUri(context) else getNewWhatsAppUri(context)) == null
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager())) {
            return runCatching { srcFile.copyTo(File(dst, srcFile.name), true) }.isSuccess
        }
        val dirs = ArrayList(relative.split('/').filter { it.isNotEmpty() })
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(srcFile.extension.lowercase(Locale.US)) ?: "application/octet-stream"
        return copyFileToWAByPath(context, dirs, srcFile.name, mimeType, srcFile.path, toOldDir)
    }

    // ---- grants ----

    private fun newAppId(packageName: String, appName: String) = "$ANDROID_MEDIA_ID/$packageName/$appName"

    private fun newStatusesId(type: Int) =
        newAppId(FileUtils.getStatusesAppPackageName(type), FileUtils.getStatusesAppName(type))

    private fun oldStatusesId(type: Int) = PRIMARY + FileUtils.getStatusesAppName(type)

    private fun isInside(documentId: String, folderId: String) =
        documentId == folderId || documentId.startsWith("$folderId/")

    /**
     * The document uri of documentId under a kept grant whose tree is that folder or one of its
     * parents; null when no grant covers it.
     */
    private fun documentUriIn(context: Context, documentId: String): Uri? {
        val permissions = try {
            context.contentResolver.persistedUriPermissions
        } catch (e: Exception) {
            return null
        }
        for (permission in permissions) {
            val tree = permission.uri
            if (!permission.isReadPermission || tree.authority != EXTERNAL_STORAGE_AUTHORITY) continue
            val treeId = try {
                DocumentsContract.getTreeDocumentId(tree)
            } catch (e: Exception) {
                continue
            }
            if (isInside(documentId, treeId) || treeId == PRIMARY) {
                return DocumentsContract.buildDocumentUriUsingTree(tree, documentId)
            }
        }
        return null
    }
}
