/*
 * Ends a successful OTG connection. If the activity is not detached, it logs an analytics event
 * and moves to the StartTransfer step with an empty Bundle.
 */
package com.ws.socialtransfer.activity.step_childs

import android.os.Bundle

import com.ws.socialtransfer.activity.AllStepActivity

import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics

class ToNextPageMainAction(private val activity: ConnectActivity) {
    fun run() {
        if(!activity.isDetachConnect){
            activity.sendEvent(AppAnalytics.Home_Action, "Connect_OTG_Success")
            activity.toNextPage(AllStepActivity.StepPage.StartTransfer, Bundle())
        }
        // This runs even when the activity is detached, so the connection page always resets to
        // WaitDevice.
        activity.onFragmentCallback(ConnectActivity.ConnectionPage.WaitDevice, "")
    }
}
