/*
 * Shows the error page of type NoSpacesAndroid, with a localized message that includes the
 * formatted storage size.
 */
package com.ws.socialtransfer.activity.step_childs

import com.ws.socialtransfer.R
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.UIUtils

fun TransferActivity.showNoSpaceError(storeageSize: Long) {
    var text = UIUtils.getString(
        R.string.out_storage,
        FileUtils.fileLengthFormat(storeageSize)
    )!!
    showErrorPage(text, TransferActivity.TransferFailType.NoSpacesAndroid)
}
