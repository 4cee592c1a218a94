package monitor

import java.io.File

/**
 * The app's run monitor. init(dir) gives it the app's home folder, which it makes when missing;
 * its records go there.
 */
object TMonitor {

    var homeDir: File? = null
        private set

    @JvmStatic
    fun init(dir: String?) {
        if (dir.isNullOrEmpty()) {
            return
        }
        val home = File(dir)
        if (!home.exists()) {
            home.mkdirs()
        }
        homeDir = home
    }
}
