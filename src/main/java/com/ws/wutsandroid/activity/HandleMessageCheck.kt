/*
 * Counts one more check, suspends 2.5 seconds, then shows the WhatsApp install error on
 * Dispatchers.Main.
 */
package com.ws.wutsandroid.activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 *
 * desc   : 处理方法；
 */

suspend fun handleMessageCheck(activity: ParseKeyToAndActivity) {
    activity.hadCheckTime += 1
    delay(2500)
    withContext(Dispatchers.Main){
        showWhatsAppUninstallError(activity)
    }
}
