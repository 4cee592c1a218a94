/*
 * Makes the AI chat view visible only while the ticker's scope is still active, then clears the
 * activity's timer job in every case.
 */
package com.cydalin.userinfo.activity

import android.view.View
import android.widget.ImageView
import com.cydalin.userinfo.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class AiChatViewTimeTickerHandler(
    private val scope: CoroutineScope,
    private val activity: UserCenterActivity,
) {
    fun invokeSuspend() {
        if (scope.isActive) {
            activity.findViewById<ImageView>(R.id.viewAIChat).visibility = View.VISIBLE
        }
        setAiChatTimerJob(activity, null)
    }
}
