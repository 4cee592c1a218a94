/*
 * Event ConnectReceiver posts on the RxBus after a USB detach, carrying the detached device.
 */
package com.ws.wutsandroid.bean.events;

import android.hardware.usb.UsbDevice;

public class DeviceDetachedEvent {
    public UsbDevice device = null;

    public DeviceDetachedEvent(UsbDevice device) {
        this.device = device;
    }
}
