/*
 * Click handler that closes the dialog, saves a successful result under the current key and posts
 * message 259 with true after 200 ms, matching the success branch of checkIsAllFileFinishAndDeal.
 */
package com.ws.socialtransfer.activity.step_childs.merge_data

import android.os.Message
import android.view.View
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils

class DismissAndSendResultClickListener(private val activity: TransferToAndActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val loadingDialog = activity.mDialog
        loadingDialog?.dismiss()
        val key = SaveInstanceUtil.getInstance().keyUuid
        SaveUtils.saveMergeToAndTransResult(true, key)
        val message = Message()
        message.what = 259
        message.obj = true
        activity.handler?.sendMessageDelayed(message, 200)
    }
}
