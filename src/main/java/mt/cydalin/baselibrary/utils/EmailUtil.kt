/*
 * Sends diagnostic report mails from a background executor and uploads the same log data alongside
 * them. Both functions build a '#'-separated subject from device and app fields. They fill the
 * body with the crash type, title, detail and the sb text of a LogFileUtil log bean. They pass
 * that bean to LogUploadTask with an OSS config chosen by crash type, then send the mail through
 * MailSender. sendMailReportFragment waits first and logs the result; sendReportToAnd attaches the
 * bean's files as a zip and ignores the result.
 */
package mt.cydalin.baselibrary.utils

import android.content.Context
import android.text.TextUtils
import java.io.File
import ossmodel.LogConfig
import mt.cydalin.baselibrary.osslog.taskimpl.LogUploadTask
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.klog.LogFileUtil
import mt.cydalin.baselibrary.utils.klog.ZipUtil
import mt.cydalin.baselibrary.utils.mail.Mail
import mt.cydalin.baselibrary.utils.mail.MailSender

object EmailUtil {
    /**
     * Returns at once; on the executor it sleeps 1.5 s, then builds and sends the mail. Any
     * exception in the task, such as a failed package lookup, is caught and written to the log
     * file, so the caller never sees it.
     */
    fun sendMailReportFragment(
        requireContext: Context, mac: String?, crashType: String, title: String, detail: String, isDebug: Boolean = false
    ) {
        GlobalExecutorService.execute {
            try {
                Thread.sleep(1500)
                val mail: Mail = MailSender.getMail(isDebug)
                KLog.file(
                    "BaseConnectSend", "sendReport--error--: $crashType--content--$title"
                )
                // Phone code and mac share one field joined by '-'; a null mac appears as the text
                // "null" through string concatenation.
                mail.subject = MailSender.isTestModel + "T#ToIos#" + requireContext.packageManager
                    .getPackageInfo(requireContext.packageName, 0).versionName + "#" + ToolUtil.getDeviceDefaultLanguage() + "#" + SaveInstanceUtil.getInstance()
                    .phoneCode + "-" + mac + "#" + SaveInstanceUtil.getInstance().country + "#" + ToolUtil.getPhoneBrand() + "#" + ToolUtil.getBuildVersion() + "#" + FileUtils.getTransAppName()
                val logBean = LogFileUtil.getLogBeanFragment(crashType, mac)
                mail.content = "$crashType:$title -- $detail -- ${logBean.sb}"
                KLog.file(
                    "BaseConnectSend",
                    "sendReport: subjects--" + mail.subject + "--content:" + mail.content
                )
                KLog.file("BaseConnectSend", "sendReport: start sendMail--")
                LogUploadTask().uploadLog(logBean, LogConfig.getOssConfig(crashType))
                MailSender.getInstance().sendMail(mail, object : MailSender.OnMailSendListener {
                    override fun onError(throwable: Throwable) {
                        KLog.e("BaseConnectSend", "onError: fromAddress--" + mail.getFromAddress())
                        KLog.e(
                            "BaseConnectSend", "sendReport--onError: " + throwable.localizedMessage
                        )
                    }

                    override fun onSuccess() {
                        KLog.e("BaseConnectSend", "sendReport--onSuccess: send Mail Success")
                    }
                })
            } catch (e: Exception) {
                KLog.file("BaseConnectSend", "sendReport: ${e.localizedMessage}")
            }

        }
    }

    /**
     * The try only covers handing the task to the executor; exceptions thrown inside the task
     * itself are not caught here.
     */
    fun sendReportToAnd(
        context: Context, mac: String?, tag: String, crashType: String, reportTitle: String, reportDetail: String
    ) {
        try {
            GlobalExecutorService.execute {
                val mail: Mail = MailSender.getMail(false)
                // Phone code and mac form the id field only when both are non-empty; otherwise
                // DeviceID.get_client_id() fills that field.
                if (!TextUtils.isEmpty(SaveInstanceUtil.getInstance().phoneCode) && !TextUtils.isEmpty(
                        mac
                    )
                ) {
                    mail.subject =
                        MailSender.isTestModel + "T#ToAndroid#" + UIUtils.versionName + "#" + ToolUtil.getDeviceDefaultLanguage() + "#" + SaveInstanceUtil.getInstance().phoneCode + "-" + mac + "#" + SaveInstanceUtil.getInstance().country + "#" + ToolUtil.getPhoneBrand() + "#" + ToolUtil.getBuildVersion() + "#" + FileUtils.getTransAppName()
                } else {
                    mail.subject =
                        MailSender.isTestModel + "T#ToAndroid#" + UIUtils.versionName + "#" + ToolUtil.getDeviceDefaultLanguage() + "#" + DeviceID.get_client_id() + "#" + SaveInstanceUtil.getInstance().country + "#" + ToolUtil.getPhoneBrand() + "#" + ToolUtil.getBuildVersion() + "#" + FileUtils.getTransAppName()
                }
                KLog.file(
                    "BaseConnectSend",
                    "sendReport--error--: $crashType--reportTitle--$reportTitle--reportDetail--$reportDetail \nsubject:${mail.subject}"
                )

                val logBean = LogFileUtil.getLogBeanDetail(tag, crashType, mac)
                // An empty detail is left out so no empty field appears: type "C" and title "t"
                // give "C#t#<log>", and with detail "d" they give "C#t#d#<log>".
                if (TextUtils.isEmpty(reportDetail)) {
                    mail.content = crashType + "#" + reportTitle + "#" + logBean.sb
                } else {
                    mail.content = "$crashType#$reportTitle#$reportDetail#${logBean.sb}"
                }
                KLog.file("BaseConnectSend", "sendReport: start sendMail--")

                val fileList = logBean.fileList
                // A non-null file list is zipped into the storage dir under a name holding the
                // current time in milliseconds. The zip is attached only when ZipUtil reports
                // success; otherwise the mail goes out without attachments.
                fileList?.let {
                    val zipFilePath = FileUtils.getStorageDir() + "/log-${System.currentTimeMillis()}.zip"
                    val zipFile = File(zipFilePath)
                    val safeSuccess = ZipUtil.zipFileList(it, zipFile.path)
                    if (safeSuccess) {
                        mail.attachFiles = mutableListOf(zipFile)
                    }
                }
                LogUploadTask().uploadLog(logBean, LogConfig.getOssConfig(crashType))
                // Empty callbacks: the send outcome is neither observed nor logged.
                MailSender.getInstance().sendMail(mail, object : MailSender.OnMailSendListener {
                    override fun onError(throwable: Throwable) {}
                    override fun onSuccess() {}
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
