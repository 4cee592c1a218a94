/*
 * Runs the screen that copies a messaging app's data from a connected iPhone's backup into local
 * temp storage, then sends the user on to billing. Callbacks from the connection manager,
 * registered under TAG in initData, turn backup progress and error codes into Messages for a
 * main-looper Handler. startTransfer runs the copy in a coroutine and posts KEY_MEG_END when it
 * returns. recordErr maps each error code to a failure page, a toast, a retry poll or a
 * lost-device flow. On success goToNextPage checks the saved result and the copied files, then
 * opens BillingToAndActivity. transferFailType decides what the failure page's button does in
 * onFragmentCallback.
 */
package com.ws.wutsandroid.activity

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.WindowManager
import com.connection.ConnectJNI
import com.ws.wutsandroid.R
import com.ws.wutsandroid.billing.BillingToAndActivity
import com.ws.wutsandroid.fragment.TempEmptyToAndFragment
import com.ws.wutsandroid.fragment.TransferFailToAndFragment
import com.ws.wutsandroid.fragment.TransferIosUpFragment
import com.ws.wutsandroid.fragment.TransferingToAndFragment
import com.ws.wutsandroid.util.SDCardUtil
import com.ws.wutsandroid.widget.PageType
import connect.ConnectManagerProvider
import kotlinx.android.synthetic.main.activity_to_and_transfering.viewStep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.bean.RestartAppEvent
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.WBNameHelper
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import tracking.ActionTracker
import tracking.AnalyticsTracker

/**
 * iOS 备份数据转移到 Android 的传输页面
 */
