/*
 * A RequestCallBack<Boolean> that dismisses the custom dialog on success and on error alike,
 * ignoring the result value and the error details.
 */
package com.ws.socialtransfer.activity.step_childs

import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.widget.ViewDialogUtils

internal class KeyImageChooseScanFragmentSetUIArgumentsCallback() : RequestCallBack<Boolean> {
    override fun success(result: Boolean) {
        ViewDialogUtils.getInstance().dismissCustomDialog()
    }

    override fun onError(str: String?, code: Int) {
        ViewDialogUtils.getInstance().dismissCustomDialog()
    }
}
