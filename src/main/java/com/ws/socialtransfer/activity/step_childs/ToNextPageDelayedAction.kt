/*
 * Waits two seconds in the caller's coroutine, then runs ToNextPageMainAction on the main
 * dispatcher.
 */
package com.ws.socialtransfer.activity.step_childs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ToNextPageDelayedAction(private val activity: ConnectActivity) {
    suspend fun run() {
        delay(2000)
        withContext(Dispatchers.Main) {
            ToNextPageMainAction(activity).run()
        }
    }
}
