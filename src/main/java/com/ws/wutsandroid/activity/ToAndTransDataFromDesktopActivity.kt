/*
 * Guides the user through moving data from a desktop app and, when the screen closes, reports how
 * far that desktop task got. initData stamps the task start time into a shared companion field.
 * initView wires the step view, a completion button that asks MainToAndChannel whether a backup
 * exists, and a link that copies an address to the clipboard. onDestroy then scans step marker
 * files in a desktop log folder on a background executor, deletes those older than the stamped
 * start time and sends one DesktopTaskReporter event per recognised file suffix.
 */
package com.ws.wutsandroid.activity

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Button
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.ws.wutsandroid.R
import com.ws.wutsandroid.widget.PageType
import com.ws.wutsandroid.widget.ToAndroidStepView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import report.DesktopTaskReporter
import java.io.File

class ToAndTransDataFromDesktopActivity : AppToAndBaseActivity() {

    /**
     * Created in initView before the completion button is wired, so checkLocalHasBackup never
     * meets it uninitialised.
     */
    private lateinit var mainToAndChannel: MainToAndChannel

    /**
     * Held in the companion, so the value is shared by every instance and outlives a single
     * screen. It stays 0 until initData runs, and with 0 no marker file counts as history.
     */
    companion object{
        /**
         *  任务开始时间戳，结果文件修改时间早于此时则视为历史数据
         */
        var lastTaskStartTime = 0L
    }

    override fun initData() {
        // Stamped when the screen opens. Any marker file modified before this moment is later
        // treated as left over from an earlier run.
        lastTaskStartTime = System.currentTimeMillis()
    }

    override fun initView() {
        initToolBar(this, UIUtils.getString(R.string.desktop_applet_title))

        val tvTipMessage = findViewById<TextView>(R.id.tv_tips_two)
        tvTipMessage.text = UIUtils.getString(R.string.wutesapp_to_and_desktop_step2)

        KLog.e(TAG, "viewIncome initView")

        val step_view = findViewById<ToAndroidStepView>(R.id.viewStep)
        step_view.changePage(PageType.Transfer)


        mainToAndChannel = MainToAndChannel()

        findViewById<Button>(R.id.btn_complete).setOnClickListener {
            checkLocalHasBackup()
        }

        val tvDesktopLink = R.id.tvDesktopLink
        findViewById<TextView>(tvDesktopLink).text = HtmlCompat.fromHtml(
            UIUtils.getString(R.string.prepare_data_step2_download),
            HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
        )
        // Tapping the link copies a fixed address to the clipboard and shows a toast rather than
        // opening a browser.
        findViewById<TextView>(tvDesktopLink).setOnClickListener {
            try {
                val cmb: ClipboardManager =
                    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val url = "http://desktop-app.example"
                val clipData: ClipData = ClipData.newPlainText("", url)
                cmb.setPrimaryClip(clipData)
                ToastUtil.getInstance()
                    .show(UIUtils.getString(R.string.copyCopiedsuccessfully_0))
            } catch (e: ActivityNotFoundException) {

            }
        }
    }

    override fun layoutId() = R.layout.to_and_activity_trans_data_from_desktop

    private fun checkLocalHasBackup() {
        // The callback receives whether a backup was found. Only false is acted on; true leaves
        // the screen unchanged here.
        mainToAndChannel.checkBackup(this) {
            if (!it) {
                // The dialog is posted to the main dispatcher because it touches views, whatever
                // thread the callback arrives on.
                launch(Dispatchers.Main) {
                    showDialog(
                        UIUtils.getString(R.string.wutesapp_to_and_desktop_data_no_found),
                        "",
                        UIUtils.getString(R.string.ok),
                        null,
                        {
                            // The confirm action only dismisses the current dialog, guarded
                            // because mDialog is nullable.
                            if (mDialog != null) {
                                mDialog!!.dismiss()
                            }

                        })
                }
            }
        }
    }


