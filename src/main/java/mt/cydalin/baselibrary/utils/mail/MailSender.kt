/*
 * Sends mail through SMTP settings read from AppKeyAndIdConfig and reports crash logs both by mail
 * and by an OSS log upload. sendMail builds and sends the message in an IO coroutine, then waits
 * for it in a Main coroutine that calls the listener. startDealCrash first marks the crash log as
 * pending. In release builds it then builds a subject, body and attachments from the crash log
 * bean, starts the upload and sends the mail. Only a successful upload clears the pending flag.
 */
package mt.cydalin.baselibrary.utils.mail

import java.io.File
import javax.mail.Transport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.osslog.taskimpl.LogUploadTask
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.klog.LogFileUtil
import ossconfig.OssCallback
import ossconfig.OssUploadType

object MailSender {

    /**
     * Returns the object itself, so Java callers can keep a getInstance() call style.
     */
    @JvmStatic
    fun getInstance(): MailSender = this

    /**
     * Java sees this as getIsTestModel(). It yields "DEBUG-" in debug builds and an empty string
     * otherwise, and serves as a subject prefix.
     */
    @get:JvmName("getIsTestModel")
    val isTestModel: String
        get() = if (UIUtils.isDebug()) {
            "DEBUG-"
        } else ""

    /**
     * Each call builds a new Mail whose recipient list holds exactly one address, read from
     * config.
     */
    fun getMail(isTest: Boolean): Mail {
        val mailBean = Mail()
        mailBean.mailServerHost = AppKeyAndIdConfig.getInstance().getSMTPHOST_TEAMS()
        mailBean.mailServerPort = AppKeyAndIdConfig.getInstance().getSMTPPORT_TEAMS()
        mailBean.fromAddress = AppKeyAndIdConfig.getInstance().getFROMADDRESS_TEAMS()
        mailBean.password = AppKeyAndIdConfig.getInstance().getPASSWORD_TEAMS()
        mailBean.toAddress = listOf(AppKeyAndIdConfig.getInstance().getTOTESTADDRESS_TEAMS())
        return mailBean
    }

    fun sendMail(mail: Mail, listener: OnMailSendListener? = null) {
        // When config has no mail set up, nothing is sent, yet the listener still gets onSuccess,
        // so callers carry on as if the mail went out.
        if (!AppKeyAndIdConfig.getInstance().isHasMail()) {
            listener?.onSuccess()
            return
        }
        //主要是完成了网络请求的操作，不要阻碍UI线程
        val response = GlobalScope.async(Dispatchers.IO) {
            // Both steps run inside async, so a MessagingException from building or sending is
            // stored in the Deferred and rethrown at await below.
            val message = MailUtil.createMailMessage(mail)
            Transport.send(message)
        }

        //线程将response回调到这个UI线程上来。
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // await suspends without blocking the main thread. Because of it, both callbacks
                // always run on the Main dispatcher.
                response.await() //得到异步请求的结果。
                listener?.onSuccess()
            } catch (e: Throwable) {
                KLog.e("MailSender", e.message)
                listener?.onError(e)
            }
        }
    }

    /**
     * Callbacks are invoked from a Main-dispatcher coroutine.
     */
    open interface OnMailSendListener {
        fun onSuccess()
        fun onError(e: Throwable)
    }

    /**
     * crash report
     */
    fun startDealCrash(logPath: String, emergency: String?) {
        // The flag is set even in debug builds, where nothing below runs, so there it stays true.
        OssUploadType.setCrashLogPending(true)
        if (!UIUtils.isDebug()) {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    var mail = getMail(false)
                    var crashLog = LogFileUtil.getCrashLogBean(logPath, emergency)
                    // Fields are joined with '#'. For example, version "1.2.0" and language "en"
                    // in a release build start the subject as "T#1.2.0#en# Crash CallBack#".
                    val subjects =
                        "${isTestModel}T#${UIUtils.versionName}#${ToolUtil.getDeviceDefaultLanguage()}" +
                                "# Crash CallBack" +
                                "#${SaveInstanceUtil.getInstance().country}#${ToolUtil.getPhoneBrand()}" +
                                "#${ToolUtil.getBuildVersion()}#${FileUtils.getTransAppName()}"
                    KLog.e("BaseConnectSend", "sendReport: subjects--$subjects")
                    mail.subject = subjects
                    KLog.e("BaseConnectSend", "sendReport: sendReportDesc:${crashLog.sb}")
                    mail.content = "crash callback:" + crashLog.sb
                    // Attachments are set only when the crash log lists files, which also makes
                    // fileList[0] in the size log present.
                    if (!crashLog.fileList.isNullOrEmpty()) {
                        mail.attachFiles = crashLog.fileList as List<File>
                        KLog.d("xcrash", "all file zip size ${FileUtils.getFileSize(crashLog.fileList!![0])}")
                    }
                    // The upload and the mail are independent, and the mail is sent whatever the
                    // upload result is.
                    val logUploadModel = LogUploadTask(object : OssCallback {
                        override fun onOssSuccess() {
                            OssUploadType.setCrashLogPending(false)
                        }

                        override fun onOssFailed() {

                        }
                    })
                    logUploadModel.upload(crashLog)
                    // sendMail starts its own coroutines and returns at once. Send failures reach
                    // onError, not the catch below.
                    sendMail(mail, object : OnMailSendListener {
                        override fun onSuccess() {
                            KLog.e("BaseConnectSend", "sendReport--onSuccess: send Mail Success")
                        }

                        override fun onError(e: Throwable) {
                            KLog.e("BaseConnectSend", "onError: fromAddress--${mail.fromAddress}")
                            KLog.e("BaseConnectSend", "sendReport--onError: ${e.localizedMessage}")
                        }
                    })
                } catch (e: Exception) {
                    // Catches failures from building the Mail, the crash log bean, the subject or
                    // the upload call.
                    KLog.e("BaseConnectSend", "sendReport: ${e.localizedMessage}")
                }
            }
        }
    }

}
