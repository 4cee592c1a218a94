/*
 * Shows the remaining transfer time on the current screen when that screen is the transferring
 * fragment.
 */
package com.ws.socialtransfer.activity.step_childs

import com.ws.socialtransfer.R
import com.ws.socialtransfer.fragment.TransferingFragment
import mt.cydalin.baselibrary.utils.TimeUtil
import mt.cydalin.baselibrary.utils.UIUtils

private fun TransferActivity.updateRemainingTime() {
    val currentF = currentFragment
    // Any other fragment is left unchanged.
    if (currentF is TransferingFragment) {
        // transferTime, in seconds, is formatted and placed into the remaining_time string.
        val strTime =
            UIUtils.getString(R.string.remaining_time, TimeUtil.formatSecondToTimeStr(transferTime))
        currentF.showRemainingTime(strTime)
    }
}