    override fun onDestroy() {
        // Called before super.onDestroy so the scan is queued while the activity still exists; the
        // work itself runs later on the shared executor.
        checkDesktopTaskResult()
        super.onDestroy()

    }

    /**
     *  检测桌面端任务的进展，按步骤文件进行上报打点
     */
    private fun checkDesktopTaskResult() {
        GlobalExecutorService.execute {
            // Marker files are expected directly inside a "desktop" subfolder of the storage log
            // directory, and listFiles does not descend into subfolders.
            val checkPath = FileUtils.getStorageLogDir() + "/desktop/"

            val desktopLog = File(checkPath)
            KLog.d("check desktop result .")
            if (!desktopLog.exists()) {
                KLog.d("check desktop result . not found")
                return@execute
            }
            val files = desktopLog.listFiles()
            // A null or empty listing skips the age check and falls through with zero files, so
            // only the summary log lines are written.
            if (!files.isNullOrEmpty()) {
                //检测日志时间戳，早于任务开始时间则视为历史记录删除
                val lastTime = NumberUtils.toLong(files.maxOf { it.lastModified() })
                // The newest file's modification time is checked. If it predates this task's
                // start, the whole folder is treated as left over, deleted, and nothing is
                // reported.
                if(lastTime < lastTaskStartTime){
                    KLog.d("check desktop result . not found new result file, delete old result file")
                    FileUtils.deleteFileFolder(desktopLog)
                    return@execute
                }
            }
            KLog.d("check desktop result . step size ${files?.size ?: 0}")
            // These flags feed only the summary log line at the end; reporting already happens per
            // file inside the loop.
            var hasClick = false// 是否已点击桌面端入口
            var hasStartBackup = false //是否已开始备份
            var hasBackupSuc = false// 是否已经安卓备份成功
            var hasStartTransfer = false //是否已开始传输
            var hasFinishTrans = false//是否完成传输
            var hasFinishTransFail = false// 是否传输失败
            var hasFinishTransCancel = false// 是否用户主动取消传输
            // The newest file passing the folder check does not clear the rest. With a start of
            // 1000 and files modified at 900 and 1200, the first is deleted and skipped while the
            // second is reported.
            files?.forEach {
                // Files older than this task's start are history: deleted and not reported.
                if (NumberUtils.toLong(it.lastModified()) < lastTaskStartTime) {
                    it.delete()
                    return@forEach
                }
                when {
                    // Branches test the end of the full path in order, and only the first match
                    // runs, so each file yields at most one report. A path matching none of the
                    // suffixes is ignored.
                    it.path.endsWith("7")  -> {
                        hasClick = true
                        DesktopTaskReporter.onClickEntry()
                    }
                    it.path.endsWith("8") -> {
                        hasStartBackup = true
                        DesktopTaskReporter.onStartBackup()
                    }
                    it.path.endsWith("9") -> {
                        hasBackupSuc = true
                        DesktopTaskReporter.onBackupSuccess()
                    }
                    it.path.endsWith("10") -> {
                        hasStartTransfer = true
                        DesktopTaskReporter.onStartTransfer()
                    }
                    it.path.endsWith("11") -> {
                        hasFinishTrans = true
                        DesktopTaskReporter.onTransferSuccess()
                    }
                    it.path.endsWith("12") -> {
                        hasFinishTransFail = true
                        DesktopTaskReporter.onTransferFail()
                    }
                    it.path.endsWith("13") -> {
                        hasFinishTransCancel = true
                        DesktopTaskReporter.onTransferCancel()
                    }
                    // This suffix sends an unknown-step event without setting any flag.
                    it.path.endsWith("0-1") -> {
                        DesktopTaskReporter.onUnknownStep()
                    }
                }
            }

            // Flags stay false for steps whose files were absent or were deleted as history.
            KLog.d("check desktop result . Click=$hasClick,StartBK=$hasStartBackup,BackupSuc=$hasBackupSuc,StartTr=$hasStartTransfer,TrSuccess=$hasFinishTrans,TrFail=$hasFinishTransFail,TrCancel=$hasFinishTransCancel")
        }
    }
}
