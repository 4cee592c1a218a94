/*
 * Handles the result of the launched Uri-permission activity. Only RESULT_OK is acted on; any
 * other result code does nothing.
 */
package com.ws.wutsandroid.activity

import android.app.Activity
import android.content.Intent
import mt.cydalin.baselibrary.base.ILaunchActivityResultCallback

/**
 *
 * desc   : 调用 Uri 权限；
 */

class CallUriPermissionResultCallback(private val activity: ParseKeyToAndActivity) :
ILaunchActivityResultCallback {
    override fun onResult(resultCode: Int, data: Intent?) {
        // On success the result is passed to openUriPermissionChannel with request code 9011, and
        // its boolean answer picks the next step: handler message 1006 if true, or noPermission()
        // if false.
        if (resultCode == Activity.RESULT_OK) {
            val isGet = activity.openUriPermissionChannel.handleActivityResult(
                9011,
                resultCode,
                data,
                activity
            )
            if (isGet) {
                activity.mHandler.sendEmptyMessage(1006)
            } else {
                activity.noPermission()
            }
        }
    }
}
