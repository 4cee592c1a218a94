/*
 * Shows the activity's transferTime as remaining-time text on the transfer screen. It does nothing
 * when no fragment is current or the current one is another type.
 */
package com.ws.socialtransfer.activity.step_childs

import com.ws.socialtransfer.R
import com.ws.socialtransfer.fragment.TransferingFragment
import mt.cydalin.baselibrary.utils.TimeUtil
import mt.cydalin.baselibrary.utils.UIUtils

class RemainingTimeUpdateTask(private val activity: TransferActivity) {

    fun execute() {
        if (activity.currentFragment != null && activity.currentFragment is TransferingFragment) {
            val fragment = activity.currentFragment as TransferingFragment
            // transferTime is formatted as a count of seconds.
            fragment.showRemainingTime(UIUtils.getString(R.string.remaining_time, TimeUtil.formatSecondToTimeStr(activity.transferTime)))
        }
    }
}
