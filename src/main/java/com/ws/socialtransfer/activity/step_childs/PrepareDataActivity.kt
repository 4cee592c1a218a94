/*
 * Turns the prepared Android chat databases into an iOS-style backup folder and shows a progress
 * bar while it works. The start button and the error text both call parseIosData. On an RxJava io
 * thread it copies the msgstore and wss databases into a temp folder, with retries and fallbacks,
 * then calls the native converter through startBackupData and sends the result string to the main
 * thread. Meanwhile MyHandle moves a simulated progress bar by posting PROGRESS_SHOW to itself
 * with growing delays. The companion fields are static: isFinishTask stops a second conversion
 * from starting, and lastTaskStartTime lets checkDesktopTaskResult ignore stale desktop helper
 * result files.
 */
package com.ws.socialtransfer.activity.step_childs

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View

import androidx.core.text.HtmlCompat

import com.getkeepsafe.relinker.MissingLibraryException
import com.getkeepsafe.relinker.ReLinker
import com.velrerio.WhatsappJNI
import com.trello.rxlifecycle3.android.FragmentEvent
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.util.PinyinUtil
import com.ws.socialtransfer.util.UserChatInfoDbManager

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.SoftReference

import kotlinx.android.synthetic.main.to_ios_activity_prepare_data.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.ClickUtil
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.EncryptedFileUtil
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.TimeUtil
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics.*
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

/**
 * Extends BaseFragment, so its lifecycle hooks are fragment ones; the Rx chain in parseIosData is
 * bound to DESTROY_VIEW, and navigation to other steps goes through toNextPage.
 */
class PrepareDataActivity : BaseFragment() {

    companion object {
        /**
         * The only message code MyHandle acts on; each time it is handled the bar moves up by one
         * and the handler reposts the message to itself with a delay.
         */
        const val PROGRESS_SHOW = 1007

        // Whether the background conversion task has finished
        var isFinishTask = true
        /**
         * Set in setUIArguments. checkDesktopTaskResult deletes the whole desktop result folder
         * when its newest file was modified before this time, so results left from an earlier
         * session are never reported.
         */
        var lastTaskStartTime: Long = 0
    }

    /**
     * True between onPause and onResume. goNext returns early while it is set, and onResume
     * combines it with mProgress == 99 to catch a task that finished while the page was in the
     * background.
     */
    private var activityOnPause = false
    /**
     * Set when a success or failure is reported. The duration sent to analytics is endTime -
     * startTime; for example, a start of 1000 and an end of 61000 give 60000 ms.
     */
    var endTime: Long = 0
    /**
     * Created in initData and recreated in setUIArguments when null. handleCancel sets it back to
     * null, so the mHandler?. calls do nothing until setUIArguments runs again.
     */
    var mHandler: MyHandle? = null
    /**
     * Stays null until initSoLib builds it just before each conversion; startBackupData uses it
     * only when initSoLib returned true.
     */
    private var mParseJNI: WhatsappJNI? = null
    /**
     * Battery reading taken in setUIArguments; the success report sends originBattery -
     * getBattery() as the power used by the conversion.
     */
    var originBattery = 0f
    var startTime: Long = 0
    /**
     * Disposed in onDestroyView; the chain is also bound to DESTROY_VIEW, so no result reaches a
     * torn-down view.
     */
    private var subscribe: Disposable? = null
    /**
     * Created only in the last-resort rebuild path of parseIosData; it is cancelled before being
     * replaced and again in onDestroyView.
     */
    private var userChatInfoDbManager: UserChatInfoDbManager? = null

    /**
     * Handed to the native library through setLogPathj. startBackupData rebuilds this value if it
     * is empty.
     */
    private var logfile = FileUtils.getStorageLogDir() + "/logdbtrans.txt"
    /**
     * Input folder for dbAnd2Iosj2. iosdir is the output folder: it is measured for the success
     * report and receives the stickers copy and the message database patch.
     */
    private var anddir = FileUtils.getStorageDirDesktop() + "/desktophelper/anddb"
    var iosdir = FileUtils.getStorageDirDesktop() + "/desktophelper/iosdb"
    /**
     * Scratch folder passed to the native converter. copyFileExcute deletes it before every copy,
     * and tmpDbDir inside it receives the two database copies and is the source of stickers.db.
     */
    private val tmpDir = FileUtils.getStorageDirDesktop() + "/iostmp/"
    private val tmpDbDir = FileUtils.getStorageDirDesktop() + "/iostmp/Databases"

    /**
     * Source database paths. They are read again in setUIArguments and after the rebuild fallback,
     * so copyFileExcute always uses what SaveUtils currently holds.
     */
    private var msgDbPath = SaveUtils.getNeedTransDataDb()
    private var wssDbPath = SaveUtils.getWssAppDbPath()
    /**
     * File names given to the copies inside tmpDbDir.
     */
    private val msgDbName = "msgstore.db"
    private val wssDbName = "wss_app.db"

    // Current value of the progress bar
    private var mProgress = 1

