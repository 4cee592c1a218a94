/*
 * Delegates entirely to the activity's tipSpace method; nothing else happens here.
 */
package com.ws.wutsandroid.activity

/**
 *
 * desc   : 加密提示；
 */

fun encryptTip(activity: ParseKeyToAndActivity) {
    activity.tipSpace()
}
