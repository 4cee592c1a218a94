/*
 * Completes parsing: sets the progress wheel to 99, reports the finish to analytics, opens
 * GuideToAndActivity with is_can_connect set to true, and closes this activity so back does not
 * return here.
 */
package com.ws.wutsandroid.activity

internal fun com.ws.wutsandroid.activity.ParseKeyToAndActivity.finishAllWorkAndGoToGuide() {
        mt.cydalin.baselibrary.widget.ProgressWheel::class.java.cast(this.findViewById<mt.cydalin.baselibrary.widget.ProgressWheel>(com.ws.wutsandroid.R.id.parse_progressbar))!!.setProgress(99f)
        tracking.AnalyticsTracker.onParseFinished()
        val intent = android.content.Intent(getApplicationContext(), GuideToAndActivity::class.java)
        intent.putExtra("is_can_connect", true)
        this.startActivity(intent)
        this.finish()
    }