    /**
     * Creates the progress handler before any click can reach parseIosData.
     */
    override fun initData() {
        mHandler = MyHandle(this)
    }

    /**
     * Wires the clicks. Both btnStartTransfer and tvFinishError call parseIosData, so the error
     * text also serves as the retry action.
     */
    override fun initView() {
        KLog.e(TAG, "viewIncome initView")
        tv_tips_three.text = UIUtils.getString(R.string.prepare_data_step3)

        tvDesktopLink.setOnClickListener {
            //微网站埋点
            SparrowAnalytics.getInstance().collectExperience(
                if (SaveUtils.getIsTry()) Desktop_Applet_Trial else Desktop_Applet,
                Click_Wutsappervip
            )
            try {
                // Puts a fixed link on the clipboard and shows a toast when the copy succeeds.
                val clipboard =
                    requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("", "http://desktop-helper.example")
                clipboard.setPrimaryClip(clip)
                ToastUtil.getInstance().show(UIUtils.getString(R.string.copyCopiedsuccessfully_0))
            } catch (e: ActivityNotFoundException) {
            }
        }

        tvFinishError.setOnClickListener {
            parseIosData()
        }

        // Both labels come from HTML string resources and are rendered with HtmlCompat.
        tvFinishError.text =
            HtmlCompat.fromHtml(
                UIUtils.getString(R.string.prepare_data_step1_error),
                HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
            )
        tvDesktopLink.text =
            HtmlCompat.fromHtml(
                UIUtils.getString(R.string.prepare_data_step2_download),
                HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
            )

        // Records the start-click event for trial or paid mode, then starts the conversion.
        btnStartTransfer.setOnClickListener {
            SparrowAnalytics.getInstance().collectExperience(
                if (SaveUtils.getIsTry()) Desktop_Applet_Trial else Desktop_Applet,
                if (SaveUtils.getIsTry()) Click_Start_Backup_Desktop_Trial else Click_Start_Backup_Desktop
            )
            parseIosData()

        }

        refreshUi()


    }

    /**
     * While the progress view is visible and mProgress is not 99, the back press is consumed and a
     * confirm dialog is shown. For example, at 45% the dialog appears. Otherwise the fake progress
     * is cancelled, the button is reset and desktop results are reported before the base class
     * handles back. When viewProgress is null, the press goes straight to the base class.
     */
    override fun onBackPress(): Boolean {
        if (viewProgress != null) {
            if (mProgress != 99 && viewProgress.visibility != View.GONE) {
                showLeaveDialog()
                return true
            }

            // 退出向导，都移除任务
            handleCancel()
            refreshConvertBtn()
            checkDesktopTaskResult()
        }
        return super.onBackPress()
    }


    override fun layoutId(): Int {
        return R.layout.to_ios_activity_prepare_data
    }

    /**
     * Does nothing but log.
     */
    override fun lazyLoad(view: View) {
        KLog.e(TAG, "viewIncome lazyLoad")
    }

    /**
     * Disposes the subscription first, so a late result cannot touch the views. Next it starts the
     * asynchronous desktop result check, stops the progress handler and cancels any rebuild in
     * progress.
     */
    override fun onDestroyView() {
        KLog.e(TAG, "viewIncome onDestroyView")
        if (subscribe != null && !subscribe!!.isDisposed) {
            subscribe!!.dispose()
        }
        checkDesktopTaskResult()
        handleCancel()
        userChatInfoDbManager?.cancel()
        super.onDestroyView()
    }

    /**
     * Resets the state for each run: source paths, battery baseline, progress 1, and both start
     * times. It then records the enter and start analytics events and shows the idle button.
     * lastTaskStartTime is set here, so desktop result files written before this call count as
     * stale.
     */
    override fun setUIArguments(arguments: Bundle?) {
        super.setUIArguments(arguments)
        KLog.e(TAG, "viewIncome setUIArguments")
        if (null == mHandler) {
            mHandler = MyHandle(this)
        }
        msgDbPath = SaveUtils.getNeedTransDataDb()
        wssDbPath = SaveUtils.getWssAppDbPath()
        originBattery = getBattery()


        mProgress = 1
        startTime = System.currentTimeMillis()
        lastTaskStartTime = System.currentTimeMillis()
        SparrowAnalytics.getInstance().collectExperience(
            if (SaveUtils.getIsTry()) Desktop_Applet_Trial else Desktop_Applet,
            if (SaveUtils.getIsTry()) Enter_Backup_Page_Desktop_Trial else Enter_Backup_Page_Desktop
        )
        SparrowAnalytics.getInstance().collectExperience(
            if (SaveUtils.getIsTry()) Desktop_Applet_Trial else Desktop_Applet,
            if (SaveUtils.getIsTry()) Authorized_Start_Generate_Backup_Desktop_Trial else Authorized_Start_Generate_Backup_Desktop
        )

        refreshConvertBtn()

        refreshUi()
    }

