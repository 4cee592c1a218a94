/*
 * Shows the activity's error page with the space-tips text, tagged with the NoSpacesAndroid
 * failure type.
 */
package com.ws.socialtransfer.activity.step_childs

import com.ws.socialtransfer.R
import mt.cydalin.baselibrary.utils.UIUtils

class SpaceTipsErrorTask(private val activity: TransferActivity) {

    fun execute() {
        val error = UIUtils.getString(R.string.space_tips)
        activity.showErrorPage(error, TransferActivity.TransferFailType.NoSpacesAndroid)
    }
}
