/*
 * Finds and deletes the app's temporary files and reports how much space they take. allCleanPath
 * builds a fixed list of scratch folders and files under the external app data folder, the
 * FileUtils storage and home directories and the context cache dir. clean deletes every listed
 * path, then prunes the temp database folder, day-old logs, log zips and the tmp subfolders.
 * findCachesSize applies the same selection rules but adds up sizes without deleting anything.
 * Both methods read paths from UIUtils, FileUtils and SaveUtils on each call and keep no state
 * between calls.
 */
package mt.cydalin.baselibrary.utils

import java.io.File

import mt.cydalin.baselibrary.utils.klog.KLog

object CachesCleanUtil {

    /**
     * Paths are rebuilt on every call, so the current package name and storage dirs are used each
     * time; entries mix folders and single files (crypt15.db), some with a trailing slash, and all
     * are passed to FileUtils as they are.
     */
    private fun allCleanPath():MutableList<String>{
        val list = ArrayList<String>()
        // Scratch folders inside the external app-specific data folder, keyed by the current
        // package name.
        val mediaTempPath = "/sdcard/Android/data/${UIUtils.getPackageName()}/cydalin/mediaTemp"
        val whutsapperPath = "/sdcard/Android/data/${UIUtils.getPackageName()}/cydalin/whutsapper"
        val wssAppPath = "/sdcard/Android/data/${UIUtils.getPackageName()}/cydalin/wss_app"
        val tmpPath = "/sdcard/Android/data/${UIUtils.getPackageName()}/cydalin/tmp"
        val tempPath = "/sdcard/Android/data/${UIUtils.getPackageName()}/cydalin/temp"
        val wbTmpPath = "/sdcard/Android/data/${UIUtils.getPackageName()}/cydalin/wb/tmp"
        val wbTempPath = "/sdcard/Android/data/${UIUtils.getPackageName()}/cydalin/wb/temp"
        list.add(mediaTempPath)
        list.add(whutsapperPath)
        list.add(wssAppPath)
        list.add(tmpPath)
        list.add(tempPath)
        list.add(wbTmpPath)
        list.add(wbTempPath)

        // Entries under the FileUtils storage dir, including one database file and hidden
        // dot-folders added further down.
        val backupPath = FileUtils.getStorageDir() + "/backup"
        val databasesPath = FileUtils.getStorageDir() + "/Databases"
        val parseTempPath = FileUtils.getStorageDir() + "/parsetemp"
        val crypt15Path = FileUtils.getStorageDir() + "/crypt15.db"
        val desktopHelperPath = FileUtils.getStorageDir() + "/desktophelper/"
        val iosTmpPath = FileUtils.getStorageDir() + "/iostmp/"
        list.add(backupPath)
        list.add(databasesPath)
        list.add(parseTempPath)
        list.add(crypt15Path)
        list.add(desktopHelperPath)
        list.add(iosTmpPath)

        // Run-file scratch folders under the home dir; the block below repeats the same four names
        // under runfiles_wb.
        val runMediaTempPath = FileUtils.getToAndAppHomeDir() + "/runfiles/mediaTemp"
        val runTmpPath = FileUtils.getToAndAppHomeDir() + "/runfiles/tmp"
        val runTmpFilesPath = FileUtils.getToAndAppHomeDir() + "/runfiles/tmpfiles"
        val runIosBackPath = FileUtils.getToAndAppHomeDir() + "/runfiles/iosback/Output"
        list.add(runMediaTempPath)
        list.add(runTmpPath)
        list.add(runTmpFilesPath)
        list.add(runIosBackPath)

        val wbRunMediaTempPath = FileUtils.getToAndAppHomeDir() + "/runfiles_wb/mediaTemp"
        val wbRunTmpPath = FileUtils.getToAndAppHomeDir() + "/runfiles_wb/tmp"
        val wbRunTmpFilesPath = FileUtils.getToAndAppHomeDir() + "/runfiles_wb/tmpfiles"
        val wbRunIosBackPath = FileUtils.getToAndAppHomeDir() + "/runfiles_wb/iosback/Output"
        list.add(wbRunMediaTempPath)
        list.add(wbRunTmpPath)
        list.add(wbRunTmpFilesPath)
        list.add(wbRunIosBackPath)

        // Subfolders of the context cache dir.
        val imageCachePath = UIUtils.getContext().cacheDir.path+"/image_manager_disk_cache"
        val wutsCachePath = UIUtils.getContext().cacheDir.path+"/wuts_apper_to_ios"
        list.add(imageCachePath)
        list.add(wutsCachePath)

        val sharePath = FileUtils.getStorageDir()+"/share/"
        val backupHiddenPath = FileUtils.getStorageDir()+"/.backup/"
        val statusesPath = FileUtils.getStorageDir()+"/.statuses/"
        list.add(sharePath)
        list.add(backupHiddenPath)
        list.add(statusesPath)
        return list
    }

