package com.ws.socialtransfer.util

import mt.cydalin.baselibrary.utils.SaveUtils
import java.io.File

/**
 * Tells whether the data prepared by an earlier, interrupted transfer can be sent again instead
 * of being prepared anew: its folder (the saved first-step folder) must still hold its databases.
 */
object TransferDataChecker {

    @JvmStatic
    fun canUseOldData(): Boolean {
        val path = SaveUtils.getToIosStepFirstPath()
        if (path.isNullOrEmpty()) {
            return false
        }
        val databases = File(path, "Databases")
        return databases.isDirectory && (databases.list()?.isNotEmpty() == true)
    }
}
