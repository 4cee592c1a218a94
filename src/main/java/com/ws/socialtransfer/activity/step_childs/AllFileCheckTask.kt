/*
 * Returns the activity's checkAllFileIsOk result unchanged, adding no logic.
 */
package com.ws.socialtransfer.activity.step_childs

class AllFileCheckTask(private val activity: TransferActivity) {

    fun execute(): Boolean {
        return activity.checkAllFileIsOk()
    }
}
