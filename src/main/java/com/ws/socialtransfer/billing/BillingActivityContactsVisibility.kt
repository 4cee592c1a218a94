/*
 * Shows the contacts row according to the shared showContact flag, and shows the tvWaBigGif label
 * when either that flag or hasStickerDB is true.
 */
package com.ws.socialtransfer.billing

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ws.socialtransfer.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.jvm.internal.Ref

private suspend fun BillingActivity.updateContactsVisibility(
    scope: CoroutineScope, showContact: Ref.BooleanRef
) {
    // If the scope has been cancelled, this throws before any view is changed.
    scope.ensureActive()
    requireView().findViewById<RelativeLayout>(R.id.viewTransContacts).visibility = if (showContact.element) View.VISIBLE else View.GONE
    if (hasStickerDB || showContact.element) {
        requireView().findViewById<TextView>(R.id.tvWaBigGif).visibility = View.VISIBLE
    } else {
        requireView().findViewById<TextView>(R.id.tvWaBigGif).visibility = View.GONE
    }
}
