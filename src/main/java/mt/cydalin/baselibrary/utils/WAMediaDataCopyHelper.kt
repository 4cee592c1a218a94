/*
 * Copies local media files into a WhatsApp media tree through the Storage Access Framework and
 * deletes each source once its copy succeeds. run() executes the copy loop on the calling thread
 * while a FileHandler on its own HandlerThread polls the newest target path in dealFinishList. If
 * that path was missing at the previous check and is still missing or empty, the handler drops
 * every file with that name and restarts the loop on its own thread; loopRun then stops the older
 * loop. Target directories are found or created under the root tree URI, then cached in uriMap by
 * their directory string for later files.
 */
package mt.cydalin.baselibrary.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import mt.cydalin.baselibrary.utils.klog.KLog
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

class WAMediaDataCopyHelper(context: Context,list: List<File>,whatsappPath: String) : Runnable {
    val context: Context = context
    val list: List<File> = list
    val whatsappPath: String = whatsappPath
    private var fileHandler: FileHandler? = null
    /**
     * Set in run() to the worker thread's name; it names the HandlerThread and prefixes every
     * debug log line.
     */
    private var TAG: String = ""
    /**
     * Keyed by the target directory string built in startWriteFileToWALoop, so later files in the
     * same directory skip the tree walk from the root URI.
     */
    private val uriMap: ConcurrentHashMap<String, DocumentFile> = ConcurrentHashMap()
    private var dealFileCount = 0
    /**
     * Each copy appends its target path before creating the document, and the watchdog only
     * inspects the last entry; synchronized because both threads touch it.
     */
    private val dealFinishList = java.util.Collections.synchronizedList(mutableListOf<String>())
    /**
     * Filled once in run() and never emptied here, so the watchdog keeps rescheduling until run()
     * quits its looper.
     */
    private val datas = mutableListOf<File>()
    /**
     * Path that was missing at the previous check; a second bad result for the same path triggers
     * the restart.
     */
    private var noFoundFile: File? = null
    // Bumped by each start of the copy loop: a restart takes the remaining files over, and the
    // loop it replaces stops before its next file.
    @Volatile
    private var loopRun = 0
    //使用handler定时检查：如果最后创建的文件仍不存在或为空，就放弃这个文件拷贝，
    //再重新拷贝后续的文件。


    override fun run() {

        // run() runs on whatever thread executes this Runnable; that thread's name becomes the
        // tag.
        TAG = Thread.currentThread().name
        log("WAMediaDataCopyHelper", "task_start")
        datas.addAll(list)
        val handlerThread = HandlerThread(TAG)
        handlerThread.start()
        fileHandler = FileHandler(handlerThread.looper)
        // First watchdog check comes after 1000 ms; later checks are rescheduled from
        // handleMessage.
        fileHandler?.sendEmptyMessageDelayed(1, 1000)


        // Blocks the calling thread until every file is tried or a restart makes this loop break.
        startWriteFileToWALoop(context, datas,whatsappPath)
        // quitSafely still delivers messages that are already due and drops later delayed checks.
        // If the watchdog restarted the loop, that copy keeps running on the handler thread after
        // run() returns.
        handlerThread.quitSafely()
        log("WAMediaDataCopyHelper", "task_end")

    }

    inner class FileHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            do {
                // Nothing is checked until at least one target path has been recorded.
                if (dealFinishList.size > 0 && datas.size > 0) {
                    val tmp = File(dealFinishList.last())
                    // A missing or zero-length target counts as a stalled copy only if the same
                    // path was already marked missing at the previous check.
                    if (!tmp.exists() || FileUtils.getFileSize(tmp) == 0L) {
                        if (noFoundFile?.path.equals(tmp.path)) {
                            // Filtering by name removes every file with that name, whatever its
                            // directory. Files already copied were deleted, so the restarted loop
                            // skips them at file.exists().
                            val remaining = datas.filter { it.name != tmp.name }
                            noFoundFile = null
                            log("FileHandler",  "remove error file and restart" )
                            // Runs synchronously inside handleMessage, so no further checks happen
                            // until this restarted loop ends. The break skips the noFoundFile
                            // update below.
                            startWriteFileToWALoop(context, remaining,whatsappPath)
                            break
                        }
                    }
                    // Only a missing file is remembered; a file that exists but is empty does not
                    // arm a restart by itself.
                    if (!tmp.exists()) {
                        noFoundFile = tmp
                    }
                }
            } while (false)

