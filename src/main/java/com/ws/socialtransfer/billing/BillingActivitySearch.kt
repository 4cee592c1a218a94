/*
 * Fills the transfer screen with finished search results. It clears isSearching and shows the call
 * log row only when callLogCount is positive. It then hides the nine progress circles, writes the
 * nine counts from gendbcount into their text views, and finally closes the loading dialog.
 */
package com.ws.socialtransfer.billing

import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import com.ws.socialtransfer.R
import kotlinx.coroutines.isActive
import mt.cydalin.baselibrary.widget.CircleProgressBar
import kotlin.coroutines.coroutineContext

internal suspend fun BillingActivity.updateSearchCounts(
    gendbcount: LongArray,
) {
    // isSearching is cleared before the active check, so even a cancelled caller leaves the search
    // marked as ended.
    isSearching = false
    coroutineContext.run {
        // A cancelled coroutine returns here without touching any view, and the loading dialog is
        // left open.
        if (!isActive) return
        val root = requireView()
        // The call log checkbox is ticked exactly when its row is shown; a count of 0 both hides
        // the row and unticks the box.
        root.findViewById<RelativeLayout>(R.id.viewTransCallLogs).visibility = if (callLogCount > 0L) View.VISIBLE else View.GONE
        root.findViewById<CheckBox>(R.id.cbCheckTransCallLogs).isChecked = callLogCount > 0L
        root.findViewById<CircleProgressBar>(R.id.cp_trans_text).visibility = View.GONE
        root.findViewById<CircleProgressBar>(R.id.cp_transfer_photo).visibility = View.GONE
        root.findViewById<CircleProgressBar>(R.id.cp_transfer_audio).visibility = View.GONE
        root.findViewById<CircleProgressBar>(R.id.cp_transfer_video).visibility = View.GONE
        root.findViewById<CircleProgressBar>(R.id.cp_transfer_file).visibility = View.GONE
        root.findViewById<CircleProgressBar>(R.id.cp_transfer_emoji).visibility = View.GONE
        root.findViewById<CircleProgressBar>(R.id.cp_transfer_location).visibility = View.GONE
        root.findViewById<CircleProgressBar>(R.id.cp_transfer_animated_gif).visibility = View.GONE
        root.findViewById<CircleProgressBar>(R.id.cp_transfer_voice_notes).visibility = View.GONE
        // gendbcount must hold at least nine entries, in the order text, photo, audio, video,
        // file, emoji, location, animated GIF, voice notes; a shorter array throws here.
        root.findViewById<TextView>(R.id.tv_trans_text).text = "" + gendbcount[0]
        root.findViewById<TextView>(R.id.tv_transfer_photo).text = "" + gendbcount[1]
        root.findViewById<TextView>(R.id.tv_transfer_audio).text = "" + gendbcount[2]
        root.findViewById<TextView>(R.id.tv_transfer_video).text = "" + gendbcount[3]
        root.findViewById<TextView>(R.id.tv_transfer_file).text = "" + gendbcount[4]
        root.findViewById<TextView>(R.id.tv_transfer_emoji).text = "" + gendbcount[5]
        root.findViewById<TextView>(R.id.tv_transfer_location).text = "" + gendbcount[6]
        root.findViewById<TextView>(R.id.tv_transfer_animated_gif).text = "" + gendbcount[7]
        root.findViewById<TextView>(R.id.tv_transfer_voice_notes).text = "" + gendbcount[8]
        dismissLoadingDialog()
    }
}
