/*
 * Handles the answer from the key-decode failure dialog: true retries on the same page, false
 * opens a guide screen. Each outcome dismisses the custom dialog first, and success also logs
 * events through the fragment's sendEvent.
 */
package com.ws.socialtransfer.activity.step_childs

import android.content.Intent
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.GuideCrypt1564keyActivity
import com.ws.socialtransfer.activity.GuideCrypt15ScreenShootActivity
import com.ws.socialtransfer.views.GjySerialnumberLayout
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.widget.ViewDialogUtils

internal class KeyImageChooseScanFragmentKeyDecodeFailCallback(
    private val isFromEnter: Boolean,
    private val fragment: KeyImageChooseScanFragment
) : RequestCallBack<Boolean> {
    override fun success(result: Boolean) {
        ViewDialogUtils.getInstance().dismissCustomDialog()
        if (result) {
            // A scan retry clears the key field and reopens the image chooser. An enter retry
            // clears the field and puts focus back on its first box so typing can start again.
            if (!isFromEnter) {
                fragment.sendEvent("Fail_Page", "Retry")
                fragment.requireView().findViewById<GjySerialnumberLayout>(R.id.viewBitKey).clear()
                fragment.requestToChooseImage()
            } else {
                fragment.requireView().findViewById<GjySerialnumberLayout>(R.id.viewBitKey).clear()
                fragment.requireView().findViewById<GjySerialnumberLayout>(R.id.viewBitKey)
                    .firstEditText?.let { e ->
                        e.isFocusable = true
                        e.isFocusableInTouchMode = true
                        e.requestFocus()
                    }
            }
        } else {
            // needSendKeyboardEvent selects the screenshot guide, otherwise the 64-key guide;
            // either way Generate_Key is logged.
            if (fragment.needSendKeyboardEvent) {
                fragment.startActivity(
                    Intent(
                        fragment.activity,
                        GuideCrypt15ScreenShootActivity::class.java
                    )
                )
            } else {
                fragment.startActivity(
                    Intent(
                        fragment.activity,
                        GuideCrypt1564keyActivity::class.java
                    )
                )
            }
            fragment.sendEvent("Fail_Page", "Generate_Key")
        }
        val t = fragment.tryFailTime
        // Three_Fail_Page is logged only when tryFailTime is exactly 3, not for higher counts.
        if (t == 3) {
            fragment.sendEvent("Three_Fail_Page", "")
        }
    }

    /**
     * Errors only dismiss the dialog, with no navigation and no event.
     */
    override fun onError(str: String?, code: Int) {
        ViewDialogUtils.getInstance().dismissCustomDialog()
    }
}
