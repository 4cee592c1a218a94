/*
 * Carries the USB device that was detached, which may be null.
 */
package mt.cydalin.baselibrary.bean.events

import android.hardware.usb.UsbDevice

class DeviceDetachedEvent(val usbDeviceInfo: UsbDevice?)
