/*
 * Sets the parse_progressbar wheel to mProgress divided by ten, using float division, so 755 gives
 * 75.5.
 */
package com.ws.wutsandroid.activity

import com.ws.wutsandroid.R
import mt.cydalin.baselibrary.widget.ProgressWheel

/**
 *
 * desc   : 完成所有工作进度条；
 */

fun finishAllWorkProgress(activity: ParseKeyToAndActivity) {
    val progressWheel = activity.findViewById<ProgressWheel>(R.id.parse_progressbar)
    progressWheel.setProgress(activity.mProgress / 10.toFloat())
}
