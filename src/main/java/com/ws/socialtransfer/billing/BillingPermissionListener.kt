/*
 * Handles the outcome of a permission request for BillingActivity: a grant rechecks the selections
 * through checkIsAllChecked, and a denial unticks the contacts checkbox.
 */
package com.ws.socialtransfer.billing

import android.widget.CheckBox
import com.ws.socialtransfer.R
import mt.cydalin.baselibrary.baseui.IBaseActivity
import permission.PermissionCallback

class BillingPermissionListener(private val billingActivity: BillingActivity) : PermissionCallback {
    override fun onGranted(permissions: List<String>, neverAskAgain: Boolean) {
        billingActivity.checkIsAllChecked()
    }

    override fun onDenied(permissions: List<String>, neverAskAgain: Boolean) {
        // The contacts checkbox is always unticked. The no-permission dialog appears only when the
        // denial is permanent and the host activity is an IBaseActivity.
        billingActivity.requireView().findViewById<CheckBox>(R.id.cbCheckTransContacts).isChecked = false
        (billingActivity.activity as? IBaseActivity)?.let {
            if (neverAskAgain) it.showNoPermissionDialog()
        }
    }

}
