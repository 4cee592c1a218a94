/*
 * Payment callbacks: plain notifications, an Int code, and a Purchase handoff.
 */
package com.cydalin.wutsapper.billing.event

import com.android.billingclient.api.Purchase

interface OnPayListener {
    fun onFinishPay()
    fun onHandleCode(code: Int)
    fun onPostPayInfo()
    fun outRetryNum(purchase: Purchase)
}