    /**
     * Applies the same reset as leaving through back: stops the progress, restores the button and
     * reports the desktop results.
     */
    override fun onLivePageCall() {
        super.onLivePageCall()
        KLog.d(TAG, "onLivePageCall")
        handleCancel()
        refreshConvertBtn()
        checkDesktopTaskResult()
    }

    override fun onPause() {
        super.onPause()
        KLog.e(TAG, "viewIncome onPause")
        activityOnPause = true

    }

    /**
     * The flag must be cleared before calling goNext, because goNext returns at once while
     * activityOnPause is true.
     */
    override fun onResume() {
        super.onResume()
        KLog.e(TAG, "viewIncome onResume")
        KLog.d(TAG, "$activityOnPause && $mProgress")
        if (activityOnPause && mProgress == 99) {
            activityOnPause = false
            goNext()
        }
        activityOnPause = false
    }


    /**
     * Only trial mode shows btn_trial_done. Its click stores the "redirect buy" flag and jumps to
     * the Billing step, and ClickUtil drops rapid repeat taps.
     */
    private fun refreshUi() {

        KLog.e(TAG, "viewIncome initData")
        if (SaveUtils.getIsTry()) {
            btn_trial_done.visibility = View.VISIBLE
            btn_trial_done.setOnClickListener {
                if (!ClickUtil.isFastDoubleClick()) {
                    SaveUtils.getInstance(UIUtils.getContext())
                        .putBoolean("redirect buy", true)
                    toNextPage(AllStepActivity.StepPage.Billing, Bundle())
                }
            }
        } else {
            btn_trial_done.visibility = View.GONE
        }
    }


    // Reads the step result files written by the desktop helper and reports them
    private fun checkDesktopTaskResult() {
        // Runs on GlobalExecutorService, so file listing and analytics stay off the main thread.
        // Each result file's name prefix marks one step: 1 to 6 set the flags below, and 0-0 or
        // 0-1 record the direction. Because when takes the first match, a name is counted for one
        // step only.
        GlobalExecutorService.execute {
            val file = File(FileUtils.getStorageLogDir() + "/desktop/")
            KLog.d("check desktop result .")
            if (file.exists()) {

                // Result files older than the current task are stale; the newest one decides
                val list = file.listFiles()
                // Example: the newest file was modified at 10:00 and the task started at 10:05, so
                // the folder is deleted and nothing is reported. An empty or null list skips this
                // check and is analysed with every flag false.
                if (list != null && list.isNotEmpty() && NumberUtils.toLong(list.maxOf { it.lastModified() }) < lastTaskStartTime) {
                    KLog.d("check desktop result . not found new result file, delete old result file")
                    FileUtils.deleteFileFolder(file)
                    return@execute
                }
                KLog.d("check desktop result . step size " + (list?.size ?: 0))
                var transfer = false
                var copy = false
                var build = false
                var restoreSuccess = false
                var restoreFail = false
                var restoreCancel = false

                list?.forEach {
                    when {
                        it.name.startsWith("1") -> {
                            transfer = true
                            SparrowAnalytics.getInstance().collectExperience(
                                Desktop_Behaviour, Desktop_Start_Backup
                            )
                        }
                        it.name.startsWith("2") -> {
                            copy = true
                            SparrowAnalytics.getInstance().collectExperience(
                                Desktop_Behaviour, Desktop_Backup_Success
                            )
                        }
                        it.name.startsWith("3") -> {
                            build = true
                            SparrowAnalytics.getInstance().collectExperience(
                                Desktop_Behaviour, Desktop_Start_Restore
                            )
                        }
                        it.name.startsWith("4") -> {
                            restoreSuccess = true
                            SparrowAnalytics.getInstance().collectExperience(
                                Desktop_Behaviour, Desktop_Restore_Done,
                                Desktop_Restore_Result, Desktop_Restore_Result_Restore_Success
                            )
                        }
                        it.name.startsWith("5") -> {
                            restoreFail = true
                            SparrowAnalytics.getInstance().collectExperience(
                                Desktop_Behaviour, Desktop_Restore_Done,
                                Desktop_Restore_Result, Desktop_Restore_Result_Restore_Fail
                            )
                        }
                        it.name.startsWith("6") -> {
                            restoreCancel = true
                            SparrowAnalytics.getInstance().collectExperience(
                                Desktop_Behaviour, Desktop_Restore_Done,
                                Desktop_Restore_Result, Desktop_Restore_Result_Restore_Cancel
                            )
                        }
                        it.name.startsWith("0-0") -> {
                            SparrowAnalytics.getInstance().collectExperience(
                                Desktop_Type, Choose_Android_iOS
                            )
                        }
                        it.name.startsWith("0-1") -> {
                            SparrowAnalytics.getInstance().collectExperience(
                                Desktop_Type, Choose_iOS_Android
                            )
                        }
                    }
                }

                KLog.d("check desktop result . transfer=$transfer,copy=$copy,build=$build,restoreS=$restoreSuccess,restoreF=$restoreFail,cancel=$restoreCancel")

                // Example: the files 1, 2 and 5 give "restore fail", and the files 1 and 2 alone
                // give "restore interrupt". No report is sent when a 4 or 6 file is present.
                if (!restoreSuccess && !restoreCancel) {
                    sendReport("desktop_error", "desktop restore error#" + if (restoreFail) "restore fail" else "restore interrupt")
                }

                // One overall outcome event: success only when a 4 file was seen. A cancelled run
                // is counted as a failure here.
                SparrowAnalytics.getInstance().collectExperience(
                    if (SaveUtils.getIsTry()) Desktop_Applet_Trial else Desktop_Applet,
                    if (restoreSuccess) DESKTOP_RESTORE_SUCCESS else DESKTOP_RESTORE_FAIL
                )

                // The finish event is sent only on a successful restore.
                if (restoreSuccess){
                    sendEvent(AppAnalytics.Home_Action,"Data_Transfer_Finish","Desktop")
                }
            } else {
                KLog.d("check desktop result . not found")
            }
        }
    }

