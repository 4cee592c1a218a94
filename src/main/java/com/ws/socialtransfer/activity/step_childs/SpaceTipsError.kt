/*
 * Shows the error page with the space tips message and the NoSpacesAndroid failure type.
 */
package com.ws.socialtransfer.activity.step_childs

import com.ws.socialtransfer.R
import mt.cydalin.baselibrary.utils.UIUtils

private fun TransferActivity.showSpaceTipsError() {
    val errorMsg= UIUtils.getString(R.string.space_tips)
    showErrorPage(errorMsg, TransferActivity.TransferFailType.NoSpacesAndroid)
}
