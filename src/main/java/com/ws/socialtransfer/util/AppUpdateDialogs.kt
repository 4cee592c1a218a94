package com.ws.socialtransfer.util

import android.app.Activity
import android.view.View
import mt.cydalin.baselibrary.widget.ViewDialogUtils

/**
 * The in-app update prompt: shows the given view as the app's custom dialog and closes it.
 */
class AppUpdateDialogs private constructor() {

    fun show(view: View, activity: Activity, cancelable: Boolean) {
        ViewDialogUtils.getInstance().showCustomDialog(view, activity, cancelable)
    }

    fun dismiss() {
        ViewDialogUtils.getInstance().dismissCustomDialog()
    }

    companion object {
        private val instance = AppUpdateDialogs()

        @JvmStatic
        fun getInstance(): AppUpdateDialogs = instance
    }
}
