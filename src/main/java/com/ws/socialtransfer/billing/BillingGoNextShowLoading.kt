/*
 * Shows the loading dialog by delegating to showLoadingDialog and does nothing else.
 */
package com.ws.socialtransfer.billing

fun BillingActivity.billingGoNextShowLoading() {
    showLoadingDialog()
}
