/*
 * Shows the viewWaBigGif row only while hasStickerDB is true, and otherwise hides it with GONE so
 * it takes no layout space.
 */
package com.ws.socialtransfer.billing

import android.view.View
import android.widget.RelativeLayout
import com.ws.socialtransfer.R

private suspend fun BillingActivity.updateWaBigGifVisibility() {
    requireView().findViewById<RelativeLayout>(R.id.viewWaBigGif).visibility = if (hasStickerDB) View.VISIBLE else View.GONE
}
