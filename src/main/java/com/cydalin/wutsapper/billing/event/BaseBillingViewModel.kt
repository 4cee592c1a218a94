/*
 * Abstract billing contract: setup, product querying, buying a sku and teardown.
 */
package com.cydalin.wutsapper.billing.event

import android.app.Activity

abstract class BaseBillingViewModel(activity: Activity) {
    abstract fun create()

    abstract fun requestProductData()
    abstract fun purchase(sku: String)
    abstract fun destroy()
}