    /**
     * Runs in a fixed order: the bulk path list first, then the temp database folder, old logs,
     * log zips, tmp subfolders and a last set of folders. Several of those last folders
     * (desktophelper, iostmp, parsetemp) are already in allCleanPath.
     */
    fun clean(){
        allCleanPath().forEach {
            FileUtils.deleteFolderFile(it,true)
        }
        val currentUserMsgDb = File(SaveUtils.getMsgStoreDbPath())
        val fileMsgDb = fileMsgDb()
        val s = fileMsgDb.list()
        // Pruning starts only when the temp database folder has two or more entries. A single
        // entry is kept even if it is not the current user's folder, and a null listing (missing
        // folder) counts as zero.
        if((s?.size?:0)>1){
            fileMsgDb.listFiles()?.let {
                // keep the folder of the current message database
                for (node in it) {
                    // When the current database path has no parent folder there is nothing to
                    // keep, so every entry is deleted.
                    if(currentUserMsgDb.parentFile == null){
                        FileUtils.deleteFolderFile(node.path, true)
                        continue
                    }
                    // Compares by path string. With the current database at tempDb/userA/msg.db,
                    // tempDb/userA is kept and tempDb/userB is deleted.
                    if(node.path != currentUserMsgDb.parentFile!!.path){
                        FileUtils.deleteFolderFile(node.path, true)
                    }
                }
            }
        }

        // One timestamp is taken up front, so every log file is judged against the same moment.
        val cur = System.currentTimeMillis()
        val logFiles = fileLog().listFiles()
        KLog.d("log child size:${logFiles?.size}")
        logFiles?.let {
            for (node in it) {
                val diff = cur - NumberUtils.toLong(node.lastModified())
                // 24*60*60*1000 = 86,400,000 ms, one day. A file modified 25 hours ago gives a
                // diff of 90,000,000 and is removed; one from 23 hours ago is kept. Only plain
                // files are removed, and only those whose name ends in txt or log, with no dot
                // required, or contains tombstone.
                if (diff > 24 * 60 * 60 * 1000L) {
                    if (node.isFile && (node.name.endsWith("txt")||node.name.endsWith("log")||node.name.contains("tombstone"))) {
                        node.delete()
                    }
                }
            }
        }
        KLog.d("log child clear finish ")
        val fileLog = File(FileUtils.getStorageDir())
        KLog.d("log zip size:${fileLog.listFiles()?.size} ")
        // Log zips are removed whatever their age, and only from the top level of the storage dir,
        // not from its subfolders.
        fileLog.listFiles()?.let {
            for (node in it) {
                if (node.isFile &&(node.name.contains("log"))&& node.name.endsWith(".zip")) {
                    node.delete()
                }
            }
        }
        KLog.d("log zip clear finish ")
        val fileName = fileToIosTemp()
        // Only subdirectories of the tmp folder are deleted; plain files lying directly in it
        // stay.
        if(fileName.exists()){
            val tmpFiles = fileName.listFiles()
            KLog.d("tmp child size:${tmpFiles?.size}")
            tmpFiles?.let {
                for (value in it) {
                    if(value.exists() && value.isDirectory){
                        FileUtils.deleteFolderFile(value.path, true)
                    }
                }
            }
        }

        FileUtils.deleteFolderFile(fileToIosDesktopTemp(),true)
        FileUtils.deleteFolderFile(fileToIosDesktopDbTemp(),true)
        FileUtils.deleteFolderFile(fileToIosDesktopParseTemp(),true)
        FileUtils.deleteFolderFile(fileAndroid11MediaTemp(),true)
        FileUtils.deleteFolderFile(fileAndroid11RestoreTemp(),true)
        FileUtils.deleteFolderFile(fileAndroid11RestoreMediaTemp(),true)
        FileUtils.deleteFolderFile(fileToAndDb(),true)
        FileUtils.deleteFolderFile(fileToAnMediaTemp(),true)

    }

    private fun fileLog(): File {
        return File(FileUtils.getStorageLogDir())
    }

    private fun fileMsgDb(): File {
        return File(FileUtils.getStorageTempDbDir())
    }

