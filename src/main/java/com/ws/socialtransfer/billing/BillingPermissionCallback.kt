/*
 * Handles a permission result for the billing screen. A grant opens the contacts list, and a
 * permanent denial shows the no-permission dialog.
 */
package com.ws.socialtransfer.billing

import android.content.Intent
import com.ws.socialtransfer.activity.contacts.ContactsListActivity
import permission.PermissionCallback
import mt.cydalin.baselibrary.baseui.IBaseActivity

class BillingPermissionCallback(val billingActivity: BillingActivity) : PermissionCallback {
    override fun onDenied(permissions: List<String?>, permanentlyDenied: Boolean) {
        val activity = billingActivity.getActivity()
        // The dialog needs an IBaseActivity host, so a null or different activity skips it. A
        // denial that is not permanent does nothing.
        if (activity != null && activity is IBaseActivity) {
            if (permanentlyDenied) {
                activity.showNoPermissionDialog()
            }
        }
    }

    /**
     * Opens ContactsListActivity on any grant; neither the all flag nor the permission list is
     * checked.
     */
    override fun onGranted(permissions: List<String?>, all: Boolean) {
        billingActivity.startActivity(
            Intent(
                billingActivity.requireContext(),
                ContactsListActivity::class.java)
        )
    }
}
