package com.ws.socialtransfer.util

/**
 * Storage figures of this phone: the free bytes of its shared storage (the SD card root).
 */
object DeviceStorage {

    @JvmStatic
    fun getSdcardSize(): Long = AvailableSpace.getSize()

    @JvmStatic
    fun availableSize(): Long = AvailableSpace.getSize()
}
