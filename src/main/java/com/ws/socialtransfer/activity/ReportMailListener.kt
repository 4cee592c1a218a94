/*
 * Callback for a report mail send. Failures are only logged, with the sender address and the error
 * message. Success sets the crypt15_report flag in SaveUtils.
 */
package com.ws.socialtransfer.activity

import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.mail.Mail
import mt.cydalin.baselibrary.utils.mail.MailSender

internal class ReportMailListener(private val mail: Mail) : MailSender.OnMailSendListener {
    override fun onError(e: Throwable) {
        KLog.e("BaseConnectSend", "onError: fromAddress--" + mail.fromAddress)
        KLog.e("BaseConnectSend", "sendReport--onError: " + e.localizedMessage)
    }

    override fun onSuccess() {
        KLog.e("BaseConnectSend", "sendReport--onSuccess: send Mail Success")
        // Only success writes the flag, so a failed send leaves it as it was.
        SaveUtils.getInstance(UIUtils.getContext()).putBoolean("crypt15_report", true)
    }
}
