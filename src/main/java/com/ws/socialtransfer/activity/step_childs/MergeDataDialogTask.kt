/*
 * Asks the user, through the activity's two-button dialog, what to do with data from an earlier
 * transfer whose time appears in the message. Each listener first dismisses the dialog. The first
 * then calls deleteAndStart. The second saves a merge result of true for the current key UUID and
 * posts a delayed handler message. Both report the click to analytics.
 */
package com.ws.socialtransfer.activity.step_childs

import android.os.Message
import android.view.View
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.ws.socialtransfer.R
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import java.text.SimpleDateFormat
import java.util.Locale

class MergeDataDialogTask(private val transferTime: Long, val activity: TransferActivity) {

    fun execute() {
        // transferTime is read as epoch milliseconds and shown in the device's default time zone.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(transferTime)
        activity.showDialog(String.format(UIUtils.getString(R.string.merge_data_has_data), time), UIUtils.getString(R.string.no),
                UIUtils.getString(R.string.yes), View.OnClickListener { view ->
            activity.mDialog?.dismiss()
            activity.deleteAndStart()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }, View.OnClickListener { view ->
            activity.mDialog?.dismiss()
            SaveUtils.saveMergeToAndTransResult(true, SaveInstanceUtil.getInstance().keyUuid)
            val message = Message().apply {
                what = 4099
                obj = true
            }
            // If mHandler is null, the safe call skips sending and nothing is posted.
            activity.mHandler?.sendMessageDelayed(message, 200)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        })
    }
}