    private fun fileToIosTemp(): File {
        return File(FileUtils.getStorageDir() + "/tmp/")
    }

    private fun fileToIosDesktopTemp(): File {
        return File(FileUtils.getStorageDir() + "/desktophelper/")
    }

    private fun fileToIosDesktopDbTemp(): File {
        return File(FileUtils.getStorageDir() + "/iostmp/")
    }

    private fun fileToIosDesktopParseTemp(): File {
        return File(FileUtils.getStorageDir() + "/parsetemp/")
    }

    private fun fileAndroid11RestoreTemp():File{
        return File("/sdcard/Android/data/com.cydalin.wutsapper.android/cydalin/tmp")
    }

    private fun fileToAnMsgTemp():File{
        return File(FileUtils.getToAndStorageRunFilesDir() + "/tmp")
    }

    private fun fileAndroid11RestoreMediaTemp():File{
        return File("/sdcard/Android/data/com.cydalin.wutsapper.android/cydalin/wss_app")
    }

    private fun fileToAndDb():File{
        return File(FileUtils.getToAndStorageRunFilesDir() + "/iosback/Output")
    }

    private fun fileAndroid11MediaTemp():File{
        return File("/sdcard/Android/data/com.cydalin.wutsapper.android/cydalin/mediaTemp")
    }

    private fun fileToAnMediaTemp(): File {
        return File(FileUtils.getToAndStorageRunFilesDir() + "/mediaTemp")
    }


    /**
     * Returns a human-readable total from fileLengthFormat. It reads the same places and uses the
     * same age and name rules as clean, but only measures.
     */
    fun findCachesSize():String{
        val currentUserMsgDb = File(SaveUtils.getMsgStoreDbPath())
        // The size of the temp database folder minus the current user's folder. For example, 30 MB
        // in total with 10 MB in the current folder gives 20 MB.
        val dbTmpSize = FileUtils.getFolderSize(fileMsgDb())-FileUtils.getFolderSize(currentUserMsgDb.parentFile)
        var findLogSize = 0L
        val cur = System.currentTimeMillis()
        // Same one-day and file-name rule as clean, summing lengths instead of deleting.
        fileLog().listFiles()?.let {
            for (node in it) {
                val diff = cur - NumberUtils.toLong(node.lastModified())
                if (diff > 24 * 60 * 60 * 1000L) {
                    if (node.isFile && (node.name.endsWith("txt")||node.name.endsWith("log")||node.name.contains("tombstone"))) {
                        findLogSize += NumberUtils.toLong(node.length())
                    }
                }
            }
        }

        KLog.v("log child search finish \uff0clog size:${FileUtils.fileLengthFormat(findLogSize)}")
        var findLogZipSize = 0L
        val fileZip = File(FileUtils.getStorageDir())
        // Same top-level log-zip rule as clean, regardless of age.
        fileZip.listFiles()?.let {
            for (node in it) {
                if (node.isFile &&(node.name.contains("log"))&& node.name.endsWith(".zip")) {
                    findLogZipSize += NumberUtils.toLong(node.length())
                }
            }
        }

        // Measures the whole tmp folder, files and subfolders alike.
        val tmpSize = FileUtils.getFolderSize(fileToIosTemp())
        val fileAndroid11MediaTemp = FileUtils.getFolderSize(fileAndroid11MediaTemp())
        val fileAndroid11RestoreTemp = FileUtils.getFolderSize(fileAndroid11RestoreTemp())
        val fileAndroid11RestoreMediaTemp  = FileUtils.getFolderSize(fileAndroid11RestoreMediaTemp())
        val fileToAndDb = FileUtils.getFolderSize(fileToAndDb())
        val fileToAnMediaTemp = FileUtils.getFolderSize(fileToAnMediaTemp())
        val fileToAnMsgTemp = FileUtils.getFolderSize(fileToAnMsgTemp())

        var cachesSize = 0L
        // Each listed path is measured by its path string and logged as it is added.
        allCleanPath().forEach {
            KLog.v("clean path:$it")
            cachesSize += FileUtils.getFolderSize(it)
        }
        return FileUtils.fileLengthFormat(
            cachesSize+dbTmpSize+ findLogSize+findLogZipSize+tmpSize
            +fileAndroid11MediaTemp+fileAndroid11RestoreTemp+fileAndroid11RestoreMediaTemp + fileToAndDb
        +fileToAnMediaTemp+fileToAnMsgTemp
        )
    }
}
