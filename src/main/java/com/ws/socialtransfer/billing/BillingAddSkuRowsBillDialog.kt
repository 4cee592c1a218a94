/*
 * Passes every billing response code to showBillDialogFirst, since the when has only an else
 * branch.
 */
package com.ws.socialtransfer.billing

import com.android.billingclient.api.BillingResult

fun BillingActivity.billingAddSkuRowsBillDialog(billingResult: BillingResult) {
    when(billingResult.responseCode){
        else->{
            showBillDialogFirst(billingResult.responseCode)
        }
    }
}
