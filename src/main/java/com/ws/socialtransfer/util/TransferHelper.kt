package com.ws.socialtransfer.util

import android.app.Activity
import android.app.Dialog
import com.ws.socialtransfer.R
import dialog.ConfirmDialogHelper
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.utils.UIUtils

/**
 * Asks before a running transfer is left: requestBackupData shows "stop the transfer?" and, when
 * the user stops it, reports the reason text to the callback (onError when there is no page to
 * ask on). stopTransfer closes the question when the transfer page goes away.
 */
class TransferHelper private constructor() {

    private var dialog: Dialog? = null

    fun requestBackupData(activity: Activity?, callBack: RequestCallBack<String>) {
        if (activity == null || activity.isFinishing) {
            callBack.onError("no page to ask on", -1)
            return
        }
        dialog = ConfirmDialogHelper.showDialog(
            activity, dialog,
            UIUtils.getString(R.string.transfer_stop_ask),
            UIUtils.getString(R.string.cancel),
            UIUtils.getString(R.string.transfer_stop),
            { dialog?.dismiss() },
            {
                dialog?.dismiss()
                callBack.success("user stopped the transfer")
            }
        )
    }

    fun stopTransfer() {
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        private val instance = TransferHelper()

        @JvmStatic
        fun getInstance(): TransferHelper = instance
    }
}
