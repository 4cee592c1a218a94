/*
 * Collects a feedback message from the user, checks the email and text, optionally gathers local
 * log files, and sends the result as an email through MailSender. The flow runs from the
 * onFeedback click handler through sendMail to sendWithPart, which builds the subject and
 * attachments in a coroutine and then calls MailSender.sendMail on the main dispatcher. The
 * activity is its own send listener, so onSuccess or onError ends the flow by closing the loading
 * dialog. The problem-type popup writes questionId, which is read only when a send starts;
 * attachFiles and logSize are rebuilt on each send.
 */
package mt.cydalin.baselibrary.activity

import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Process
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import kotlinx.android.synthetic.main.wutsapper_activity_feedback.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.ClickUtil
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NetErrToastUtil
import mt.cydalin.baselibrary.utils.NetUtils
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.TimeUtil
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.klog.ZipUtil
import mt.cydalin.baselibrary.utils.mail.Mail
import mt.cydalin.baselibrary.utils.mail.MailSender
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import mt.cydalin.baselibrary.widget.ViewDialogUtils
import java.io.File

class FeedbackActivity : BaseActivity() , MailSender.OnMailSendListener {


    /**
     * The default matches the first popup entry; the popup's click listeners overwrite it, and
     * updateTypeIcons uses it to place the check mark.
     */
    private var questionId: String = "70"

    private var problemTypePopup: PopupWindow? = null

    /**
     * Changes how the screen exits after a successful send and makes onDestroy end the process.
     */
    private var isNpsFeedback: Boolean = false

    override fun initData() {
        // False when the launching intent carries no "nps feedback" extra.
        isNpsFeedback = intent.getBooleanExtra("nps feedback", false)
    }

    override fun initView() {
        initToolBar(this, UIUtils.getString(R.string.menu_feedback))

        // Only hides the error label once the field is emptied; the label is shown again only by
        // the checks in onFeedback.
        et_email.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null || TextUtils.isEmpty(s.toString())) {
                    tv_email_err.visibility = View.INVISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // The arrow turns up here and is turned back down by the popup's dismiss listener.
        tvProblemTypeChoose.setOnClickListener {
            tvProblemTypeChoose.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.wutsapper_ic_icon_arrow_up, 0)
            inputHasFocusedStatus(tvProblemTypeChoose)
            showProblemTypePopup()
        }