    /**
     * Switches the UI to progress and starts the simulated ticks before checking isFinishTask. If
     * an earlier conversion is still running, only the progress display restarts. Otherwise the
     * emitter runs on Schedulers.io and tries, in order: copy, copy again, rebuild the user
     * databases and copy, then copy the whole folders. It then converts, and it always emits
     * exactly one result string to the main-thread observer.
     */
    private fun parseIosData() {
        sendEvent(AppAnalytics.Home_Action,"Data_Covert_Start","Desktop")
        //        进度条显示

        mHandler?.sendEmptyMessage(PROGRESS_SHOW)
        viewCovertBg.setBackgroundResource(R.drawable.wutsapper_shape_user_bound_device)
        btnStartTransfer.visibility = View.GONE
        viewProgress.visibility = View.VISIBLE
        tvFinishError.visibility = View.GONE
        tvFinishSuccess.visibility = View.GONE


        //之前任务没执行完，直接用之前的任务执行
        if (!isFinishTask) {
            KLog.d(TAG, "task is running use old task progress")
            return
        }
        subscribe = Observable.create(ObservableOnSubscribe<String> { emitter ->
            isFinishTask = false

            // "-1" means no copy route succeeded. It stays "-1" when every fallback fails, and the
            // observer then treats the run as a copy failure.
            var finalRes = "-1"
            val path = FileUtils.getStorageLogDir()
            // Removes the previous run's iOSBackup.txt before converting again.
            val file = File(path, "iOSBackup.txt")
            if (file.exists()) {
                FileUtils.redirectDelete(file)
            }


            //  Copy 文件
            KLog.d(TAG, "parseIosData: try first copy file\uFF0CfilePath--${file.absolutePath}")
            // The second attempt is an identical retry of the same copy.
            if (copyFileExcute()) {
                KLog.d(TAG, "parseIosData: first copy success")
                finalRes = startBackupData()
            } else {
                KLog.e(TAG, "parseIosData: try second copy file")
                if (copyFileExcute()) {
                    KLog.d(TAG, "parseIosData: second copy success")
                    finalRes = startBackupData()
                } else {
                    //重新创建用户文件
                    KLog.e(TAG, "parseIosData: second copy failed! then recreate...")
                    // Rebuild fallback: cancels any earlier manager, recreates the database paths,
                    // and builds the user databases from a key derived from the phone number. The
                    // parse runs synchronously on this io thread, so the copy after it sees the
                    // finished files.
                    userChatInfoDbManager?.cancel()
                    FileUtils.reCreateAllDbPath()
                    val msgStoreDbPath = FileUtils.getMsgStoreDbPath()
                    val wssAppDbPath = FileUtils.getWssAppDbPath()
                    val detect_results =
                        FileUtils.getPathKeyToIos(getPhoneNumber())
                    userChatInfoDbManager =
                        UserChatInfoDbManager(
                            msgStoreDbPath,
                            wssAppDbPath,
                            detect_results
                        )
                    userChatInfoDbManager!!.parseUserDbSync()

                    // Rereads the paths so the third copy uses the rebuilt files.
                    msgDbPath = SaveUtils.getNeedTransDataDb()
                    wssDbPath = SaveUtils.getWssAppDbPath()
                    if (copyFileExcute()) {
                        KLog.d(TAG, "initView: recreate and copy success")
                        finalRes = startBackupData()
                    } else {
                        sendReport("ios backup failed", "copy file fail,copy dir start ")
                        KLog.e(
                            TAG,
                            "initView:  second copy and recreate failed! then copy folder..."
                        )
                        //整个Dir拷贝
                        val copyFolder = FileUtils.copyFolder(
                            File(FileUtils.getWutsAppRootPath("Databases/")),
                            File("$tmpDbDir/")
                        )
                        val copyFolder2 =
                            FileUtils.copyFolder(
                                File(SaveUtils.getNeedTransDataDb()).parentFile,
                                File("$tmpDbDir/")
                            )
                        if (copyFolder && copyFolder2) {
                            KLog.d(TAG, "initView: copy folder success!")
                            finalRes = startBackupData()
                        } else {
                            KLog.e(
                                TAG,
                                "initView: copy folder failed! send Report! copyFolder = $copyFolder && copyFolder2 = $copyFolder2"
                            )
                        }
                    }
                }
            }

            // Saving the trial flag can fail with an IOException. That is only reported and leaves
            // finalRes unchanged.
            try {
                SaveUtils.saveParseProgress(SaveUtils.getIsTry())
            } catch (e: IOException) {
                sendReport("ios backup failed", "write phone to file error")
                KLog.e(TAG, "initView:  write info to file error \uFF1A${e.message}")
            }

            // Set before the emit, so the observer and any progress tick already see the task as
            // finished.
            isFinishTask = true
            emitter.onNext(finalRes)
            emitter.onComplete()
        })
            .compose(this.bindUntilEvent<String>(FragmentEvent.DESTROY_VIEW))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { dataRes ->
                KLog.d(TAG, "subscribe: dbAnd2Iosj2 finish,check result!")
                // "0" from the native converter means success; the comparison ignores case.
                if ("0".equals(dataRes, true)) {
                    sendEvent(AppAnalytics.Home_Action,"Data_Covert_Finish","Desktop")
                    launch {
                        endTime = System.currentTimeMillis()
                        val duration = endTime - startTime
                        // Example: a run that took 60000 ms is sent as that duration formatted by
                        // TimeUtil, together with the output folder size and the battery drop.
                        SparrowAnalytics.getInstance().collectExperience(
                            if (SaveUtils.getIsTry()) Desktop_Applet_Trial else Desktop_Applet,
                            if (SaveUtils.getIsTry()) Authorized_Generate_Backup_Done_Desktop_Trial else Authorized_Generate_Backup_Done_Desktop,
                            Authorized_Generate_Backup_Result,
                            Authorized_Generate_Backup_Success,
                            Authorized_Generate_Backup_Success_Duration,
                            TimeUtil.formatLongToTimeStr(duration)
                        )
                        SparrowAnalytics.getInstance().collectExperience(
                            if (SaveUtils.getIsTry()) Desktop_Applet_Trial else Desktop_Applet,
                            if (SaveUtils.getIsTry()) Authorized_Generate_Backup_Done_Success_Desktop_Trial else Authorized_Generate_Backup_Done_Success_Desktop,
                            Authorized_Generate_Backup_Success_DB_Size,
                            FileUtils.fileLengthFormat(FileUtils.getFolderSize(File(iosdir))),
                            Authorized_Generate_Backup_Success_Aower_Consumption,
                            (originBattery - getBattery()).toString()
                        )

                        // The analytics above run in the launched coroutine; the UI change is
                        // forced onto Main.
                        withContext(Dispatchers.Main) {
                            KLog.d(
                                TAG,
                                "copy success. translate db to ios backup file success"
                            )
                            // Pending ticks are removed first, so a delayed tick cannot move the
                            // bar after taskSuccess has set it to 99.
                            mHandler?.removeMessages(PROGRESS_SHOW)
                            taskSuccess()
                        }

                    }
                } else {
                    // On failure the bar returns to 1 and the error text, which retries on click,
                    // is shown.
                    viewCovertBg.setBackgroundResource(R.drawable.wutsapper_shape_user_bound_device)
                    btnStartTransfer.visibility = View.GONE
                    viewProgress.visibility = View.GONE
                    tvFinishSuccess.visibility = View.GONE
                    tvFinishError.visibility = View.VISIBLE
                    mProgress = 1
                    prepare_progressbar.progress = mProgress
                    // A null or "-1" result is a copy failure, reported without the
                    // generate-failure analytics. Any other value is a native result code, and it
                    // is sent along with the analytics.
                    if (dataRes == null || dataRes == "-1") {
                        showFailedDialog("copy file or dir fail", false)
                    } else {
                        KLog.d(
                            TAG,
                            "copy success. translate db to ios backup file fail"
                        )
                        showFailedDialog(
                            "copy success. translate db to ios backup file fail\uFF1Bresult:$dataRes",
                            true
                        )
                    }
                }
            }
    }

