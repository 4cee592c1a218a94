/*
 * Finds status media files for the currently listened status app type and sorts them by extension.
 * Below Android 11 it lists two sdcard directories: the old top-level one and the newer one under
 * Android/media. On Android 11 and above it reads the same old and new folders through stored
 * document-tree roots and a ContentResolver query, and returns URI-based beans. Copies made by
 * CopyStatusFileRunnable land in whatsStatusPath inside the app's files directory, which
 * pathAllFilePath lists. Every path getter re-reads SaveUtils on each access, so changing the
 * listened type changes the next result.
 */
package cn.cydalin.whatsstatus.utils

import android.content.Context
import android.database.Cursor
import android.provider.DocumentsContract

import androidx.documentfile.provider.DocumentFile

import cn.cydalin.whatsstatus.beans.WhatsStatusFileAboveAndroid11Bean

import java.io.File
import java.util.Locale

import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics

/**
 * 名称：WhatsStatusesUtil
 * 简述：查询本地的status文件、以及whatsapp的sdcard路径
 */
object WhatsStatusesUtil {

    /**
     * Resolves to <sdcard>/Android/media/<package>/<app name>/Media/.Statuses/, with a trailing
     * slash.
     */
    val android11BelowNewDirPath: String
        get() = "${FileUtils.getSDCardDir().path}/Android/media/${FileUtils.getStatusesAppPackageName(SaveUtils.getListenerWhatsStatusType())}/${FileUtils.getStatusesAppName(SaveUtils.getListenerWhatsStatusType())}/Media/.Statuses/"

    /**
     * Resolves to <sdcard>/<app name>/Media/.Statuses/.
     */
    val android11BelowOldDirPath: String
        get() = "${FileUtils.getSDCardDir().path}/${FileUtils.getStatusesAppName(SaveUtils.getListenerWhatsStatusType())}/Media/.Statuses/"

    /**
     * sdcard旧路径和新路径下的状态文件路径列表
     */
    val android11BelowPathAllFilePath: List<String>
        get() {
            // Old-directory entries come first, then the new ones; the two counts are used only
            // for the log line.
            val filePathList = ArrayList<String>()
            val oldDirPathList = FileUtils.listFiles(File(android11BelowOldDirPath))
            filePathList.addAll(oldDirPathList)
            val oldCount = filePathList.size
            val newDirPathList = FileUtils.listFiles(File(android11BelowNewDirPath))
            filePathList.addAll(newDirPathList)
            val newCount = filePathList.size - oldCount
            val logContent = "above android11,oldListSize=${oldCount} newListSize=${newCount} "
            KLog.d("WhatsStatusesUtil", logContent)
            return filePathList
        }

    /**
     * 通过文档树uri获取旧目录和新目录下的状态文件列表
     */
    val pathAllFileAndroid11Above: List<WhatsStatusFileAboveAndroid11Bean>
        get() {
            // Either root may be null, in which case findAllFile contributes nothing for that
            // side.
            val newWhatsAppStatusesUri = DocumentFileHelper.getNewWhatsAppStatusesUri(UIUtils.getContext(), SaveUtils.getListenerWhatsStatusType())
            val oldWhatsAppStatusesUri = DocumentFileHelper.getOldWhatsAppStatusesUri(UIUtils.getContext(), SaveUtils.getListenerWhatsStatusType())
            val filePathList = ArrayList<WhatsStatusFileAboveAndroid11Bean>()
            // Old-root results come first, then new-root results, the same order as the sdcard
            // listing.
            val oldDirPathList = findAllFile(UIUtils.getContext(), oldWhatsAppStatusesUri)
            filePathList.addAll(oldDirPathList)
            val oldCount = filePathList.size
            val newDirPathList = findAllFile(UIUtils.getContext(), newWhatsAppStatusesUri)
            filePathList.addAll(newDirPathList)
            val newCount = filePathList.size - oldCount
            val logContent = "above android11,oldListSize=${oldCount} newListSize=${newCount} "
            KLog.d("WhatsStatusesUtil", logContent)
            return filePathList
        }

