package com.ws.socialtransfer.core

import com.connection.ConnectManager
import com.ws.socialtransfer.ToIosApplication
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * Hands the transfer pages the app-wide services: the iPhone connection of ToIosApplication, and
 * the place where the iPhone's own WhatsApp data is backed up before a merge.
 */
object ServiceLocator {

    @JvmStatic
    fun getInstance(): ServiceLocator = this

    @JvmStatic
    fun get(): ServiceLocator = this

    val connectManager: ConnectManager
        get() = ToIosApplication.getInstance().getConnectManager()

    /** Records the folder that holds the iPhone's data to merge into the transfer. */
    fun updateMergePath(mergePath: String, tag: String) {
        SaveUtils.saveMergeToAndroidIosBackupPath(mergePath)
        KLog.d(tag, "merge backup path: $mergePath")
    }
}