    /**
     * Returns the native result string, or "-1" when the library cannot be loaded or an exception
     * is thrown. After dbAnd2Iosj2 returns, the stickers copy and the database patch run whatever
     * the result was. A failure in either does not change the returned value.
     */
    private fun startBackupData(): String {
        var finalRes = "-1"
        KLog.d(TAG, "parseIosData is free : " + SaveUtils.getIsTry() + ",log path=" + logfile)
        if (TextUtils.isEmpty(logfile)) {
            logfile = FileUtils.getStorageLogDir() + "/logdbtrans.txt"
        }
        KLog.d(TAG, "copy success. translate db to ios backup file ")
        try {
            val initRes = initSoLib()
            if (initRes) {
                finalRes = mParseJNI!!.dbAnd2Iosj2(
                    FileUtils.getAutoFileDir(File(anddir)).absolutePath,
                    FileUtils.getAutoFileDir(File(iosdir)).absolutePath,
                    FileUtils.getAutoFileDir(File(tmpDir)).absolutePath, SaveUtils.getIsTry(), SaveUtils.isTransBusiness() == 1
                )
                // Copy the stickers database into the iOS backup
                if (SaveUtils.isTransBusiness() == 1) {
                    // The destination is a fixed file name inside iosdir, chosen by the business
                    // flag. The stickers database always comes from the temp copy in tmpDbDir.
                    val dstPath = "$iosdir/bb6ec5e3fd18067277b18a889b65eaf48a0eee4e"
                    PinyinUtil.copyFile("$tmpDbDir/stickers/stickers.db", dstPath)
                } else {
                    val dstPath = "$iosdir/6eac32cfdd3d70d9b63aaca3a14ef15207608fe1"
                    PinyinUtil.copyFile("$tmpDbDir/stickers/stickers.db", dstPath)
                }
                // Reset missing message error status in the generated message database
                try {
                    var dbPath =
                        FileUtils.getAutoFileDir(File(iosdir)).absolutePath
                    KLog.e(TAG, "start modify == $dbPath")
                    // The generated message database file name also depends on the business flag,
                    // just as the stickers name does.
                    dbPath = if (SaveUtils.isTransBusiness() == 1)
                        "$dbPath/724bd3b98b18518b455a87c1f3ac3a0d189c4466"
                    else
                        "$dbPath/7c7fba66680ef796b916b067077cc246adacf01d"
                    // CREATE_IF_NECESSARY creates an empty file when none exists. The UPDATE then
                    // fails on the missing table, and the catch below logs it.
                    val message = SQLiteDatabase.openDatabase(
                        dbPath, null,
                        SQLiteDatabase.CREATE_IF_NECESSARY
                    )
                    // use closes the database even when the UPDATE throws. Only rows whose error
                    // status is NULL are changed to 0.
                    message.use { it.execSQL("UPDATE ZWAMESSAGE SET ZMESSAGEERRORSTATUS=0 WHERE ZMESSAGEERRORSTATUS ISNULL;") }

                    KLog.d(TAG, "end modify == $dbPath")

                } catch (e: Exception) {
                    KLog.e(TAG, "end modify error == ${e.message}")

                }
            }
            KLog.d(
                TAG,
                "dbAnd2Iosj2 finish. initRes=$initRes "
            )
        } catch (e: Exception) {
            KLog.e(TAG, "translate db to ios backup file error :$e.")
        }
        KLog.d(
            TAG,
            "copy success. translate db to ios backup file finish.result:$finalRes"
        )
        return finalRes
    }

