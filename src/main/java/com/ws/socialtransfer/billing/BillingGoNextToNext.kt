/*
 * Hides the loading dialog, sends a BillingToNext event under Home_Action, then opens the
 * ConnectSelect step with an empty Bundle.
 */
package com.ws.socialtransfer.billing

import android.os.Bundle
import com.ws.socialtransfer.activity.AllStepActivity
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics

fun BillingActivity.billingGoNextToNext() {
    dismissLoadingDialog()
    sendEvent(AppAnalytics.Home_Action, "BillingToNext")
    toNextPage(AllStepActivity.StepPage.ConnectSelect, Bundle())
}
