/*
 * Receives USB attach and detach broadcasts, saves the connection flag through SaveUtils and
 * announces the change on the RxBus. Each case saves the flag before posting its event, so a
 * subscriber that reads the flag on receipt sees the new value; other actions are ignored.
 */
package com.ws.wutsandroid.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.ws.wutsandroid.bean.events.DeviceAttachedEvent;
import com.ws.wutsandroid.bean.events.DeviceDetachedEvent;

import mt.cydalin.baselibrary.utils.RxBus;
import mt.cydalin.baselibrary.utils.SaveUtils;
import mt.cydalin.baselibrary.utils.klog.KLog;

public class ConnectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        String action = intent.getAction();
        switch (action) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:


                // Runs on a new thread, so onReceive returns before the flag is saved or the event
                // posted.
                new Thread(() -> {
                    SaveUtils.setIsConnected(true);
                    RxBus.getInstance().post(new DeviceAttachedEvent());
                    // 接收到存储设备插入广播
                    KLog.e("ConnectReceiver", "onReceive: 接收到存储设备插入广播");

                }).start();

                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:

                new Thread(() -> {
                    SaveUtils.setIsConnected(false);
                    // "device" is the key UsbManager.EXTRA_DEVICE names; a missing extra yields a
                    // null device in the event.
                    UsbDevice device = intent.getParcelableExtra("device");
                    RxBus.getInstance().post(new DeviceDetachedEvent(device));

                    // 接收到存储设备拔出广播
                    KLog.e("ConnectReceiver", "onReceive: 接收到存储设备拔出广播");
                }).start();
                break;
            default:
                break;

        }

    }
}
