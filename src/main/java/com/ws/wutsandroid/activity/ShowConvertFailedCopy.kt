/*
 * Shows the parse error page with the convert_failed text, logging any exception from loading the
 * string or showing the page instead of letting it propagate.
 */
package com.ws.wutsandroid.activity

        internal fun com.ws.wutsandroid.activity.ParseKeyToAndActivity.showConvertFailedCopy() {
            try {
                val string = mt.cydalin.baselibrary.utils.UIUtils.getString(com.ws.wutsandroid.R.string.convert_failed)
                this.showErrorPage(string, com.ws.wutsandroid.activity.ParseKeyToAndActivity.ParseErrorType.Parse)
            } catch (e : Exception) {
                mt.cydalin.baselibrary.utils.klog.KLog.e(this.TAG, "copyMediaDirToWA fail $e")
            }
        }
