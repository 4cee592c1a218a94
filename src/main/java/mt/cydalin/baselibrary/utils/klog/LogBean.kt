/*
 * Holds the state of one log upload: the buffered text, the source log files, the upload type, and
 * the archive path, name and size that zip() fills in. isNullOrEmptyParams checks those zip
 * fields, and deleteZip removes the file at localZip. A single log file is renamed with the prefix
 * rather than compressed; two or more files are zipped into the storage directory.
 */
package mt.cydalin.baselibrary.utils.klog

import java.io.File

import fileops.FileDeleter

import ossconfig.OssUploadType
import upload.ZipNameProvider

import mt.cydalin.baselibrary.osslog.taskimpl.OssPutItem
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.TimeUtil

private const val TAG = "LogBean"

/**
 * 日志bean
 */
class LogBean {

    //日志内容
    var sb: StringBuffer? = null

    //日志文件列表
    var fileList: ArrayList<File>? = null

    //oss类型
    var ossType = OssUploadType.defaultType()

    //是否被打断
    var interruption = false

    //日志压缩包的本地路径
    var localZip: String? = null

    //压缩包名字
    var fileName: String? = null

    //压缩包大小
    var fileLength = 0L

    /**
     * Does nothing when localZip is null, and swallows any failure from the delete.
     */
    fun deleteZip() {
        try {
            localZip?.let {
                FileDeleter.delete(it)
            }
        } catch (e: Exception) {
        }
    }

    //上传的item
    var ossPutItem: OssPutItem? = null

    /**
     * Returns an empty string if the item, its info or its remark is null.
     */
    fun getRemark(): String = ossPutItem?.info?.remark ?: ""

    /**
     * 判断压缩包的本地路径或名字是否为空或者为长度为0的字符串
     */
    fun isNullOrEmptyParams() = (localZip.isNullOrEmpty() || fileName.isNullOrEmpty())
        .apply {
            // apply returns the boolean unchanged, so the result is only logged when it is true.
            if (this) {
                KLog.e(
                    TAG,
                    "isNullOrEmptyParams localZip=${localZip} fileName=${fileName}"
                )
            }
        }

    override fun toString(): String {
        // fileListSize falls back to 0 when fileList is null.
        return "{\"sb\":\"${sb}\",\"fileListSize\":${fileList?.size ?: 0},\"interruption\":\"${interruption}\",\"localZip\":\"${localZip}\",\"uploadItem\":${ossPutItem}}"
    }

    /**
     * 根据zipNameProvider的文件前缀压缩下fileList中的文件
     * @param zipNameProvider 若不指定，则前缀默认为""
     */
    fun zip(zipNameProvider : ZipNameProvider?): Boolean {
        return try {
            if (fileList.isNullOrEmpty()) {
                KLog.e(TAG, "zip error fileList isNullOrEmpty")
                return false
            }
            when (fileList!!.size) {
                1 -> {
                    //只有一个文件不需要压缩，重命名即可
                    val newFile = if (zipNameProvider == null) {
                        // Without a provider, the original file is used as-is, so a later
                        // deleteZip deletes that log file itself.
                        fileList!![0]
                    } else {
                        FileUtils.renameAndGet(
                            fileList!![0],
                            zipNameProvider.getPrefix() + "-" + fileList!![0].name
                        )
                    }
                    // If renameAndGet returns null, this throws, and the catch below returns false
                    // with the zip fields left unset.
                    localZip = newFile!!.absolutePath
                    fileName = newFile.name
                    fileLength = newFile.length()
                    true
                }
                else -> {
                    //存储目录 + 前缀 + 时间作为压缩包的名字
                    val name = "${FileUtils.getStorageDir()}/${zipNameProvider?.getPrefix() ?: ""}" +
                            "log-${TimeUtil.getFormatTime()}.zip"
                    val zipfile = File(name)
                    // The archive is removed when the JVM exits normally, even if it is never
                    // uploaded.
                    zipfile.deleteOnExit()
                    //压缩
                    val result = ZipUtil.zipFileList(fileList!!, name)
                    if (result) {
                        localZip = name
                        fileName = zipfile.name
                        // The length is read only after zipping, when the archive exists on disk.
                        fileLength = zipfile.length()
                    } else {
                        KLog.e(TAG, "zip error")
                    }
                    result
                }
            }
        } catch (e: Exception) {
            // Any exception turns into a false result.
            e.printStackTrace()
            KLog.e(TAG, "zip error ${e.message}")
            false
        }
    }
}
