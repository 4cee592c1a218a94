package com.ws.socialtransfer.util

import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import java.io.File

/**
 * Work around the iPhone backup packet that a transfer builds: the estimated transfer time, the
 * sticker database put into the packet, and the log of how long the packet took and how big the
 * restored data is.
 */
object RestorePacketHelper {

    private const val TAG = "RestorePacketHelper"
    private val packetStarts = HashMap<String, Long>()

    /** Estimated seconds the transfer of the stored transfer size takes. */
    @JvmStatic
    fun getTransferTime(): Int =
        PinyinUtil.getTransTimeByTransferSize(SaveUtils.getInstance(UIUtils.getContext()).transStore).toInt()

    /** Puts the WhatsApp stickers database into the iPhone packet under its iOS name. */
    @JvmStatic
    fun convertStickerData(stickersDbPath: String, iosStickerPath: String): Boolean {
        if (!File(stickersDbPath).isFile) {
            KLog.d(TAG, "no sticker database at $stickersDbPath")
            return false
        }
        return FileUtils.copyFile(stickersDbPath, iosStickerPath)
    }

    /** Logs the size of the data restored into the transfer folder. */
    @JvmStatic
    fun handleRestoreData(tmpPath: String) {
        KLog.d(TAG, "restore data in $tmpPath: " + FileUtils.fileLengthFormat(FileUtils.getFolderSize(File(tmpPath))))
    }

    @JvmStatic
    fun startMakePacket(packetPath: String) {
        synchronized(packetStarts) { packetStarts[packetPath] = System.currentTimeMillis() }
        KLog.d(TAG, "making packet $packetPath")
    }

    @JvmStatic
    fun endMakePacket(packetPath: String) {
        val start = synchronized(packetStarts) { packetStarts.remove(packetPath) }
        val took = if (start != null) System.currentTimeMillis() - start else -1L
        KLog.d(TAG, "packet $packetPath made in ${took}ms, " + FileUtils.fileLengthFormat(FileUtils.getFolderSize(File(packetPath))))
    }
}