        //EditText焦点侦听
        et_email.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (et_email != null) {
                if (hasFocus) {
                    inputHasFocusedStatus(et_email)
                } else {
                    inputNoFocusedStatus(et_email)
                }
            }
        }
        et_content.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (et_content != null) {
                if (hasFocus) {
                    inputHasFocusedStatus(et_content)
                } else {
                    inputNoFocusedStatus(et_content)
                }
            }
        }
    }

    override fun layoutId(): Int {
        return R.layout.wutsapper_activity_feedback
    }

    private var mail: Mail? = null


    val attachFiles = java.util.ArrayList<File>()
    private var logSize: Long = 0

    /**
     * Fills the server, sender and two recipients from the AppKeyAndIdConfig singleton; the caller
     * sets the subject, content and attachments.
     */
    private fun buildMail(isSmtp: Boolean): Mail {
        val mail = Mail()
        mail.mailServerHost = AppKeyAndIdConfig.getInstance().smtphosT_TEAMS
        mail.mailServerPort = AppKeyAndIdConfig.getInstance().smtpporT_TEAMS
        mail.fromAddress = AppKeyAndIdConfig.getInstance().fromaddresS_TEAMS
        mail.password = AppKeyAndIdConfig.getInstance().passworD_TEAMS
        val toAddress = AppKeyAndIdConfig.getInstance().toaddress
        val toTestAddr = AppKeyAndIdConfig.getInstance().totestaddresS_TEAMS
        mail.toAddress = listOf(toAddress, toTestAddr)
        return mail

    }

    /**
     * The checkbox is read when the coroutine runs. sendWithPart launches its own coroutine, so
     * the analytics event is recorded without waiting for the mail to be built or sent; onFeedback
     * always passes true.
     */
    private fun sendMail(isSmtp: Boolean, email: String, content: String) {
        launch {

            val checkBox = cb_accept_feedback
            sendWithPart(isSmtp, email, content, questionId, checkBox.isChecked)

            SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Feedback_Page, AppAnalytics.Feedback_Submit, AppAnalytics.Sending_Method, if (isSmtp){AppAnalytics.Gmail_Email}else{AppAnalytics.Support_Email})
        }
    }


    private fun sendWithPart(
        isSmtp: Boolean,
        email: String,
        body: String,
        questionId: String,
        isAcceptSendLog: Boolean
    ) {
        launch {
            attachFiles.clear()
            // The test-mode value is followed by the letter T.
            val mailTage = "${MailSender.getInstance().isTestModel}T"//是否是测试邮件
            // Shadows the parameter with a prefixed copy, so "70" becomes "c70".
            val questionId = "c$questionId"
            //7758 为 iOS，10782 为 Android
            val id = "${if (SaveUtils.isToIos()) "7758" else "10782"}"
            // Fields are joined with '#': test flag, user email, platform id, a fixed address,
            // prefixed question id and a label. For question "70" on the Android side the subject
            // ends in "#c70#Wutsapper Feedback To Android".
            val title = "$mailTage#$email#$id#feedback@support.example#$questionId#Wutsapper Feedback ${if (SaveUtils.isToIos()) "To IOS" else "To Android"}"
            val mail = buildMail(isSmtp)
            mail.subject = title
            mail.content = body
            KLog.d(TAG, "feedback title:" + title + " \n body:" + body)
            // Without consent no attachments are set, and the mail goes out with subject and body
            // only.
            if (isAcceptSendLog) {

                // Candidates are the day's dated logs plus fixed-name connection and desktop logs;
                // each is added only when its size is above zero, so missing or empty files are
                // skipped.
                val logDir: File = File(FileUtils.getStorageLogDir())
                val connwaLogPath: File = File(FileUtils.getStorageLogDir(), "log_connwa_" + TimeUtil.getFormatDate() + ".txt")
                if (FileUtils.getFileSize(connwaLogPath) > 0) {
                    attachFiles.add(connwaLogPath)
                }
                val pathFile: File = File(FileUtils.getStorageLogDir(), TimeUtil.getFormatDate() + ".txt")
                if (FileUtils.getFileSize(pathFile) > 0) {
                    attachFiles.add(pathFile)
                }
                val crashPathName: File = File(FileUtils.getStorageLogDir(), "crash_whutsapper_" + TimeUtil.getFormatDate() + ".txt")
                if (FileUtils.getFileSize(crashPathName) > 0) {
                    attachFiles.add(crashPathName)
                }
                val connectionPathName: File = File(BaseApplication.getInstance().getLogRootDir(), "connection/connection.log")
                if (FileUtils.getFileSize(connectionPathName) > 0) {
                    attachFiles.add(connectionPathName)
                }
                val desktopCoreFuncPathName: File = File(BaseApplication.getInstance().getLogRootDir(), "connection/CoreFunction.log")
                val desktopPathName: File = File(FileUtils.getStorageLogDir(), "desktop/Wutsapper.log")
                if (FileUtils.getFileSize(desktopCoreFuncPathName) > 0) {
                    attachFiles.add(desktopCoreFuncPathName)
                }
                if (FileUtils.getFileSize(desktopPathName) > 0) {
                    attachFiles.add(desktopPathName)
                }

                // Reset first so the total reflects only this send's files, not an earlier one.
                logSize = 0
                for (attachFile in attachFiles) {
                    logSize += FileUtils.getFileSize(attachFile)
                }
                // The millisecond timestamp gives each send its own archive name; an existing file
                // with that name is deleted before zipping.
                val path = FileUtils.getStorageDir() + "/log-" + System.currentTimeMillis() + ".zip"
                val zipFile: File = File(path)
                if (zipFile.exists()) {
                    zipFile.delete()
                }
                // The first attempt archives the whole log directory, not just the collected
                // files.
                ZipUtil.ZipFolder(logDir.path, zipFile.path)
                KLog.d(TAG, "all file zip size " + FileUtils.getFileSize(zipFile))
                // The whole-directory zip is kept only if it exists and is below 8194304.
                // Otherwise only the collected files are zipped, and that archive is kept if it
                // exists and is below 4097152.
                if (!zipFile.exists() || FileUtils.getFileSize(zipFile) >= 8194304) {
                    //如果压缩文件过大，改为只压缩需要的日志文件
                    if (zipFile.exists()) {
                        zipFile.delete()
                    }
                    ZipUtil.zipFileList(attachFiles, path)
                    // When the smaller zip is still too big or missing, the raw files are tried
                    // against the same 4097152 limit, using the total in logSize.
                    if (!zipFile.exists() || FileUtils.getFileSize(zipFile) >= 4097152) {
                        if (logSize < 4097152) {
                            mail.attachFiles = attachFiles
                        } else {
                            //到这里日志还是过大
                            val connectionFileSize: Long = FileUtils.getFileSize(connectionPathName)
                            val pathFileSize: Long = FileUtils.getFileSize(pathFile)
                            // Example: a connection log of 3000000 and a day log of 2000000 total
                            // 5000000, which is not below 4097152. The else branch then attaches
                            // the day log alone, because 2000000 is below the limit. If neither
                            // test passes, no attachment is set.
                            if (connectionFileSize > 0 && pathFileSize > 0 && connectionFileSize + pathFileSize < 4097152) {

                                mail.attachFiles = listOf(connectionPathName, pathFile);

                            } else {
                                if (pathFileSize < 4097152) {
                                    mail.attachFiles = listOf(pathFile)
                                }
                            }
                        }
                    } else {
                        mail.attachFiles = listOf(zipFile);
                    }
                } else {
                    mail.attachFiles = listOf(zipFile);
                }
            }
            this@FeedbackActivity.mail = mail
            // MailSender receives this activity as listener, so the result comes back through
            // onSuccess or onError.
            withContext(Dispatchers.Main) {
                MailSender.getInstance().sendMail(mail, this@FeedbackActivity)
            }
        }
    }


    //邮件发送成功
    override fun onSuccess() {
        // The result may arrive off the main thread, so the UI work is wrapped in runOnUiThread.
        KLog.e("FeedbackActivityTAG", " onSuccess ")
        runOnUiThread {
            dismissLoadingDialog()
            ViewDialogUtils.getInstance().dismissCustomDialog()
            // After the toast reports true, waits 2000 ms. An NPS-launched screen then ends the
            // process and moves the app to the background; any other screen simply finishes.
            ToastUtil.getInstance().showSuccess(UIUtils.getString(R.string.submit_success), object : RequestCallBack<Boolean> {
                override fun success(isSuccess: Boolean?) {
                    if (isSuccess!!) {
                        Handler().postDelayed(Runnable {
                            //正常的流程到这里，nps页跳转过来的，点击了反馈按钮，进入的
                            if (isNpsFeedback) {
                                Process.killProcess(Process.myTid())
                                UIUtils.forceRunBackground(this@FeedbackActivity)
                            } else {
                                finish()
                            }

                        }, 2000)
                    }

                }

                // A toast error is ignored, and the screen stays open.
                override fun onError(s: String?, code: Int) {
                }
            })
            //反馈成功
            SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Feedback_Page, AppAnalytics.Feedback_Submit, AppAnalytics.Feedback_Result, AppAnalytics.Feedback_Success)
        }
    }

    //邮件发送失败
    override fun onError(e: Throwable) {
        // The stack trace is logged in full. The dialog and toast are handled on the main
        // dispatcher, while the failure event is recorded on the calling thread.
        KLog.e("FeedbackActivityTAG", "onError: " +  Log.getStackTraceString(e))

        launch(Dispatchers.Main) {
            dismissLoadingDialog()
            ViewDialogUtils.getInstance().dismissCustomDialog()
            NetErrToastUtil.getInstance(UIUtils.getContext()).show()
        }
        //反馈失败
        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Feedback_Page, AppAnalytics.Feedback_Submit, AppAnalytics.Feedback_Result, AppAnalytics.Feedback_Fail)

    }

    /**
     * 校验邮箱与内容后通过 SMTP 发送反馈邮件
     * @param view
     */
    fun onFeedback(view: View) {
        // The network check shows its own message. Fast repeated taps are dropped before any
        // validation runs.
        if (NetUtils.isNetworkErrThenShowMsg(this@FeedbackActivity)) {
            return
        }
        if (ClickUtil.isFastDoubleClick()) {
            return
        }
        // Cleared before each attempt, so only the current check's error is shown.
        tv_email_err.visibility = View.INVISIBLE
        val content = et_content.text.toString()
        val email = et_email.text.toString()
        // An empty email shows the error text, marks the email field and moves focus to the
        // content field. Every check returns before the loading dialog is shown.
        if (TextUtils.isEmpty(email)) {
            tv_email_err.visibility = View.VISIBLE
            tv_email_err.text = UIUtils.getString(R.string.feedback_email_null)
            inputErrorStatus(et_email)
            et_content.requestFocus()
            dismissLoadingDialog()
            return
        }
        // A non-empty address that fails FileUtils.checkEmail gets a different error text.
        if (!FileUtils.checkEmail(email)) {
            tv_email_err.visibility = View.VISIBLE
            tv_email_err.text = UIUtils.getString(R.string.enter_email)
            inputErrorStatus(et_email)
            dismissLoadingDialog()
            return
        }
        // Empty content is reported with a toast rather than the email error label.
        if (TextUtils.isEmpty(content)) {
            ToastUtil.getInstance().show(
                    UIUtils.getString(R.string.feedback_content_null)
            )
            et_content.requestFocus()
            dismissLoadingDialog()
            return
        }
        // This dialog stays up until onSuccess or onError dismisses it.
        ViewDialogUtils.getInstance().showFeedBackLoading(this@FeedbackActivity, UIUtils.getString(R.string.wutsapper_feedback_dialog_tips))
        sendMail(true, email, content)
    }


    /**
     * Creates the popup once and reuses it on later clicks. The item listeners capture this
     * contentView, and the check marks are refreshed from questionId on every show.
     */
    private fun showProblemTypePopup() {
        if (problemTypePopup == null) {
            val contentView = LayoutInflater.from(this).inflate(R.layout.wutsapper_popup_view_feedback, null)
            problemTypePopup = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // Any dismissal, whether from an item tap or an outside tap, restores the unfocused
            // style and the down arrow.
            problemTypePopup?.setOnDismissListener {
                inputNoFocusedStatus(tvProblemTypeChoose)
                tvProblemTypeChoose.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.wutsapper_ic_icon_arrow, 0)
            }

            // With outside touch and focus enabled, a tap outside closes the popup. The
            // transparent ColorDrawable lets the popup's own layout show through.
            problemTypePopup?.isOutsideTouchable = true// 设置点击弹窗外隐藏自身
            problemTypePopup?.isFocusable = true
            problemTypePopup?.setBackgroundDrawable(ColorDrawable(0))//设置背景色

            contentView.findViewById<TextView>(R.id.tv_feedback_type1).setOnClickListener {
                questionId = "70"
                updateTypeIcons(questionId, contentView)
                tvProblemTypeChoose.text = UIUtils.getString(R.string.feedback_type1)
                problemTypePopup?.dismiss()
            }

            contentView.findViewById<TextView>(R.id.tv_feedback_type2).setOnClickListener {
                questionId = "1211"
                updateTypeIcons(questionId, contentView)
                tvProblemTypeChoose.text = UIUtils.getString(R.string.feedback_type2)
                problemTypePopup?.dismiss()
            }

            contentView.findViewById<TextView>(R.id.tv_feedback_type3).setOnClickListener {
                questionId = "449"
                updateTypeIcons(questionId, contentView)
                tvProblemTypeChoose.text = UIUtils.getString(R.string.feedback_type3)
                problemTypePopup?.dismiss()
            }
        }

        problemTypePopup?.let {
            updateTypeIcons(questionId, it.contentView)
            it.showAsDropDown(tvProblemTypeChoose)
        }
    }

    private fun updateTypeIcons(id: String, view: View) {
        // The first entry is checked for any id other than "449" and "1211", so the default "70"
        // marks it. For "449" only the third entry gets the icon, and the other two get 0, which
        // clears the icon.
        val drawable = if (id == "449" || id == "1211") 0 else R.drawable.wutsapper_ic_item_had_been_select // 默认显示的图标
        val drawable1 = if (id == "1211") R.drawable.wutsapper_ic_item_had_been_select else 0
        val drawable2 = if (id == "449") R.drawable.wutsapper_ic_item_had_been_select else 0
        view.findViewById<TextView>(R.id.tv_feedback_type1).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawable, 0)
        view.findViewById<TextView>(R.id.tv_feedback_type2).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawable1, 0)
        view.findViewById<TextView>(R.id.tv_feedback_type3).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawable2, 0)
    }

    /**
     * In NPS mode the process is ended after the normal teardown, whatever way the screen was
     * closed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isNpsFeedback){//手机这边发送完nps反馈杀进程
            android.os.Process.killProcess(Process.myPid())
            UIUtils.forceRunBackground(this)
        }
    }

}