            //继续每1500毫秒检查一次
            if (datas.size > 0) {
                // Polling continues every 1500 ms while datas has entries, until run() quits the
                // looper.
                sendEmptyMessageDelayed(1, 1500)
            }

        }

    }


    private fun startWriteFileToWALoop(
        context: Context,
        list: List<File>,
        whatsappPath: String
    ) {
        // The first loop takes 1. A restart sets the counter to 2, so the first loop sees 1 != 2
        // and breaks before its next file.
        val run = ++loopRun
        for (file in list) {
            if (run != loopRun) break
            try {
                if (file.exists()) {
                    log("copyMediaDirToWA", "find file")
                    dealFileCount += 1
                    val path = file.path
                    // For /x/Media/WhatsApp Images/a.jpg this walks up to the Media folder and
                    // returns [WhatsApp Images], giving whatsappPath/Media//WhatsApp Images as the
                    // target directory string.
                    var downloadDirs = getPathDirs(path, "Media")

                    var saveWhatsAppDir = "$whatsappPath/Media/"
                    for (dirname in downloadDirs) {
                        saveWhatsAppDir = "$saveWhatsAppDir" + "/" + dirname
                    }
                    var exited = false
                    val fileDao = DocumentFile.fromFile(file)
                    // A cached directory document lets the copy skip the findFile/createDirectory
                    // walk from the tree root.
                    if (uriMap.get(saveWhatsAppDir)?.uri != null) {
                        log("copyFileWhitOldPath", "COPY file: with uri")
                        exited = copyMediaFileToWAByParentDocument(
                            context,
                            uriMap.get(saveWhatsAppDir)!!,
                            file.name,
                            fileDao?.type?.let { it } ?: "application/octet-stream",
                            file.path,
                            saveWhatsAppDir
                        )
                    } else {
                        log("copyFileWhitOldPath", "COPY file: with path")
                        exited = copyMediaFileToWAByPath(
                            context,
                            getPathDirs("$saveWhatsAppDir/${file.name}", "WhatsApp"),
                            file.name,
                            fileDao?.type?.let { it } ?: "application/octet-stream",
                            file.path,
                            saveWhatsAppDir
                        )
                    }
                    log("copyMediaDirToWA", "copy file finish index:" + dealFileCount )
                    // The source is deleted only after a successful write, which also keeps a
                    // restarted loop from copying it again.
                    if (exited) {
                        file.delete()
                    }
                }
            } catch (e: Exception) {
                // A failure on one file is logged and the loop moves on to the next.
                KLog.e("copyDirToWAAndroid11", "looper copy error:$e")
            }
        }
    }

    private fun copyMediaFileToWAByPath(
        context: Context,
        list: ArrayList<String>,
        fileName: String,
        uiMimeType: String,
        path: String,
        targetPath: String
    ): Boolean {
        var exited = false
        try {
            // Without a root tree URI, no directory can be reached and the copy reports failure.
            var rootUri = DocumentFileHelper.getNewWhatsAppUri(context)
            log("copyFileToWA11", "find root finish")
            if (rootUri == null) {
                return false
            }
            var root = DocumentFile.fromTreeUri(context, rootUri)
            log("copyFileToWA11", "create parent root start")
            var find = false
            // Descends through existing folders with findFile. From the first segment that is
            // missing, every remaining segment is created with createDirectory instead of
            // searched.
            list.forEach {
                if (!find) {
                    if (root?.findFile(it)?.also { root = it } == null) {
                        find = true
                        root = root?.createDirectory(it)
                    }
                } else {
                    root = root?.createDirectory(it)
                }
            }
            log("copyFileToWA11", "create parent root finish")
            // Once more than 300 directories are cached, the whole cache is dropped; the put below
            // re-adds the current directory.
            if (targetPath.length > 0 && root != null && uriMap.size > 300) {
                uriMap.clear()
            }
            log("copyFileToWA11", "parent root restore")
            if (root != null && root?.uri != null) {
                uriMap.put(targetPath, root!!)
            } else {
                return false
            }
            var newDoucumentUri: Uri? = null
            log("copyFileToWA11", "last file create start")
            try {
                // Recorded before the document is created, so the watchdog can see this path
                // during creation and writing.
                dealFinishList.add(targetPath + "/" + fileName)
                newDoucumentUri = DocumentsContract.createDocument(
                    context.contentResolver,
                    root!!.uri,
                    uiMimeType,
                    fileName
                )
            } catch (e: FileNotFoundException) {
                log("copyFileToWA11", "last file create error")
                e.printStackTrace()
                return false
            }
            log("copyFileToWA11", "last file create finish")
            if (newDoucumentUri == null) {
                return exited
            }

            log("copyFileToWA11", "open input")
            // A missing source returns false before any output stream is opened.
            val input: InputStream = try {
                FileInputStream(path)
            } catch (e: FileNotFoundException) {
                KLog.e("copyFileToWA11_for_media_2", "copyFileToWA11 copy file error FileNotFoundException :$e")
                return exited
            }
            log("copyFileToWA11", "open input finish")
            var output: OutputStream? = null


            try {
                output = context.contentResolver.openOutputStream(newDoucumentUri!!)
                output?.let {
                    // Copies through a 10 KiB buffer until read returns -1.
                    var bytes = ByteArray(10 * 1024)
                    var temp: Int
                    while (input.read(bytes).also { temp = it } != -1) {
                        it.write(bytes, 0, temp)
                    }
                }
                // Success is set only when openOutputStream returned a stream and no exception is
                // thrown.
                exited = output != null
                log("copyFileToWA11", "last file write finish")
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Each close has its own try, so a failing output close still lets the input
                // close.
                try {
                    output?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    input.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            // Any other failure, such as a null root reaching the !! above, is logged and leaves
            // the result false.
            KLog.e("copyFileToWA11_for_media_2", "copyFileToWA11 copy file error:$e")
        }

        return exited
    }


    /**
     * Same creation and write steps as copyMediaFileToWAByPath, but the parent directory comes
     * from the uriMap cache instead of a walk from the tree root.
     */
    private fun copyMediaFileToWAByParentDocument(
        context: Context,
        document: DocumentFile,
        fileName: String,
        uiMimeType: String,
        path: String,
        targetPath: String
    ): Boolean {
        var exited = false
        try {

            var newDoucumentUri: Uri? = null
            log("copyFileToWA11-df", "create last file start")
            try {
                dealFinishList.add(targetPath + "/" + fileName)
                newDoucumentUri = DocumentsContract.createDocument(
                    context.contentResolver,
                    document.uri,
                    uiMimeType,
                    fileName
                )
            } catch (e: FileNotFoundException) {
                log("copyFileToWA11-df", "create last file error")
                e.printStackTrace()
                return exited
            }

            log("copyFileToWA11-df", "create last file finish")
            if (newDoucumentUri == null) {
                return exited
            }

            log("copyFileToWA11-df", "open input")
            // Unlike the path variant, a missing source here throws to the outer catch, which
            // still returns false.
            val input: InputStream = FileInputStream(path)
            log("copyFileToWA11-df", "open input finish")
            var output: OutputStream? = null

            try {
                output = context.contentResolver.openOutputStream(newDoucumentUri!!)
                output?.let {
                    var bytes = ByteArray(10 * 1024)
                    var temp: Int
                    while (input.read(bytes).also { temp = it } != -1) {
                        it.write(bytes, 0, temp)
                    }
                }
                exited = output != null
                log("copyFileToWA11-df", "write last file finish")
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    output?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    input.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception)
        {
            KLog.e("copyFileToWA11_for_media","copyFileToWA11 copy file error:$e")

        }
        return exited
    }

    /**
     *
     *获取目标文件夹的相对路径
     */
    private var upStrs = arrayListOf<String>()
    private var upPath = ""
    /**
     * Returns the folder names between stopName and the file, from the top down. If no ancestor
     * matches, it collects names up to the filesystem root. A repeat call with the same path
     * returns the cached list, and upStrs is the same instance on every call, so a caller must
     * finish with the result before the next call.
     */
    private fun getPathDirs(upPath: String, stopName: String): ArrayList<String> {
        if (this.upPath == upPath && upStrs.isNotEmpty()) {
            return upStrs
        } else {
            upStrs.clear()
            var start = File(upPath).parentFile
            var step = arrayListOf<String>()
            while (start != null && start.name != stopName) {
                step.add(start.name)
                start = start?.parentFile
            }
            step.reverse()
            upStrs.addAll(step)
            this.upPath = upPath
            return upStrs
        }
    }

    /**
     * Logs only in debug builds, prefixed with the worker thread name.
     */
    private fun log(tag: String, str: String) {
        if (UIUtils.isDebug()) {
            KLog.d(tag, TAG + "___" + str)
        }
    }


}