    /**
     * Walks from the given tree root into Media/.Statuses, then lists that folder's children in
     * one query, building one bean per row from the document URI, display name and last-modified
     * time. A null root returns an empty list and sends no event.
     */
    private fun findAllFile(ctx: Context, mStatusesUri: DocumentFile?): List<WhatsStatusFileAboveAndroid11Bean> {
        val filePathList = ArrayList<WhatsStatusFileAboveAndroid11Bean>()
        if (mStatusesUri != null) {
            val mStatusesFindFile = mStatusesUri.findFile("Media")
            val mediaFindFile = mStatusesFindFile?.findFile(".Statuses")
            val uri = mediaFindFile?.uri

            if (uri != null) {
                val mProjection: Array<String> = arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED
                )
                // Child-documents URI for the .Statuses document inside the granted tree; each
                // row's document ID is resolved against it below.
                val childDocumentsUriUsingTree = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri))
                var cursor: Cursor? = null
                try {
                    cursor = ctx.getContentResolver().query(childDocumentsUriUsingTree, mProjection, null, null, null)
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            val fileName: String =
                                cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME))
                            val documentUri = DocumentsContract.buildDocumentUriUsingTree(
                                childDocumentsUriUsingTree,
                                cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID))
                            )

                            // DocumentsContract gives COLUMN_LAST_MODIFIED in milliseconds since
                            // the epoch.
                            val lastModified: Long = NumberUtils.toLong(
                                cursor.getLong(
                                    cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                                )
                            )
                            filePathList.add(WhatsStatusFileAboveAndroid11Bean(documentUri!!, fileName, lastModified))
                        }
                    }
                } catch (e: Exception) {
                    // Any failure stops the scan but keeps the rows already added, so a partial
                    // list can be returned.
                    KLog.e("findBackupCryptFile", "search crypt file error:$e")
                } finally {
                    // Closes the cursor whether or not the query or iteration threw.
                    cursor?.close()
                }
            }
            // Reached when the root exists but Media or .Statuses is missing; an analytics event
            // is sent and the empty list is returned.
            if (uri == null) {
                DataAnalyticsUtil.sendEvent(
                    AppAnalytics.Backup_WhatsApp_Uri,
                    "WhatsApp Databases dir path no found"
                )
            }
        }
        return filePathList
    }

    /**
     * app内部私有沙盒中已复制的状态文件列表
     */
    val pathAllFilePath: List<String>
        get() {
            val filePathList = ArrayList<String>()
            // Lists only the private copy folder, not the sdcard or tree locations.
            val dirPathList = FileUtils.listFiles(File(whatsStatusPath))
            filePathList.addAll(dirPathList)
            val logContent = "below android11, ListSize=${filePathList.size} "
            KLog.d("WhatsStatusesUtil", logContent)
            return filePathList
        }

    /**
     * Resolves to <filesDir>/<app name>/Statuses/, the destination used by CopyStatusFileRunnable.
     */
    val whatsStatusPath: String
        get() = "${UIUtils.getContext().filesDir.path}/${FileUtils.getStatusesAppName(SaveUtils.getListenerWhatsStatusType())}/Statuses/"

    /**
     * True when the lowercased path ends with png, jpg, bmp, webp, jpeg or gif; only the suffix is
     * checked, so both "A.JPG" and "nopng" match.
     */
    fun checkIsImage(filePath: String): Boolean =
        !(!filePath.lowercase(Locale.US).endsWith("png") && !filePath.lowercase(Locale.US)
            .endsWith("jpg") && !filePath.lowercase(Locale.US)
            .endsWith("bmp") && !filePath.lowercase(Locale.US)
            .endsWith("webp") && !filePath.lowercase(Locale.US)
            .endsWith("jpeg") && !filePath.lowercase(Locale.US).endsWith("gif"))

    /**
     * True when the lowercased path ends with mp4, avi, mv, rmvb, rm, 3gp or flv; "movie.WMV"
     * matches because it ends with "mv".
     */
    fun checkIsVideo(filePath: String): Boolean =
        !(!filePath.lowercase(Locale.US).endsWith("mp4") && !filePath.lowercase(Locale.US)
            .endsWith("avi") && !filePath.lowercase(Locale.US)
            .endsWith("mv") && !filePath.lowercase(Locale.US)
            .endsWith("rmvb") && !filePath.lowercase(Locale.US)
            .endsWith("rm") && !filePath.lowercase(Locale.US)
            .endsWith("3gp") && !filePath.lowercase(Locale.US).endsWith("flv"))

}
