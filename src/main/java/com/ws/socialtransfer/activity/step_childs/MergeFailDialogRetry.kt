/*
 * After a merge failure, asks the user whether to end with a failed result or go on with the
 * transfer.
 */
package com.ws.socialtransfer.activity.step_childs

import android.view.View
import com.ws.socialtransfer.R
import kotlin.jvm.internal.Ref
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

private fun TransferActivity.showMergeFailDialog(
    result: Ref.BooleanRef,
    startTimeOfStep3: Long
) {
    showDialog(UIUtils.getString(R.string.merge_fail_continue_dialog),
        UIUtils.getString(R.string.no),
        UIUtils.getString(R.string.continues),
        View.OnClickListener {
            mDialog?.dismiss()
            // Only the "no" button clears the caller's shared flag, so the caller can see this
            // choice.
            result.element = false
            KLog.d(TAG, "merge fail,to fail result。")
            transferMergeFail()
        },
        View.OnClickListener {
            mDialog?.dismiss()
            KLog.d(TAG, "merge fail,to continue to transfer。")
            // Clears the stored merge flag before restarting the transfer from the step 3 start
            // time.
            SaveUtils.saveNeedMergeIosData(false)
            transferStartToIos(startTimeOfStep3)
        })
}