    /**
     * Returns true only when the JNI object was built and setLogPathj returned without throwing.
     * On UnsatisfiedLinkError it loads the library through ReLinker. On MissingLibraryException it
     * loads it through System.loadLibrary. Either way it waits 3 s and tries once more. This runs
     * inside the io emitter, so the sleep never blocks the UI.
     */
    private fun initSoLib(): Boolean {
        var initRes = false
        try {
            mParseJNI = WhatsappJNI()
            mParseJNI!!.setLogPathj(logfile)
            initRes = true
        } catch (e: UnsatisfiedLinkError) {
            // Load the native library through ReLinker, then retry
            try {
                ReLinker.loadLibrary(UIUtils.getContext(), "waAnd2Ios")
                Thread.sleep(3000)
                mParseJNI = WhatsappJNI()
                mParseJNI!!.setLogPathj(logfile)
                initRes = true
            } catch (error2: MissingLibraryException) {
                KLog.e(
                    TAG,
                    "load so lib error eee"
                )
            } catch (e2: UnsatisfiedLinkError) {
                KLog.e(
                    TAG,
                    "load so lib error eee"
                )
            }
        } catch (error: MissingLibraryException) {
            // Load the native library through the system loader, then retry
            try {
                System.loadLibrary("waAnd2Ios")
                Thread.sleep(3000)
                mParseJNI = WhatsappJNI()
                mParseJNI!!.setLogPathj(logfile)
                initRes = true
            } catch (error2: MissingLibraryException) {
                KLog.e(
                    TAG,
                    "load so lib error ee2"
                )
            } catch (e: UnsatisfiedLinkError) {
                KLog.e(
                    TAG,
                    "load so lib error e2"
                )
            }
        }
        return initRes
    }

