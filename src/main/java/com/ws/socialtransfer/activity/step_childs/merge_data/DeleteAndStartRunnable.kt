/*
 * Shows the deleting-data loading dialog, then launches deleteAndStartWork in the activity's own
 * scope, so run returns before that work ends.
 */
package com.ws.socialtransfer.activity.step_childs.merge_data

import com.ws.socialtransfer.R
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.utils.UIUtils

class DeleteAndStartRunnable(private val activity: TransferToAndActivity) : Runnable {
    override fun run() {
        activity.showLoadingDialog(UIUtils.getString(R.string.deleting_data))
        activity.launch {
            deleteAndStartWork(activity)
        }
    }
}
