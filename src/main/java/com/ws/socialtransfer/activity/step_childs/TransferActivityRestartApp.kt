/*
 * Exposes the activity's app restart as an extension function.
 */
package com.ws.socialtransfer.activity.step_childs

fun TransferActivity.restartAppAfterFinish() {
    restartApp()
}