    /**
     * Copies only when both source files have a positive size. It wipes tmpDir, writes msgstore.db
     * and then wss_app.db into tmpDbDir, and returns true only when both writes succeed. The wss
     * copy is tried even after the msg copy fails. Any exception, such as a missing source file,
     * is logged and gives false.
     */
    private fun copyFileExcute(): Boolean {
        var res = false
        try {
            val srcWssFile = File(wssDbPath)
            val wssFileSize = FileUtils.getFileSize(srcWssFile)
            val msgFileSize = FileUtils.getFileSize(File(msgDbPath))
            KLog.d(
                TAG,
                "copyFileExcute: msgFileSize--$msgFileSize--wssFileSize--$wssFileSize"
            )
            KLog.d(
                TAG,
                "copyFileExcute: msgDbpath--$msgDbPath--wssDbpath--$wssDbPath"
            )
            // Example: a wss size of 0 skips the copy, and the method returns false without
            // touching tmpDir.
            if (wssFileSize > 0 && msgFileSize > 0) {
                // Clear the target folder before copying
                FileUtils.deleteFileFolder(File(tmpDir))
                var writeMsgFinished = false
                var writewss = false
                KLog.d(
                    TAG,
                    "copyFile: " + tmpDbDir + "/" + msgDbName + " from " + msgDbPath
                )
                writeMsgFinished = FileUtils.writeToLocal(
                    tmpDbDir,
                    msgDbName,
                    FileInputStream(File(msgDbPath))
                )
                KLog.d(
                    TAG,
                    "copyFile: " + tmpDbDir + "/" + wssDbName + " from " + wssDbPath
                )
                writewss = FileUtils.writeToLocal(
                    tmpDbDir,
                    wssDbName,
                    FileInputStream(File(wssDbPath))
                )
                res = writeMsgFinished && writewss
            }
        } catch (e: Exception) {
            KLog.e(
                TAG,
                "copyFileExcute: " + e.localizedMessage
            )
        }
        return res
    }

    /**
     * Removes every queued message and clears the soft reference, so a message already dispatched
     * sees a null fragment. It then drops the handler until setUIArguments creates a new one.
     */
    private fun handleCancel() {
        mHandler?.removeCallbacksAndMessages(null)
        mHandler?.removeMessages(PROGRESS_SHOW)
        mHandler?.clear()
        mHandler = null
    }

