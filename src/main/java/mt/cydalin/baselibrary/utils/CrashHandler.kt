package mt.cydalin.baselibrary.utils

import android.app.Application
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * Writes an uncaught exception into the day's crash log (crash_whutsapper_<date>.txt in the storage
 * log folder, which FeedbackActivity attaches), then hands it on to the previous handler.
 */
object CrashHandler {

    @JvmStatic
    fun init(application: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                val trace = StringWriter()
                e.printStackTrace(PrintWriter(trace))
                File(FileUtils.getStorageLogDir(), "crash_whutsapper_" + TimeUtil.getFormatDate() + ".txt")
                    .appendText(TimeUtil.getFormatTime() + " " + application.packageName + " " + thread.name + "\n" + trace + "\n")
            } catch (t: Throwable) {
                KLog.e("CrashHandler", "crash log not written: " + t.localizedMessage)
            }
            previous?.uncaughtException(thread, e)
        }
    }
}
