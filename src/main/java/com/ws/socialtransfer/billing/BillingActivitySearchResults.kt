/*
 * Applies finished search results to the activity's views, then closes the loading dialog.
 */
package com.ws.socialtransfer.billing

import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import com.ws.socialtransfer.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import mt.cydalin.baselibrary.widget.CircleProgressBar

private suspend fun BillingActivity.updateSearchResults(scope: CoroutineScope) {
    // isSearching is cleared before the activity check. If the scope is no longer active, the flag
    // still ends up false, but the function returns without touching any view or dismissing the
    // dialog.
    isSearching = false
    if (!scope.isActive) return
    // The call-log row and its checkbox use the same test. With callLogCount 3 the row shows and
    // is checked; with 0 it is hidden and unchecked.
    findViewById<RelativeLayout>(R.id.viewTransCallLogs).visibility = if (callLogCount > 0) View.VISIBLE else View.GONE
    findViewById<CheckBox>(R.id.cbCheckTransCallLogs).isChecked = callLogCount > 0
    // All nine category progress spinners are hidden once searching stops.
    findViewById<CircleProgressBar>(R.id.cp_trans_text).visibility = View.GONE
    findViewById<CircleProgressBar>(R.id.cp_transfer_photo).visibility = View.GONE
    findViewById<CircleProgressBar>(R.id.cp_transfer_audio).visibility = View.GONE
    findViewById<CircleProgressBar>(R.id.cp_transfer_video).visibility = View.GONE
    findViewById<CircleProgressBar>(R.id.cp_transfer_file).visibility = View.GONE
    findViewById<CircleProgressBar>(R.id.cp_transfer_emoji).visibility = View.GONE
    findViewById<CircleProgressBar>(R.id.cp_transfer_location).visibility = View.GONE
    findViewById<CircleProgressBar>(R.id.cp_transfer_animated_gif).visibility = View.GONE
    findViewById<CircleProgressBar>(R.id.cp_transfer_voice_notes).visibility = View.GONE
    // Counts are reset to "0" only when messageCount is zero; otherwise the labels keep whatever
    // text they already hold.
    if (messageCount == 0L) {
        findViewById<TextView>(R.id.tv_trans_text).text = "0"
        findViewById<TextView>(R.id.tv_transfer_photo).text = "0"
        findViewById<TextView>(R.id.tv_transfer_audio).text = "0"
        findViewById<TextView>(R.id.tv_transfer_video).text = "0"
        findViewById<TextView>(R.id.tv_transfer_file).text = "0"
        findViewById<TextView>(R.id.tv_transfer_emoji).text = "0"
        findViewById<TextView>(R.id.tv_transfer_location).text = "0"
        findViewById<TextView>(R.id.tv_transfer_animated_gif).text = "0"
        findViewById<TextView>(R.id.tv_transfer_voice_notes).text = "0"
    }
    dismissLoadingDialog()
}
