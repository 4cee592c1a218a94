/*
 * Waits 300 ms, then shows the soft keyboard on the main thread for the focused field in the
 * viewBitKey layout. It skips this if input is already showing, the coroutine was cancelled, or no
 * field has focus.
 */
package com.ws.socialtransfer.activity.step_childs

import com.ws.socialtransfer.R
import com.ws.socialtransfer.views.GjySerialnumberLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.utils.ToolUtil

internal suspend fun KeyImageChooseScanFragment.showSoftInputAfterDelay() {
    delay(300)
    withContext(Dispatchers.Main) {
        if (!isShowingInput && isActive) {
            requireView().findViewById<GjySerialnumberLayout>(R.id.viewBitKey).focusedEditText?.let { e ->
                ToolUtil.showSoftInput(
                    e
                )
            }
        }
    }
}
