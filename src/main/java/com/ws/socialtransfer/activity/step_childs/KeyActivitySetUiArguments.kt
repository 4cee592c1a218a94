/*
 * Shows the link-to-web hint after UI setup, unless the transfer business type is 2.
 */
package com.ws.socialtransfer.activity.step_childs

import android.view.View
import android.widget.TextView
import com.ws.socialtransfer.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import mt.cydalin.baselibrary.utils.SaveUtils

fun KeyActivity.showLinkWebAfterSetUi(scope: CoroutineScope) {
    // Throws CancellationException if the scope's job is no longer active, so the view is not
    // touched after cancellation.
    scope.ensureActive()
    if (SaveUtils.isTransBusiness() != 2) {
        requireView().findViewById<TextView>(R.id.tvToLinkWeb).visibility = View.VISIBLE //tv提示用户 跳转web端
    }
}
