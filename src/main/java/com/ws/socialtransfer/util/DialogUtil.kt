package com.ws.socialtransfer.util

import android.app.Activity
import android.view.View
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.widget.ViewDialogUtils

/**
 * The app's one custom dialog (the update prompt, the connect-failed notice) through the shared
 * ViewDialogUtils slot: showing one replaces the one shown before.
 */
class DialogUtil private constructor() {

    fun showDialog(view: View, activity: Activity, cancelable: Boolean) {
        ViewDialogUtils.getInstance().showCustomDialog(view, activity, cancelable)
    }

    fun dismissDialog() {
        ViewDialogUtils.getInstance().dismissCustomDialog()
    }

    /** The "could not connect the iPhone" notice; its button runs onConfirm. */
    fun showConnectFailedDialog(activity: Activity, onConfirm: () -> Unit) {
        ViewDialogUtils.getInstance().showConnectFailedDialog(false, "", "", "", activity, object : RequestCallBack<Boolean> {
            override fun success(t: Boolean?) {
                onConfirm()
            }

            override fun onError(msg: String?, code: Int) {
            }
        })
    }

    companion object {
        private val instance = DialogUtil()

        @JvmStatic
        fun getInstance(): DialogUtil = instance
    }
}
