package mt.cydalin.baselibrary.utils.klog

import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.TimeUtil
import java.io.File

/**
 * Builds the LogBean of a report from the day's log files in the storage log folder: the plain
 * log (<date>.txt, written by KLog.file), the connection log (log_connwa_<date>.txt) and the crash
 * log (crash_whutsapper_<date>.txt). sb holds the text put into the report mail, fileList the
 * files to attach or upload.
 */
object LogFileUtil {

    private const val TAIL_LINES = 100
    private const val MAX_DETAIL_LINES = 200

    /** A report with the last lines of the day's log. */
    @JvmStatic
    fun getLogBeanFragment(type: String, mac: String?): LogBean {
        val bean = LogBean()
        val sb = header(type, mac)
        plainLog()?.let { log -> lastLines(log, TAIL_LINES) { true }.forEach { sb.append(it).append('\n') } }
        bean.sb = sb
        bean.fileList = todayLogFiles()
        return bean
    }

    /** A report with the day's log lines written under tag. */
    @JvmStatic
    fun getLogBeanDetail(tag: String, type: String, mac: String?): LogBean {
        val bean = LogBean()
        val sb = header(type, mac)
        plainLog()?.let { log ->
            lastLines(log, MAX_DETAIL_LINES) { it.contains(" $tag: ") }.forEach { sb.append(it).append('\n') }
        }
        bean.sb = sb
        bean.fileList = todayLogFiles()
        return bean
    }

    /**
     * A crash report: path names a crash log file or a folder of them; empty means the day's
     * crash log. emergency, when given, leads the text.
     */
    @JvmStatic
    @JvmOverloads
    fun getCrashLogBean(path: String, emergency: String? = null): LogBean {
        val bean = LogBean()
        val files = ArrayList<File>()
        if (path.isEmpty()) {
            val crash = File(FileUtils.getStorageLogDir(), "crash_whutsapper_" + TimeUtil.getFormatDate() + ".txt")
            if (crash.isFile && crash.length() > 0) files.add(crash)
        } else {
            val file = File(path)
            if (file.isDirectory) {
                file.listFiles()?.filter { it.isFile && it.length() > 0 }?.sortedBy { it.lastModified() }?.let { files.addAll(it) }
            } else if (file.isFile && file.length() > 0) {
                files.add(file)
            }
        }
        val sb = StringBuffer()
        if (!emergency.isNullOrEmpty()) sb.append(emergency).append('\n')
        files.lastOrNull()?.let { crash -> lastLines(crash, TAIL_LINES) { true }.forEach { sb.append(it).append('\n') } }
        bean.sb = sb
        bean.fileList = files
        return bean
    }

    private fun header(type: String, mac: String?): StringBuffer =
        StringBuffer().append("type:").append(type).append("#mac:").append(mac)
            .append("#time:").append(TimeUtil.getFormatTime()).append('\n')

    private fun plainLog(): File? =
        File(FileUtils.getStorageLogDir(), TimeUtil.getFormatDate() + ".txt").takeIf { it.isFile }

    private fun todayLogFiles(): ArrayList<File> {
        val dir = FileUtils.getStorageLogDir()
        val date = TimeUtil.getFormatDate()
        return arrayListOf(
            File(dir, "$date.txt"),
            File(dir, "log_connwa_$date.txt"),
            File(dir, "crash_whutsapper_$date.txt")
        ).filterTo(ArrayList()) { it.isFile && it.length() > 0 }
    }

    private fun lastLines(file: File, count: Int, keep: (String) -> Boolean): List<String> {
        return try {
            val lines = ArrayDeque<String>()
            file.forEachLine { line ->
                if (keep(line)) {
                    lines.addLast(line)
                    if (lines.size > count) lines.removeFirst()
                }
            }
            lines.toList()
        } catch (e: Exception) {
            KLog.e("LogFileUtil", "read ${file.name}: ${e.message}")
            emptyList()
        }
    }
}