class TransferToAndActivity : AppToAndBaseActivity(), ConnectJNI.IOnConnect,
        ConnectJNI.onTransferCallBack, IBaseFragment.FragmentListener<TransferToAndActivity.TransferPage> {


    /**
     * Fragment shown in ll_container; the handler and onResume check its type to decide whether
     * progress can be shown or a result acted on.
     */
    private var currentFragment: IBaseFragment? = null

    private var mHandler: Handler? = null
    /**
     * Last backup progress from 0 to 100; startTransfer sets it to 100 when the native call
     * returns, and setNewFragment or a -2000/-1012 code puts it back to 0, so QUERY_TRANS_STATUS
     * restarts the transfer only when it is 0.
     */
    private var progressNum = 0
    /**
     * Guards initView so the transfer is started once per instance even if initView runs again.
     */
    private var isInit: Boolean = false
    private var originBattery: Float = 0.toFloat() // 当前的电量
    /**
     * Throttle counter for checkLastSpace: free space is queried only when the counter reaches 5,
     * and startTransfer sets it to 5 so that its first check queries at once.
     */
    private var androidSpaceCheckCount = 0 //android 可用空间检测
    /**
     * Window brightness saved before the transfer dims the screen, restored by resetBrightness;
     * 1.0f is used if nothing was saved.
     */
    private var phoneBrightness: Float = 1.0f

    private var failReason: String = ""
    /**
     * Set once a fail message has been given to a new failure fragment, so a later failure does
     * not replace it; cleared when the Transfering or OpenFindMyPhone page is shown.
     */
    private var failReasonRepeat: Boolean = false
    private var isTry: Boolean = true
    private val logDir: String
    /**
     * Outcome of the last startTransfer run: -1 while none is known, 0 when the native call
     * returned true, 1 otherwise; onResume uses it to detect a result that arrived while paused.
     */
    private var finishResult: Int = -1
    /**
     * Chooses what the button on the failure page does in onFragmentCallback; it goes back to
     * TransferRetry after each click.
     */
    private var transferFailType: TransferFailType = TransferFailType.TransferRetry
    /**
     * Last error code passed to recordErr; KEY_MEG_END reads it to skip the file check for codes
     * that already showed their own page.
     */
    private var errorCode = 0

    private var isStartCallProcess: Boolean = false //是否有进度回调，

    /**
     * Counts 60-second re-polls after a 200 code so polling stops after a few tries; startTransfer
     * and codes -2000/-1012 reset it.
     */
    private var cancelTaskCount = 0

    enum class TransferPage { WhatsappInstaled, OpenFindMyPhone, UnlockPhone, Transfering, TransferDone, StartTransfer, Failed, NoTmp }
    /**
     * Failure kinds that set which action the failure page's button starts.
     */
    enum class TransferFailType { NoSpacesAndroid, RestartIphone, RestartApp, TransferRetry, NoInstallWhatsApp, NeedPassWord }

    companion object {
        /**
         * Message.what values for the handler: progress, error step, end of the native call and
         * the poll for a cancel to finish.
         */
        const val KEY_PROGRESS = 0x100
        const val KEY_STEP = 0x101
        const val KEY_MEG_END = 0X103
        const val QUERY_TRANS_STATUS = 0X104
    }

    init {
        logDir = BaseApplication.getInstance().getLogDirPath() + "/connection/"
        // Bound to the main looper, so every branch below runs on the UI thread even when the
        // callbacks that post these messages come from another thread.
        mHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    KEY_PROGRESS -> {
                        // Each progress message counts toward the periodic free-space check, which
                        // may cancel the backup and show the low-space page.
                        checkLastSpace()
                        if (currentFragment is TransferingToAndFragment) {
                            KLog.e(TAG, "mHandler--KEY_PROGRESS--message progress_cb:${msg.arg1}")
                            (currentFragment as TransferingToAndFragment).setProcess(msg.arg1)
                        } else {
                            KLog.e(TAG, "mHandler--KEY_PROGRESS--message progress_cb:${msg.arg1}，page error ，no in transfering page")
                        }
                    }

                    KEY_STEP -> {
                        KLog.e(TAG, "mHandler--KEY_STEP--message step:${msg.arg1} result:${msg.arg2}")
                        val outData = msg.obj
                        // A 205 code whose text contains "Manifest references" after the copy has
                        // already returned (progress 100) counts as success: the result is saved
                        // as true and KEY_MEG_END is posted after 2 seconds, as a normal finish
                        // would be.
                        if (progressNum == 100 && msg.arg1 == 205 && outData != null && !TextUtils.isEmpty(outData.toString()) && outData.toString().contains("Manifest references")) {
                            // 该步骤不存在，认为是成功
                            SaveUtils.saveTransResult(true, SaveInstanceUtil.getInstance().getKeyUuid())
                            val msg2 = Message()
                            msg2.what = KEY_MEG_END
                            msg2.obj = true
                            sendMessageDelayed(msg2, 2000)
                        } else {
                            recordErr(msg)
                        }
                    }

                    KEY_MEG_END -> {
                        val outData = msg.obj
                        if (outData != null) {
                            val result = outData as Boolean
                            if (result) {
                                goToNextPage()
                            } else {
                                // A false result after one of the listed codes is left alone,
                                // because recordErr has already shown its own page for these codes
                                // or started polling (200).
                                KLog.e(TAG, "handleMessage: errorCode--$errorCode--isDeviceDisConnect--${isDetachConnect}")
                                //根据错误码判断是否到下一步
                                when (errorCode) {
                                    -6, 106, -37, 105, 200, 3,-40 -> {
                                        return
                                    }
                                }
                                //协程一下
                                launch {
                                    //检验一下要导入的数据库是否有值
                                    var manifestDb = getTmpDbPath() + SaveInstanceUtil.getInstance().getKeyUuid() + "/Manifest.db"
                                    // For other failures the copied files decide the outcome: if
                                    // both the backup folder and Manifest.db have a size above 0,
                                    // the result is checked in goToNextPage, else the failure page
                                    // is shown.
                                    var iosBackDir = getTmpDbPath() + SaveInstanceUtil.getInstance().getKeyUuid() + "/" + WBNameHelper.getIosDataName()
                                    KLog.d(TAG, "manifestDb = $manifestDb")
                                    KLog.d(TAG, "iosBackDir = $iosBackDir")
                                    val iosBackDirSize = FileUtils.getFileSize(iosBackDir)
                                    val manifestDbSize = FileUtils.getFileSize(manifestDb)
                                    KLog.d(TAG, "iosBackDirSize = $iosBackDirSize")
                                    KLog.d(TAG, "manifestDbSize = $manifestDbSize")
                                    val hasiOSBack = iosBackDirSize > 0 && manifestDbSize > 0
                                    withContext(Dispatchers.Main) {
                                        if (hasiOSBack) {
                                            goToNextPage()
                                        } else {
                                            setNewFragment(TransferPage.Failed)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    QUERY_TRANS_STATUS -> {
                        // Poll started by code 200: once a cancel has brought progress back to 0
                        // the transfer is started again; otherwise it checks again in 60 seconds.
                        if (progressNum == 0){
                            startTransfer()
                        }else{
                            removeMessages(QUERY_TRANS_STATUS)
                            // With cancelTaskCount at 0, 1 and 2 a new poll is scheduled; at 3
                            // none is, so after the first poll at most three more run, 60 seconds
                            // apart.
                            if (cancelTaskCount<3){
                                sendEmptyMessageDelayed(QUERY_TRANS_STATUS, 60000)
                            }
                            cancelTaskCount++
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops the running backup and detaches this screen's callbacks; used before leaving the
     * screen.
     */
    private fun callOnFinish(){
        ConnectManagerProvider.getInstance().getManager().cancelBackup(TAG)
        clearCallback()
    }

    override fun initData() {
        KLog.e(TAG, "initData--income")
        // Registers this activity for connect and transfer callbacks under TAG; clearCallback
        // removes the same registrations.
        ConnectManagerProvider.getInstance().getManager().into(TAG)
        ConnectManagerProvider.getInstance().getManager().setmOnConnect(TAG, this)
        ConnectManagerProvider.getInstance().getManager().setmCallBack(TAG, this)
        // Battery level and the isTry flag are read only when a device UUID has been saved.
        if (!TextUtils.isEmpty(SaveInstanceUtil.getInstance().getKeyUuid())) {
            isTry = SaveUtils.getIsTry()
            originBattery = battery
            KLog.e(TAG, "initData--mUUid:${SaveInstanceUtil.getInstance().getKeyUuid()}, isTry:$isTry")
        } else {
            KLog.e(TAG, "initData--keyUuid is null")
        }
        viewStep.changePage(PageType.Transfer)
    }

    override fun initView() {
        KLog.e(TAG, "initView--income")
        var toolBarTitle = UIUtils.getString(R.string.copy_title)
        initToolBar(this@TransferToAndActivity, toolBarTitle)
        // The screen stays on and is dimmed to 40 of 255 while the copy runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) //设置不锁屏
        //设置屏幕亮度
        setScreenBrightnessValue(40)
        // 确保只初始化一次
        if (!isInit) {
            isInit = true
            KLog.e(TAG, "initView--startTransfer ${FileUtils.getTransAppName()}")
            startTransfer()
        } else {
            KLog.e(TAG, "initView--isInit is true")
        }
        mToolbar?.setNavigationOnClickListener {
            showQuitDialog()
        }
    }

    override fun layoutId(): Int {
        return R.layout.activity_to_and_transfering
    }

    override fun onBackPressed() {
        showQuitDialog()
    }

    /**
     * Cancels the backup and returns to the connect screen with is_can_connect set; used when the
     * failure type asks for the iPhone to be restarted.
     */
    override fun toConnectPage() {
        callOnFinish()
        val intent = Intent(applicationContext, ConnectToAndActivity::class.java)
        intent.putExtra("is_can_connect", true)
        startActivity(intent)
        finish()
    }

    override fun onPause() {
        super.onPause()
        activityOnPause = true
    }

    override fun onResume() {
        super.onResume()
        KLog.d(TAG, "$activityOnPause && $progressNum && $finishResult")
        // Handles a transfer that ended while the activity was paused. Its result (progressNum
        // 100, finishResult set) is acted on only after returning to the foreground, unless the
        // failed page is already shown.
        if (activityOnPause && progressNum == 100 && finishResult != -1 && currentFragment !is TransferFailToAndFragment) {
            goToNextPage()
        }
        activityOnPause = false
    }

    /**
     * 页面跳转
     * 默认重新创建新实例
     *
     * @param page
     */
     private fun setNewFragment(page: TransferPage, failTip: String? = ""): Boolean {
         // Any page change sets progress back to 0, so a QUERY_TRANS_STATUS poll arriving after it
         // will start the transfer again.
         progressNum=0
        ToastUtil.getInstance().cancel()
         try {
             var pageFlag = true
             when (page) {
                 TransferPage.Transfering -> {//传送中
                     // Entering the transfer page allows the next failure to show its own message
                     // again.
                     failReasonRepeat = false
                     var toolBarTitle = UIUtils.getString(R.string.copy_title)
                     KLog.e(TAG, "setNewFragment--Transfering")
                     initToolBar(this@TransferToAndActivity, toolBarTitle)
                     currentFragment = TransferingToAndFragment()
                 }
                 TransferPage.UnlockPhone -> {//解锁手机
                     resetBrightness()
                     KLog.e(TAG, "setNewFragment--UnlockPhone")
                 }
                 TransferPage.OpenFindMyPhone -> {
                     failReasonRepeat = false
                     resetBrightness()
                     var toolBarTitle = UIUtils.getString(R.string.find_phone)
                     KLog.e(TAG, "setNewFragment--OpenFindMyPhone")
                     initToolBar(this@TransferToAndActivity, toolBarTitle)
                     currentFragment = TransferIosUpFragment()
                 }
                 TransferPage.Failed -> {
                     resetBrightness()
                     KLog.e(TAG, "setNewFragment--Failed")
                     var toolBarTitle = UIUtils.getString(R.string.copy_failed)
                     initToolBar(this@TransferToAndActivity, toolBarTitle)

                     // If the failure fragment is already shown, nothing is replaced, so its first
                     // message stays and a second failure code does not stack a new page.
                     if (currentFragment is TransferFailToAndFragment) {
                         pageFlag = false
                     } else {
                         currentFragment = TransferFailToAndFragment()
                         // The message goes only to a newly made failure fragment and only if none
                         // was set since the last Transfering or OpenFindMyPhone page; failTip
                         // defaults to "", which still passes the null check.
                         if (!failReasonRepeat && failTip != null) {
                             failReasonRepeat = true
                             (currentFragment as TransferFailToAndFragment).setFailMsg(failTip)
                         }
                     }
                 }
                 TransferPage.NoTmp -> {
                     resetBrightness()
                     KLog.e(TAG, "setNewFragment--NoTmp")
                     var toolBarTitle = UIUtils.getString(R.string.copy_failed)
                     initToolBar(this@TransferToAndActivity, toolBarTitle)
                     currentFragment = TempEmptyToAndFragment()
                 }
                 else -> {}
             }
             // The page name is the fragment tag; the commit is skipped when the existing failure
             // page is kept.
             if (pageFlag) {
                 val ft = supportFragmentManager.beginTransaction()
                 ft.replace(R.id.ll_container, currentFragment!!, page.toString()).commit()
             }
         } catch (e: java.lang.Exception) {
             KLog.e(TAG, "setNewFragment: ${e.localizedMessage}")
         }
        // The result is always true, even when the transaction threw and only a log was written.
        return true
    }


    /**
     * Called by the child fragments; OpenFindMyPhone retries the transfer, and Failed runs the
     * action chosen by transferFailType.
     */
    override fun onFragmentCallback(page: TransferPage, e: Any) {
        when (page) {
            TransferPage.Transfering -> KLog.e(TAG, "onFragmentCallback--Transfering")
            TransferPage.UnlockPhone -> KLog.e(TAG, "onFragmentCallback--UnlockPhone")
            TransferPage.OpenFindMyPhone -> {
                KLog.e(TAG, "onFragmentCallback--OpenFindMyPhone")
                startTransfer()
            }
            TransferPage.Failed ->{
                KLog.e(TAG, "onFragmentCallback--Failed")
                // RestartIphone goes back to the connect screen, RestartApp posts a restart event
                // on RxBus, NoInstallWhatsApp closes the screen, NeedPassWord opens the
                // backup-password screen, and any other type retries unless the device is
                // detached.
                if (transferFailType == TransferFailType.RestartIphone) {
                    //回到第二步
                    toConnectPage()
                } else if (transferFailType == TransferFailType.RestartApp) {
                    KLog.d(TAG, "restartApp finish click")
                    RxBus.getInstance().post(RestartAppEvent(true,AppKeyAndIdConfig.getInstance().getAPP_HOME_NAME()))
                } else if (transferFailType == TransferFailType.NoInstallWhatsApp) {
                    callOnFinish()
                    finish()
                } else if (transferFailType == TransferFailType.NeedPassWord) {
                    clearCallback()
                    startActivity(Intent(applicationContext, BackUpPwdToAndActivity::class.java))
                    finish()
                } else if (transferFailType == TransferFailType.NoSpacesAndroid) {
                    if (!this.isDetachConnect) {
                        startTransfer()
                    } else {
                        lostDeviceConnect()
                    }
                } else {
                    if (!this.isDetachConnect) {
                        startTransfer()
                    } else {
                        lostDeviceConnect()
                    }
                }
                // Each click consumes the failure type, so the next failure starts from
                // TransferRetry unless showErrorPage sets another.
                transferFailType = TransferFailType.TransferRetry
            }
            TransferPage.TransferDone -> KLog.e(TAG, "onFragmentCallback--TransferDone")
            else -> {}
        }
    }

    override fun onStepChange(step: Int) {
        KLog.e(TAG, "onStepChange--$step")
    }

    override fun onDestroy() {
        KLog.e(TAG, "onDestroy--unRegisterReceiver")
        // Dropping queued messages and the handler stops delayed KEY_MEG_END and poll messages
        // from acting on a destroyed activity; later callbacks find mHandler null and send
        // nothing.
        mHandler?.removeCallbacksAndMessages(null)
        mHandler = null
        clearCallback()
        ToastUtil.getInstance().cancel()
        super.onDestroy()
    }

    override fun onDeviceDetached(usbDevice: UsbDevice?) {
        super.onDeviceDetached(usbDevice)
        KLog.e(TAG, "mUsbReceiver--DeviceDetachedEvent")
        lostDeviceConnect()
    }

    override fun progress_cb(progress: Double) {}

    override fun transferStep(step: Int, result: Int) {}

    override fun onUserInteraction(status: ConnectJNI.ConnectUserInteraction?) {
        KLog.e(TAG, "onUserInteraction--")
    }

    override fun onConnectResult(result: ConnectJNI.ConnectResult) {
        KLog.e(TAG, "onConnectResult--State:${result.state}")
    }

    /**
     * Backup progress from the connection library: it is stored, then sent to the main handler,
     * which updates the fragment and counts toward the space check.
     */
    override fun Backupprogress_cb(progress: Double) {
        val progressNum = progress.toInt() //进度回调
        KLog.e(TAG, "Backupprogress_cb--$progressNum")
        isStartCallProcess = true
        this.progressNum = progressNum
        var msg = Message()
        msg.what = KEY_PROGRESS
        msg.arg1 = progressNum
        mHandler?.sendMessage(msg)

        //有进度后取消提示
        if (progress > 1) {
            // Once progress passes 1 any pending toast, such as the unlock prompt from code 10000,
            // is hidden on the UI thread.
            runOnUiThread { ToastUtil.getInstance().cancel() }
        }
    }

    // 返回错误信息
    override fun BackupResult_cb(errorCode: Int, errorDesc: String?) {
        KLog.e(TAG, "BackupResult_cb--errorCode：$errorCode--errorDesc:$errorDesc")
        // arg1 and arg2 both carry the same code; recordErr uses arg1 to pick the case and passes
        // arg2 to failReason, while obj holds the error text that some cases compare.
        val msg = Message()
        msg.what = KEY_STEP
        msg.arg1 = errorCode
        msg.arg2 = errorCode
        msg.obj = errorDesc
        mHandler?.sendMessage(msg)
    }

    private fun startTransfer() {
        var result = false
        // Clears the last outcome and the poll count so that onResume and QUERY_TRANS_STATUS see a
        // fresh run.
        finishResult = -1
        cancelTaskCount = 0
        KLog.e(TAG, "startTransfer:KEY_UUID---${SaveInstanceUtil.getInstance().getKeyUuid()}--KEY_ID--${SaveInstanceUtil.getInstance().getKeyId()}")
        // Set to 5 so that the next checkLastSpace call counts to 6 and queries free space at
        // once, instead of skipping as the first four calls of a cycle do.
        androidSpaceCheckCount = 5
        //检测可用的空间是否够，不够显示空间不足页面
        if (!checkLastSpace()) return
        //设置屏幕亮度
        setScreenBrightnessValue(40)
        //开始传数据状态准备工作
        startTransferUiPrepare()
        ToastUtil.getInstance().cancel()
        // The native copy runs inside a coroutine; its return value is false unless the call
        // completes and returns true, so a thrown exception counts as failure.
        launch {
            try {
                // The per-device folder under getTmpDbPath receives the iOS backup; goToNextPage
                // and checkAllFileIsOk later look for Manifest.db and the backup folder inside it.
                FileUtils.createDir(getTmpDbPath() + SaveInstanceUtil.getInstance().getKeyUuid()) // 建立临时文件夹
                FileUtils.createDir(logDir)
                SaveUtils.setStartTransTime(System.currentTimeMillis())
                // A saved transfer type of 1 selects the business variant of the app; any other
                // value selects the standard one.
                result = ConnectManagerProvider.getInstance()
                    .getManager()
                    .socialAppIOSBackupToAndroid(SaveInstanceUtil.getInstance().getKeyUuid(),
                        SaveInstanceUtil.getInstance().getKeyId(), getTmpDbPath(),
                        logDir, if (SaveUtils.getTransType() == 1) ConnectJNI.SocialAppKind.WABusiness_Social.id else ConnectJNI.SocialAppKind.WhatsApp_Social.id)
                KLog.e(TAG, "startTransfer--result:$result--isDeviceDisConnect--${isDetachConnect}")
                // The result is saved with the device UUID; goToNextPage reads it back from
                // SaveUtils instead of trusting the in-memory value.
                SaveUtils.saveTransResult(result, SaveInstanceUtil.getInstance().getKeyUuid())
            } catch (e: Exception) {
                e.printStackTrace()
                KLog.e(TAG, "startTransfer--socialAppAndroidToIOS e:$e")
            }

            // After the call, progress is set to 100 whether it succeeded or failed, which the 205
            // and -1009 branches and onResume rely on to know the copy has returned.
            progressNum = 100
            finishResult = if (result) 0 else 1
            // The end message is posted 2 seconds later and only while the coroutine is active and
            // the activity is not finishing; error messages sent in that window are handled first.
            if (this.isActive && !isFinishing) {
                val msg = Message()
                msg.what = KEY_MEG_END
                msg.obj = result
                mHandler?.sendMessageDelayed(msg, 2000)
            }
        }
    }

    /**
     * 开始传数据状态准备工作
     */
    private fun startTransferUiPrepare() {
        setNewFragment(TransferPage.Transfering)
        AnalyticsTracker.recordTransferStart()
    }

    /**
     * 解析结果，跳转下一页
     */
    private fun goToNextPage() {
        // Expects the saved result as text with at least one comma, the first part "true" on
        // success and the second the device UUID; text with no comma shows the failure page.
        val transResult = SaveUtils.readTransResult()
        KLog.d(TAG, "readTransResult=$transResult")
        var resultOut = false
        var keyUuid = ""
        if (!TextUtils.isEmpty(transResult) && transResult.contains(",")){
            //值有效
            val split = transResult.split(",")
            // For example "true,X" gives resultOut true and keyUuid "X"; any first part other than
            // exactly "true" counts as failure.
            resultOut = "true" == split[0]
            keyUuid = split[1]
            //判断一下是否拷贝了ios设备数据
            var manifestDb = getTmpDbPath() + keyUuid +"/Manifest.db"
            var iosBackDir = getTmpDbPath() + keyUuid +"/" + WBNameHelper.getIosDataName()
            KLog.d(TAG, "manifestDb = $manifestDb")
            KLog.d(TAG, "iosBackDir = $iosBackDir")
            // File sizes are read in a coroutine, and the page change then runs on
            // Dispatchers.Main.
            launch{
                var iosBackDirSize = FileUtils.getFileSize(iosBackDir)
                var manifestDbSize = FileUtils.getFileSize(manifestDb)
                KLog.d(TAG, "iosBackDirSize = $iosBackDirSize")
                KLog.d(TAG, "manifestDbSize = $manifestDbSize")
                val hasiOSBack = iosBackDirSize > 0  && manifestDbSize >0
                withContext(Dispatchers.Main){
                    // Missing files or a false result show the NoTmp page; only a true result with
                    // both a non-empty backup folder and Manifest.db goes on to billing.
                    if (!hasiOSBack || resultOut.not()) {
                        setNewFragment(TransferPage.NoTmp)
                    } else {
                        // Callbacks are removed before leaving, so no late error from the
                        // connection manager reaches this activity after it finishes.
                        clearCallback()
                        SaveUtils.saveToAndroidIosBackupPath(iosBackDir)
                        reportResult(manifestDbSize,iosBackDirSize)
                        //跳转付费页面
                        SaveUtils.saveToAndroidIosBackupPath(iosBackDir)
                        val intent = Intent(context, BillingToAndActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                }
            }
        }else{
            setNewFragment(TransferPage.Failed)
        }
    }

    fun reportResult(manifestDbSize:Long,iosBackDirSize: Long) {
        launch {
            try {
                val currentTime = System.currentTimeMillis()
                val startTime = SaveUtils.getStartTransTime()
                // Duration is sent only when the saved start time is earlier than now, so a
                // missing or later start time sends no negative value.
                if (startTime < currentTime) {
                    ActionTracker.recordTransferDuration(currentTime - startTime)
                }
                // 转移成功埋点
                AnalyticsTracker.recordTransferEnd()
                //数据大小埋点
                sendEvent("WhatsApp_Data", "7C7F_Amount", FileUtils.fileLengthFormat(iosBackDirSize))
                        .sendEvent("WhatsApp_Data", "Maf_DB_Amount", FileUtils.fileLengthFormat(manifestDbSize))
                        .sendEvent("WhatsApp_Data", "7C7F_Maf_Amount", FileUtils.fileLengthFormat(manifestDbSize + iosBackDirSize))
            } catch (e: java.lang.Exception) {
                KLog.e(TAG, "handleMessage: ${e.localizedMessage}")
            }
        }
    }

    /**
     * 匹配错误对应的原因并记录
     */
    private fun failReason(reason: String, errorCode: Int): String {
        // Logs the reason and sends it to ActionTracker, then returns it for the caller to keep in
        // failReason; the code is only logged.
        KLog.e(TAG, "failReason--$reason,fail code--$errorCode")
        ActionTracker.recordFailReason(reason)
        return reason
    }

    /**
     * 记录错误信息
     */
    private fun recordErr(msg: Message) {
        try {
            ToastUtil.getInstance().cancel()
            // Stored before the switch so that a false KEY_MEG_END arriving later can tell which
            // code failed.
            errorCode = msg.arg1
            KLog.e(TAG, "mHandler--recordErr income--$errorCode")
            // Every code, success and poll codes included, is sent as an analytics event, with its
            // text when there is one.
            sendEvent("To_Android_Transfer_Error_Code", errorCode.toString())
            msg.obj?.let {
                sendEvent("To_Android_Transfer_Error_Msg", it.toString())
            }
            KLog.e(TAG, "error info: ${msg.arg1} -> { ${msg.obj} }")
            when (msg.arg1) {
                -9 -> {
                    // Code -9 with a "not install" reason shows the failure page with the
                    // not-installed text.
                    failReason = failReason("device " + FileUtils.getTransAppName()+" not install", msg.arg2)
                    sendReportToAnd("transfer failed report", "device " + FileUtils.getTransAppName()+" not install")
                    KLog.e(TAG, " -9  ->{ device " + FileUtils.getTransAppName() + " not install")
                    setNewFragment(TransferPage.Failed,UIUtils.getString(R.string.device_whatsapp_notinstall))
                }
                -8 -> {
                    failReason = failReason("DeviceGetInfoFailed", msg.arg2)
                    KLog.e(TAG, " -8 ->{ DeviceGetInfoFailed")
                    sendReportToAnd("transfer failed report", "DeviceGetInfoFailed")
                    setNewFragment(TransferPage.Failed, UIUtils.getString(R.string.device_lost_tip))
                }
                -7 -> {
                    failReason = failReason("DeviceInitFailed", msg.arg2)
                    KLog.e(TAG, " -7 ->{ DeviceInitFailed")
                    sendReportToAnd("transfer failed report", "DeviceInitFailed")
                    setNewFragment(TransferPage.Failed, UIUtils.getString(R.string.device_lost_tip))
                }
                -6 -> {
                    //设备未安装对应的转移应用,并且设备已断开地情况屏显断开模板
                    if (!this.isDetachConnect){
                        failReason = failReason("AppIsNoInstalled", msg.arg2)
                        sendReportToAnd("transfer failed report", "AppIsNoInstalled")
                        tipWhatsappNotInstall()
                    }else{
                        lostDeviceConnect()
                    }
                }
                -5 -> {
                    if (msg.obj != null) {
                        // Code -5 with text LOCKDOWN_E_SSL_ERROR asks the user to restart the app;
                        // any other -5 asks for a backup password.
                        if ("LOCKDOWN_E_SSL_ERROR" == msg.obj) {
                            failReason = failReason("LOCKDOWN_E_SSL_ERROR", msg.arg2)
                            sendReportToAnd("transfer failed report", "LOCKDOWN_E_SSL_ERROR")
                            restartApp()
                            return
                        }
                    }

                    failReason = failReason("BackupWillEncrypted", msg.arg2)
                    sendReportToAnd("transfer failed report", "BackupWillEncrypted")
                    needSetPassword()
                }
                -4 -> {//版本高
                    failReason = failReason("iOSVersionIsHigh", msg.arg2)
                    sendReportToAnd("transfer failed report", "iOSVersionIsHigh")
                    setNewFragment(TransferPage.Failed)
                }
                -3 -> {//版本低
                    failReason = failReason("iOSVersionIsLow", msg.arg2)
                    sendReportToAnd("transfer failed report", "iOSVersionIsLow || ${msg.obj}")
                    // Code -3 with text MOBILEBACKUP2_E_MUX_ERROR asks the user to unlock the
                    // iPhone; other -3 codes show the plain failure page.
                    if (msg.obj != null && "MOBILEBACKUP2_E_MUX_ERROR" == msg.obj) {
                        var prompt = UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock)
                        showErrorMsg(prompt)
                    } else {
                        setNewFragment(TransferPage.Failed)
                    }
                }
                -2 -> {//设备连接失败
                    failReason = failReason("DisConnection", msg.arg2)
                    sendReportToAnd("transfer failed report", "DisConnection")
                    setNewFragment(TransferPage.Failed, UIUtils.getString(R.string.device_lost_tip))
                }
                -1 -> {
                    KLog.e(TAG, "TransferPage.Failed:-1->{ //未知错误")
                    failReason = failReason("unknown mistake", msg.arg2)
                    sendReportToAnd("transfer failed report", "TranferFailed")
                    setNewFragment(TransferPage.Failed)
                }
                // Code 200 is logged as a task being cancelled: a poll is set for 1 second later,
                // and QUERY_TRANS_STATUS restarts the transfer once progress is back at 0.
                200 -> {
                    KLog.e(" 200  ->{ task canceling }")
                    mHandler?.removeMessages(QUERY_TRANS_STATUS)
                    mHandler?.sendEmptyMessageDelayed(QUERY_TRANS_STATUS, 1000)
                }
                -2000, -1012 -> {
                    KLog.e(" -2000||-1012   ->{ task canceled }")
                    // Code -2000 or -1012 is logged as a finished cancel: progress goes to 0 and
                    // the poll count resets, so the next poll starts the transfer.
                    progressNum = 0
                    cancelTaskCount = 0
                }
                // Code 25 is logged as the iPhone reading a backup; the NoTmp page is shown, then
                // the "wait for the iPhone backup to finish" failure page replaces it with
                // TransferRetry.
                25 -> {
                    KLog.e(" 25   ->{ iCloud reading backup }")
                    setNewFragment(TransferPage.NoTmp)
                    needStopBackupInIphone()
                }
                -1010,-100 -> {
                    // Codes -1010 and -100 are logged as device removal and socket error: the
                    // lost-device message is shown and the lost-device flow starts.
                    if (errorCode == -100){
                        KLog.e(" -100   ->{ LOCKDOWN_E_SOCKET_ERROR }")
                    }else{
                        KLog.e(" -1010   ->{ BACKUP_E_DEVICE_REMOVED }")
                    }
                    setNewFragment(TransferPage.Failed, UIUtils.getString(R.string.device_lost_tip))
                    lostDeviceConnect()
                }
                -1009 -> {
                    KLog.e(" -1009   ->{ ${msg.obj} }")
                    // For a BACKUP_E_READ_TIMEOUT under 50% progress the user is asked to wait for
                    // the iPhone backup; at 100% the copied files decide success; at 50 to 99%, or
                    // with other text, the plain failure page is shown.
                    if (msg.obj != null && msg.obj.toString() == "BACKUP_E_READ_TIMEOUT" && progressNum < 50) {
                        KLog.e(" -1009  read backup file time out ")
                        setNewFragment(TransferPage.NoTmp)
                        needStopBackupInIphone()
                    } else if (msg.obj != null && msg.obj.toString() == "BACKUP_E_READ_TIMEOUT" && progressNum == 100) {
                        //需要检测文件是否已经ok了，如果已经ok了就当成功，否则当成失败
                        KLog.e(" -1009  read Manifest file time out, need to check is all file finish")
                        checkIsAllFileFinishAndDeal()
                    } else {
                        setNewFragment(TransferPage.Failed)
                    }
                    ActionTracker.recordBackupReadError()
                }
                -17, 208 -> {
                    failReason = failReason("NeedEnterIPhonePassword", msg.arg2)
                    sendReportToAnd("transfer failed report", "NeedEnterIPhonePassword")
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，NeedSetBackupPassword")
                    var prompt = UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock)
                    showErrorMsg(prompt)
                }
                10000 -> {
                    KLog.d("NeedEnterIPhonePassword unlock screen waiting")
                    // Code 10000 waits for the user to unlock the iPhone with a toast lasting
                    // 60000 ms; code 10001 hides it and any dialog when the unlock succeeds.
                    ToastUtil.getInstance().show(this, UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock), 60000)
                }
                10001 -> {
                    KLog.d("NeedEnterIPhonePassword unlock screen success")
                    mDialog?.dismiss()
                    ToastUtil.getInstance().cancel()
                }
                22 -> {
                    failReason = failReason("MDMEncryption", msg.arg2)
                    KLog.e(TAG, " 22 ->{ MDMEncryption")
                    sendReportToAnd("transfer failed report", "MDMEncryption")
                    setNewFragment(TransferPage.Failed)
                }
                 // Code 3 asks for an iPhone restart; the failure page's button then returns to
                 // the connect screen.
                 3 -> {//设备重启
                    ActionTracker.recordRestartIphone()
                    val unlockPhone = UIUtils.getString(R.string.re_tips)
                    showErrorPage(unlockPhone, TransferFailType.RestartIphone)
                }
                -27 -> {
                    failReason = failReason("InvalidPassWord", msg.arg2)
                    KLog.e(TAG, " -27 ->{ InvalidPassWord")
                    sendReportToAnd("transfer failed report", "InvalidPassWord")
                    setNewFragment(TransferPage.Failed)
                }
                // Codes 106 and 105 both show the low-space page with NoSpacesAndroid, whose
                // button retries unless the device is detached.
                106 -> {//空间不够
                    failReason = failReason("InsufficientFreeDevice", msg.arg2)
                    KLog.e(TAG, "106->{InsufficientFreeDevice")
                    sendReportToAnd("transfer failed report", "InsufficientFreeDevice")
                    tipSpace()
                }
                -31 -> {//备份加密
                    failReason = failReason("BackupIsEncrypted", msg.arg2)
                    KLog.e(TAG, " -31 ->{ BackupIsEncrypted")
                    sendReportToAnd("transfer failed report", "BackupIsEncrypted")
                    setNewFragment(TransferPage.Failed)
                }
                -37, -1004 -> {//需要关闭 iPhone 查找我的 iPhone
                    failReason = failReason("OpenFindmyiPhone", msg.arg2)
                    // Codes -37 and -1004 show the Find My iPhone page; its fragment callback
                    // starts the transfer again.
                    KLog.e(TAG, "KEY_STEP", "Check Find Iphone--step:${msg.arg1} result:$msg")
                    sendReportToAnd("transfer failed report", "OpenFindmyiPhone")
                    setNewFragment(TransferPage.OpenFindMyPhone)
                }
                -40 ->{
                    // Code -40 goes straight to the lost-device flow, with no failure page and no
                    // failReason.
                    ActionTracker.recordDeviceLost()
                    lostDeviceConnect()
                }
                -35 -> {//iPhone不能被锁定
                    failReason = failReason("LockScreen", msg.arg2)
                    KLog.e(TAG, " -35 ->{ LockScreen")
                    sendReportToAnd("transfer failed report", "LockScreen")
                    var prompt = UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock)
                    showErrorMsg(prompt)
                }
                -355->{//需要解锁 iPhone
                    failReason = failReason("LockScreeniOS13", msg.arg2)
                    KLog.e(TAG, " -355 ->{ LockScreeniOS13")
                    sendReportToAnd("transfer failed report", "LockScreeniOS13")
                    var prompt = UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock)
                    showErrorMsg(prompt)
                }
                -356->{//需要解锁 iPhone、重新进行备份或恢复
                    failReason = failReason("LockScreeniOS13Complete", msg.arg2)
                    KLog.e(TAG, " -356 ->{ LockScreeniOS13Complete")
                    sendReportToAnd("transfer failed report", "LockScreeniOS13Complete")
                    var prompt = UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock)
                    showErrorMsg(prompt)
                }
                207 -> {//需要在你的设备上设置备份密码
                    failReason = failReason("NeedSetBackupPassword", msg.arg2)
                    sendReportToAnd("transfer failed report", "NeedSetBackupPassword")
                    KLog.e(TAG, " 207  ->{ NeedSetBackupPassword")
                    needSetPassword()
                }
                 // Codes 205 and 104, outside the success case checked in the handler, show the
                 // manifest-not-found message with TransferRetry.
                 205, 104 -> {//无法连接到 iPhone 备份服务，iPhone 可能没有启用备份
                        failReason = failReason("MBErrorDomain", msg.arg2)
                        KLog.e(TAG, "205->{MBErrorDomain")
                        var prompt = UIUtils.getString(R.string.manifest_file_not_found)
                        showErrorMsg(prompt)
                    }
                105 -> {//空间不足
                    failReason = failReason("InsufficientFreeDisk", msg.arg2)
                    KLog.e(TAG, "105 ->{ InsufficientFreeDisk")
                    sendReportToAnd("transfer failed report", "InsufficientFreeDisk")
                    tipSpace()
                }
                 // Code 0 only cancels any pending poll, as the copy is going on normally.
                 0 ->//0 表示成功，停止查询传输状态
                    mHandler?.removeMessages(QUERY_TRANS_STATUS)
                else ->{
                    // Any other code is reported with its value and shows the plain failure page.
                    sendReportToAnd("transfer failed report", "the errorCode is--${msg.arg1}")
                    setNewFragment(TransferPage.Failed)
                }
            }
        } catch (e: java.lang.Exception) {
            // Any exception while handling a code is reported instead of being thrown from the
            // handler.
            sendReportToAnd("transfer failed report", e.localizedMessage ?: "deal error code exception")
        }
    }

    private fun clearCallback() {
        // Clears both callbacks registered in initData and resets the manager's tag, so later
        // events do not reach this activity.
        ConnectManagerProvider.getInstance().getManager().setmCallBack(TAG, null)
        ConnectManagerProvider.getInstance().getManager().setmOnConnect(TAG, null)
        ConnectManagerProvider.getInstance().getManager().reSetTag()
    }

    /**
     * 判断是否完成next的时候出现的异常场景
     */
    private fun checkIsAllFileFinishAndDeal() {
        launch {
            // Used for a read timeout at 100%: if both copied files have a size above 0 the run
            // counts as success, and the end message is posted after 200 ms; otherwise the
            // restart-app page is shown on Dispatchers.Main.
            val isAllFileFinish = async { checkAllFileIsOk() }.await()
            if (isAllFileFinish) {
                KLog.e(" -1009  read Manifest file time out, all file finish")
                SaveUtils.saveTransResult(true, SaveInstanceUtil.getInstance().getKeyUuid())
                val msg2 = Message()
                msg2.what = KEY_MEG_END
                msg2.obj = true
                mHandler?.sendMessageDelayed(msg2, 200)
            } else {
                launch(Dispatchers.Main){
                    restartApp()
                }
            }
        }
    }

    /**
     * Same file check as in goToNextPage and KEY_MEG_END, but for the device UUID saved now and
     * not the one read from the saved result.
     */
    fun checkAllFileIsOk(): Boolean {
        val keyUuid = SaveInstanceUtil.getInstance().getKeyUuid()
        val manifestDb = getTmpDbPath() + keyUuid + "/Manifest.db"
        val iosBackDir = getTmpDbPath() + keyUuid + "/" + WBNameHelper.getIosDataName()
        KLog.d(TAG, "manifestDb = $manifestDb")
        KLog.d(TAG, "iosBackDir = $iosBackDir")

        val iosBackDirSize = FileUtils.getFileSize(iosBackDir)
        val manifestDbSize = FileUtils.getFileSize(manifestDb)
        KLog.d(TAG, "iosBackDirSize = $iosBackDirSize")
        KLog.d(TAG, "manifestDbSize = $manifestDbSize")
        // Both sizes must be above 0; a missing file or folder size of 0 fails the check.
        return iosBackDirSize > 0 && manifestDbSize > 0
    }

    /**
     * 提示需要设置备份密码
     */
    private fun needSetPassword() {
        // NeedPassWord makes the failure button open BackUpPwdToAndActivity and finish this
        // screen.
        KLog.e(TAG, "needSetPassword--income")
        var prompt = UIUtils.getString(R.string.need_set_password)
        showErrorPage(prompt, TransferFailType.NeedPassWord)
    }

    /**
     * 提示去关掉iphone的备份
     */
    private fun needStopBackupInIphone() {
        val restartPhone = UIUtils.getString(R.string.wait_iphone_backup_finish)
        showErrorPage(restartPhone, TransferFailType.TransferRetry)
    }

    /**
     * 重新打开app
     */
     fun restartApp() {
        // RestartApp makes the failure button post a RestartAppEvent on RxBus with the app home
        // name.
        KLog.d("restartApp--income")
        val restartApp = UIUtils.getString(R.string.restart_app)
        showErrorPage(restartApp, TransferFailType.RestartApp)
    }


    /**
     * 展示错误页面
     */
    private fun showErrorPage(failReason: String, failType: TransferFailType) {
        transferFailType = failType
        // All pending messages are removed before the failure page is shown, so a delayed
        // KEY_MEG_END, a poll or a queued progress update cannot replace the page afterwards.
        mHandler?.removeCallbacksAndMessages(null)
        setNewFragment(TransferPage.Failed, failReason)
    }

    /**
     * 展示提示框
     */
    private fun showQuitDialog() {
        val error_msg = UIUtils.getString(R.string.cancel_trans)
        val cancel = UIUtils.getString(R.string.cancel)
        val ok = UIUtils.getString(R.string.yes)
        // Cancel only closes the dialog; confirm stops the backup, removes callbacks and finishes
        // the screen.
        showDialog(error_msg, cancel, ok, { mDialog?.dismiss() }, {
            mDialog?.dismiss()
            callOnFinish()
            finish()
        })
    }

    /**
     * 获取临时文件的路径 存放ios备份数据
     */
     fun getTmpDbPath(): String {
        // Root for temporary iOS backup data; each device gets a subfolder named by its UUID.
        var dbPostPath = BaseApplication.getInstance().getWhatsAppDataPath() + "iosback/"
        KLog.e(TAG, "getTmpDbPath: $dbPostPath")
        return dbPostPath
    }

    /**
     * Android 空间是否充足
     */
    private fun checkLastSpace(): Boolean {
        // Queries free space only on every fifth call: calls that count to 1 through 4 return
        // true, the fifth resets the counter to 0 and checks.
        androidSpaceCheckCount++
        if (androidSpaceCheckCount < 5) {
            // Skipped calls always report enough space.
            return true
        }
        androidSpaceCheckCount = 0
        // 314572800 bytes is 300 × 1024 × 1024, the 300 MB minimum from the comment below.
        val msg = SDCardUtil.getAvailableStore()
        KLog.e(TAG, "transfer android device space=$msg")
        // 可用空间少于 300MB
        if (msg < 314572800L) {
            // While a dialog is showing, low space is ignored and the backup is not cancelled.
            if ((mDialog?.isShowing) == true) {
                return true
            }
            KLog.e(TAG, "transfer space not enough  ！！！")

            // Low space stops the backup and shows the low-space page; the false result makes
            // startTransfer return before starting the copy.
            ConnectManagerProvider.getInstance().getManager().cancelBackup(TAG)
            tipSpace()
            return false
        }

        return true
    }

    /**
     * android 空间不足
     */
    private fun tipSpace() {
        KLog.e(TAG, "tipSpace--income")
        var prompt = UIUtils.getString(R.string.space_tips)
        showErrorPage(prompt, TransferFailType.NoSpacesAndroid)
    }

    /**
     * ios 未安装whatsapp
     */
    private fun tipWhatsappNotInstall() {
        // NoInstallWhatsApp makes the failure button stop the backup and close the screen.
        KLog.e(TAG, "tipWhatsappNotInstall--income")
        var prompt = UIUtils.getString(R.string.app_installed_tips)
        showErrorPage(prompt, TransferFailType.NoInstallWhatsApp)
    }

    /**
     * 提示提示消息
     *
     * @param msg
     */
    private fun showErrorMsg(msg: String) {
        // Shows the message on the failure page with TransferRetry, so the button retries unless
        // the device is detached.
        KLog.e(TAG, "showErrorMsg--income")
        showErrorPage(msg, TransferFailType.TransferRetry)
    }


    /**
     * 设置调节亮度
     *
     * @param brightness
     */
    private fun setScreenBrightnessValue(brightness: Int) {
        KLog.e(TAG, "setScreenBrightnessValue--income")
        val window = window
        val lp = window.attributes
        // The window's current brightness is saved for resetBrightness, unless it is already the
        // requested value.
        val target = brightness.toFloat() / 255.0f
        // The old value is kept only when it differs, so calling again with the same level does
        // not overwrite the saved brightness with the dimmed value.
        if (lp.screenBrightness != target) {
            phoneBrightness = lp.screenBrightness
        }
        lp.screenBrightness = target
        window.attributes = lp
    }

    /**
     * 重置原来调整的光亮
     */
    private fun resetBrightness() {
        val window = window
        val lp = window.attributes
        KLog.d(TAG, "resetBrightness--income${phoneBrightness}")
        // Puts back the brightness saved before dimming; if none was saved, phoneBrightness is
        // 1.0f, which sets the window to full brightness.
        lp.screenBrightness = phoneBrightness
        window.attributes = lp
    }
}
