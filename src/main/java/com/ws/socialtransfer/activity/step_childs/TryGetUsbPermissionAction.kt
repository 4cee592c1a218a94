/*
 * Asks for USB access to each device attached right now. It gets the UsbManager from the host
 * activity and stores it in ConnectActivity.mUsbManager. When at least one device is present, it
 * records an analytics event and calls requestPermission for each device with a PendingIntent that
 * wraps a USB_PERMISSION broadcast. The result comes back later through that broadcast. When no
 * manager is available, it only writes a log entry.
 */
package com.ws.socialtransfer.activity.step_childs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Build

import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

class TryGetUsbPermissionAction(private val activity: ConnectActivity) {
    fun run() {
        KLog.i(activity.TAG, "tryGetUsbPermission--income")

        // The nullable cast turns a missing service into null instead of an exception, and the
        // check at the end reports that case.
        activity.mUsbManager =
            activity.requireActivity().getSystemService(Context.USB_SERVICE) as UsbManager?
        activity.mUsbManager?.let {
            val deviceList = it.deviceList
            // An empty device list skips both the analytics event and every request.
            if (deviceList != null && deviceList.size > 0) {
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Device_Connect,
                    AppAnalytics.Connect_Usb_Device_Request
                )
                KLog.d("tryGetUsbPermission--device count:${deviceList.size}")
                // ask for permission on every attached device
                for (entry in deviceList.entries) {
                    val intent = Intent("com.android.example.USB_PERMISSION")
                    val pendingIntent: PendingIntent
                    // Up to Android 11 (R), this builds a broadcast PendingIntent with no flags.
                    // Newer versions need an explicit mutability flag, so they use
                    // createPendingIntent on the activity.
                    pendingIntent = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                        PendingIntent.getBroadcast(
                            activity.context,
                            0,
                            intent,
                            0
                        )

                    } else {
                        activity.createPendingIntent(intent)
                    }
                    it.requestPermission(entry.value, pendingIntent)
                }
            }
        }
        // This check runs after the loop too, but it only logs when no manager was obtained.
        if (activity.mUsbManager == null) {
            KLog.i(activity.TAG, "tryGetUsbPermission get mUsbManager fail,mUsbManager is empty")
        }
    }
}
