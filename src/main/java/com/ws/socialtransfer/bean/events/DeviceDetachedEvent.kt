/*
 * Event object that carries one UsbDevice for subscribers to read.
 */
package com.ws.socialtransfer.bean.events

import android.hardware.usb.UsbDevice

class DeviceDetachedEvent(val usbDeviceInfo: UsbDevice)
