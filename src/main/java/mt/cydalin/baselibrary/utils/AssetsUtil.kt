/*
 * Reads bundled database assets. ios2androidMsgStore opens one as a stream, and testOutput copies
 * both files into a new timestamped folder under FileUtils' run directory. The copies run in
 * coroutines, and only when the activity is an IBaseActivity; otherwise only the path is logged.
 */
package mt.cydalin.baselibrary.utils

import android.app.Activity
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * 获取asset目录下文件数据
 */
object AssetsUtil {
    private const val android2iosMsgStoreName = "msgstore.db"
    private const val ios2androidMsgStoreName = "msgstore186.db"

    @JvmStatic
    val ios2androidMsgStore: InputStream
        /**
         * Each access opens a new stream, which the caller must close.
         */
        @Throws(IOException::class)
        get() = UIUtils.getContext().getAssets().open(ios2androidMsgStoreName)

    @JvmStatic
    fun testOutput(activtiy: Activity?) {
        // The millisecond timestamp gives each call its own folder.
        val path = FileUtils.getToAndStorageRunFilesDir()+"tmpMilo/"+System.currentTimeMillis()
        writeFile(activtiy, path, ios2androidMsgStoreName)
        writeFile(activtiy, path, android2iosMsgStoreName)
    }

    @JvmStatic
    private fun writeFile(activtiy: Activity?, path: String, fileName: String) {
        if (activtiy is IBaseActivity) {
            (activtiy as CoroutineScope).launch {
                val writeToLocal: Boolean =
                    FileUtils.writeToLocal(
                        path,
                        fileName,
                        UIUtils.getContext().assets.open(fileName)
                    )
                KLog.e("AssetsUtil", fileName + " = writeToLocal = " + writeToLocal)
            }
        }
        KLog.e("AssetsUtil", "path = $path")
    }
}
