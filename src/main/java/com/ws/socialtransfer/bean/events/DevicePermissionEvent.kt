/*
 * Event object that carries a UsbDevice and a permission flag, which defaults to false.
 */
package com.ws.socialtransfer.bean.events

import android.hardware.usb.UsbDevice

class DevicePermissionEvent(val usbDeviceInfo: UsbDevice, val hadPermission: Boolean= false)
