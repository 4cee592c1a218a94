package fileops

import java.io.File

/**
 * Deletes local files: a folder together with everything in it.
 */
object FileDeleter {

    /** True when nothing is left at path (also when nothing was there). */
    @JvmStatic
    fun delete(path: String): Boolean {
        val file = File(path)
        if (!file.exists()) return true
        return file.deleteRecursively()
    }
}
