/*
 * Hides the loading dialog, then opens the ConnectSelect step with an empty Bundle.
 */
package com.ws.socialtransfer.billing

import android.os.Bundle
import com.ws.socialtransfer.activity.AllStepActivity

fun BillingActivity.billingGoNextRetryToNext() {
    dismissLoadingDialog()
    toNextPage(AllStepActivity.StepPage.ConnectSelect, Bundle())
}
