/*
 * Displays the convert_failed string as a Parse-type error page; any exception raised while doing
 * so is logged under TAG and swallowed.
 */
package com.ws.wutsandroid.activity

    internal fun com.ws.wutsandroid.activity.ParseKeyToAndActivity.showConvertFailedRetry() {
        try {
            val string = mt.cydalin.baselibrary.utils.UIUtils.getString(com.ws.wutsandroid.R.string.convert_failed)
            this.showErrorPage(string, com.ws.wutsandroid.activity.ParseKeyToAndActivity.ParseErrorType.Parse)
        } catch (e : Exception) {
            mt.cydalin.baselibrary.utils.klog.KLog.e(this.TAG, "showErrorPage fail $e")
        }
    }
