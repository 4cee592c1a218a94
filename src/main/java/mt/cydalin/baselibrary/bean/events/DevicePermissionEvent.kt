/*
 * Pairs a possibly null USB device with a permission flag that defaults to false.
 */
package mt.cydalin.baselibrary.bean.events

import android.hardware.usb.UsbDevice

class DevicePermissionEvent(val usbDeviceInfo: UsbDevice?, val hadPermission:Boolean = false)