    /**
     * Idle state: only the start button is visible and the progress reads 1%.
     */
    private fun refreshConvertBtn() {

        btnStartTransfer.visibility = View.VISIBLE
        viewProgress.visibility = View.GONE
        tvFinishError.visibility = View.GONE
        tvFinishSuccess.visibility = View.GONE
        viewCovertBg.setBackgroundResource(R.drawable.wutsapper_normal_button)
        mProgress = 1
        prepare_progressbar.progress = mProgress
        tvProgress.text = String.format("%d%%", mProgress)

    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates it; here
     * that is the lifecycle callbacks' thread. The fragment is held through a SoftReference, so
     * once clear() runs every message is ignored.
     */
    class MyHandle(activity: PrepareDataActivity) : Handler() {
        private val softReference: SoftReference<PrepareDataActivity?> =
            SoftReference(activity)

        fun clear() {
            softReference.clear()
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity =
                softReference.get()
            if (activity != null) {
                when (msg.what) {
                    PROGRESS_SHOW -> {
                        // Progress advances quickly at first, then slows down and holds at 98 until the task finishes
                        if (isFinishTask && activity.mProgress >= 99) {
                            activity.taskSuccess()
                            return
                        }

                        // Example: at 97 the next tick shows 98% and stops reposting, so the bar
                        // rests at 98% until taskSuccess. A tick that arrives at 98 briefly shows
                        // 99%, then falls back to 98.
                        activity.mProgress++
                        activity.prepare_progressbar.progress =
                            activity.mProgress
                        activity.tvProgress.text =
                            String.format("%d%%", activity.mProgress)
                        if (activity.mProgress >= 99) {
                            activity.mProgress = 98
                        }
                        if (activity.mProgress == 98) {
                            KLog.e(activity.TAG, "mProgress is limit in 99.")
                            return
                        }
                        // The delay grows with the value just shown. Reaching 11% takes about 1.8
                        // s, the next ten steps take 8 s, 21 to 40 take 64 s, 41 to 60 take 256 s,
                        // 61 to 80 take 992 s, and each step from 81 takes three minutes.
                        when (activity.mProgress) {
                            in 1..10 -> {
                                sendEmptyMessageDelayed(
                                    PROGRESS_SHOW,
                                    200
                                )
                            }
                            in 11..20 -> {
                                sendEmptyMessageDelayed(
                                    PROGRESS_SHOW,
                                    800
                                )
                            }
                            in 21..40 -> {
                                sendEmptyMessageDelayed(
                                    PROGRESS_SHOW,
                                    3200
                                )
                            }
                            in 41..60 -> {
                                sendEmptyMessageDelayed(
                                    PROGRESS_SHOW,
                                    12800
                                )
                            }
                            in 61..80 -> {
                                sendEmptyMessageDelayed(
                                    PROGRESS_SHOW,
                                    49600
                                )
                            }
                            else -> {
                                sendEmptyMessageDelayed(
                                    PROGRESS_SHOW,
                                    180000
                                )
                            }
                        }

                    }
                    else -> KLog.d(activity.TAG, "do nothing")
                }
            }
        }


    }

    /**
     * Confirming stops the simulated progress, resets the button and returns to the ConnectSelect
     * step. The Rx task is not disposed here, and isFinishTask stays false until it ends.
     */
    private fun showLeaveDialog() {
        SparrowAnalytics.getInstance().collectExperience(
            if (SaveUtils.getIsTry()) Desktop_Applet_Trial else Desktop_Applet,
            if (SaveUtils.getIsTry()) Click_Back_Backup_Desktop_Trial else Click_Back_Backup_Desktop
        )
        showDialog(
            UIUtils.getString(R.string.prepare_data_leave),
            UIUtils.getString(R.string.cancel),
            UIUtils.getString(R.string.ok), null
        ) { v ->
            if (mDialog != null) {
                mDialog!!.dismiss()
            }

            handleCancel()
            refreshConvertBtn()
            toNextPage(AllStepActivity.StepPage.ConnectSelect, Bundle())
        }
    }

    /**
     * Runs on an IO coroutine. It removes pending progress ticks, sends the generate-failure
     * analytics with duration and code when needReport is true, and always sends the failure
     * report with the reason text.
     */
    private fun showFailedDialog(result: String, needReport: Boolean = false) {
        launch(Dispatchers.IO) {
            mHandler?.removeCallbacksAndMessages(null)
            mHandler?.removeMessages(PROGRESS_SHOW)

            if (needReport) {
                endTime = System.currentTimeMillis()
                val duration = endTime - startTime
                SparrowAnalytics.getInstance().collectExperience(
                    if (SaveUtils.getIsTry()) Desktop_Applet_Trial else Desktop_Applet,
                    if (SaveUtils.getIsTry()) Authorized_Generate_Backup_Done_Desktop_Trial else Authorized_Generate_Backup_Done_Desktop,
                    Authorized_Generate_Backup_Result,
                    Authorized_Generate_Backup_Fail,
                    Authorized_Generate_Backup_Success_Duration,
                    TimeUtil.formatLongToTimeStr(duration),
                    Authorized_Generate_Backup_Fail_Code,
                    result
                )

            }

            sendReport(
                "ios backup failed",
                "translate db to ios backup file (dbAnd2Iosj2) failed, reason:$result"
            )
        }
    }

    /**
     * Only logs, and does nothing while the page is paused; onResume calls it again once a
     * finished task is seen.
     */
    private fun goNext() {
        if (activityOnPause) return
        KLog.d(TAG, "goNext: isFree --" + SaveUtils.getIsTry())
    }

    /**
     * Marks the conversion done. For a SKU containing "_number" outside business mode, it first
     * lowers a use counter kept in an encrypted file, at most once per 12 hours of service time.
     * It then shows 99% and the success text.
     */
    internal fun taskSuccess() {
        KLog.d(TAG, "taskSuccess")

        if (AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY().contains("_number") && SaveUtils.isTransBusiness() == 0) {
            val hashMapData = SaveUtils.getInstance(UIUtils.getContext())
                .getHashMapData("NUMBER_UUID_MAP", Long::class.java)
            val lastDesktopTimeStamp = hashMapData["NUMBER_DESKTOP_TIME"] ?: -1L

            //包含两种情况,1.没传输过电脑桌面,用SP_NUMBER_DESKTOP_TIME == -1L这个条件区分场景
            //2.传输过电脑桌面,需要用 当前时间 - 最后一次传输时间>12小时 来区分
            if (lastDesktopTimeStamp <= 0L
                || (lastDesktopTimeStamp > 0L && (SaveUtils.getServiceTime() - lastDesktopTimeStamp >= 43200000L))
            ) {
                // An unreadable value becomes -1. Any count below 1 sends a TimeCountError event,
                // and the count minus one is still written back; for example, "3" becomes "2" and
                // -1 becomes "-2".
                val timeCount = StringUtils.toInt(EncryptedFileUtil.readEncryptedFile(), -1)
                if (timeCount < 1) DataAnalyticsUtil.sendEvent("TimeCountError", EncryptedFileUtil.readEncryptedFile())
                EncryptedFileUtil.writeToEncryptedFile((timeCount - 1).toString())
                val serviceTime = SaveUtils.getServiceTime()
                // Records this run's service time, so the next decrement waits another 12 hours.
                hashMapData["NUMBER_DESKTOP_TIME"] = serviceTime
                SaveUtils.getInstance(UIUtils.getContext())
                    .putHashMapData("NUMBER_UUID_MAP", hashMapData)
                KLog.d(
                    "time write to sp:NUMBER_DESKTOP_TIME = $serviceTime"
                )
            }
        }

        // With mProgress at 99, onBackPress lets the back press through and onResume calls goNext.
        mProgress = 99
        prepare_progressbar.progress = mProgress
        tvProgress.text = String.format("%d%%", mProgress)
        tvFinishSuccess.visibility = View.VISIBLE
        viewCovertBg.setBackgroundResource(R.drawable.wutsapper_shape_user_bound_device)
        viewProgress.visibility = View.GONE
        btnStartTransfer.visibility = View.GONE
        tvFinishError.visibility = View.GONE
        goNext()
    }
}
