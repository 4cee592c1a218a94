package com.ws.socialtransfer.activity.step_childs

import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import com.connection.ConnectJNI
import com.trello.rxlifecycle3.android.FragmentEvent
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.fragment.TransferingFragment
import com.ws.socialtransfer.util.PinyinUtil
import com.ws.socialtransfer.util.TransferHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.bean.events.DeviceDetachedEvent
import mt.cydalin.baselibrary.bean.events.DevicePermissionEvent
import mt.cydalin.baselibrary.config.ConstantStatus
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class TransferActivity : BaseFragment(),
        ConnectJNI.IOnConnect,
        ConnectJNI.onTransferCallBack,
        IBaseFragment.FragmentListener<TransferActivity.TransferPage> {


    protected var tmpPath: String = ""
    var isDeviceDisConnect: Boolean = false
    var currentFragment: IBaseFragment? = null
    var mHandler: MyHandle? = null

    /**
     *   进入阶段
     * */
    var doTransferStep: Int = 0
    var doDataTransfer: Boolean = false
    var progressNum: Int = 1
    var progressPreviousNum: Int = 1
    var subscribe: Job? = null
    var timeStep3: Long = 0
    var isWaiting: Boolean = false
    var errorCode = 0
    var isTransToAndroid: Boolean = false
    private var isCheckFindMyPhone: Boolean = false
    private var finishResult = -1


    var transferTime = -1

    private var needShowFailedDialogOnBackPress = NeedShowFailedDialogOnBackPress()

    enum class TransferFailType {
        NoSpacesAndroid, NeedReconnect, RestartIphone, RestartApp, NoSpacesIphone, TransferRetry, NoInstallWhatsApp, NeedPassWord, ToAndroidRetry, NoSpacesAndroidToAndroid
    }

    enum class TransferPage {
        WhatsappInstaled, OpenFindMyPhone, UnlockPhone, Transfering, TransferDone, StartTransfer, Failed, NoTmp, DeniedAuth, Auth
    }

    companion object {
        /**
         * 是否在迁移页面
         */
        var isInThePage = false
        var isTransfering = false
        var checkTime = 1
    }


    private fun tipSpaceAndroidSpaceNotEnough() {
        KLog.e(TAG, "tipSpace--income")
        sendEvent("Android_Not_Enough", "")
        showErrorPage(UIUtils.getString(R.string.space_tips), TransferFailType.NoSpacesAndroidToAndroid)
        showImageDialog(
                UIUtils.getString(R.string.merge_fail_storage_full),
                R.drawable.wutsapper_ic_merge_fail,
                "",
                UIUtils.getString(R.string.not_merge),
                null,
                null,
                View.OnClickListener {
                    mDialog?.dismiss()
                    // After a disconnect the lost-device flow is used. Otherwise merging is turned
                    // off and the transfer restarts without it.
                    if (isDeviceDisConnect) {
                        lostDeviceConnect()
                    } else {
                        SaveUtils.saveNeedMergeIosData(false)
                        toNextPage(AllStepActivity.StepPage.StartTransfer, Bundle())
                    }
                })
    }

    private fun tipSpaceToIosIosSpaceNotEnough() {
        sendEvent("iOS_Not_Enough", "")
        KLog.e(TAG, "tipSpace--income, iphone`s space not enough")
        // If getBaseInfo fails, result stays null and the dialog is still shown, on the main
        // thread.
        launch {
            var result: GetBaseInfoResult? = null
            try {
                result = ToIosApplication.instance.getConnectManager().getBaseInfo(SaveUtils.getInstance(context).getString(
                        "key_uuid", ""), SaveUtils.getInstance(context).getInt("key_id", 0))
            } catch (e: Exception) {
                KLog.d("getBaseInfo fail !")
            }
            withContext(Dispatchers.Main) {
                showIosSpaceNotEnough(this@TransferActivity, result)
            }
        }
    }


    private fun tipWhatsappNotInstall() {
        KLog.d(TAG, "tipWhatsappNotInstall--income, whatsApp not found")
        showErrorPage(UIUtils.getString(R.string.device_whatsapp_notinstall), TransferFailType.NoInstallWhatsApp)
    }


    fun toSelectPage() {
        Bundle()
                .also { bundle ->
                    bundle.putBoolean("lost_device", true)
                    toNextPage(AllStepActivity.StepPage.ConnectSelect, bundle)
                    resetPage()
                }
    }


    /**
     * The error code is set before the message is posted, so the handler reads it. Nothing is
     * posted while a retry is pending or the fragment is not running.
     */
    fun transferMergeFail() {
        if (!isWaiting && isFragmentRunning()) {
            errorCode = -101010
            Message().also { message ->
                message.what = 259
                message.obj = false
                mHandler?.sendMessage(message)
            }
        } else {
            KLog.d(TAG, "waiting retry")
        }
    }


    private fun unUserRegisterReceiver() {
        unregisterReceiver(mBatteryReceiver)
    }

    private var hadSendMail = false
    /**
     * Native results are passed through the main-looper handler. Before initData creates it, the
     * message is dropped.
     */
    override fun BackupResult_cb(errorCode: Int, errorDesc: String?) {
        KLog.e(TAG, "BackupResult_cb--errorCode：" + errorCode + "--errorDesc:" + errorDesc)
        Message().also { message ->
            message.what = 4097
            message.arg1 = errorCode
            message.obj = errorDesc
            mHandler?.sendMessage(message)
        }
    }

    fun transferStartToIos(startTime: Long) {
        GlobalScope.launch {
            sendEvent("Transfer_Backup_Size", FileUtils.fileLengthFormatInterval(FileUtils.getFileSize(tmpPath)))
        }

        // Time from the given start until the transfer began, in milliseconds.
        timeStep3 = System.currentTimeMillis() - startTime

        activity?.runOnUiThread {
            launch {
                notifyTransferStarted(this@TransferActivity, startTime)
            }
        }
    }


    /**
     * The flags are cleared before restarting. Any running job is cancelled so only one transfer
     * runs. After a disconnect nothing restarts.
     */
    private fun waitForRestartTask() {
        isTransfering = false
        isWaiting = false
        doDataTransfer = false

        if (!isDeviceDisConnect) {
            subscribe?.let {
                if (it.isActive) it.cancel()
            }

            KLog.d(TAG, "wait finish startTransfer")

            if (isTransToAndroid) {
                startIosToAndroidTransfer()
            } else {
                startTransfer()
            }
        }
    }

    /**
     * Backup progress is halved, so the backup fills 0 to 50 of the bar. A value of 100 shows as
     * 50.
     */
    override fun Backupprogress_cb(value: Double) {
        KLog.e(TAG, "Backupprogress_cb--" + value.toInt())
        progressNum = (value / 2).toInt()

        Message().also { message ->
            message.what = 4096
            message.arg1 = progressNum
            mHandler?.sendMessage(message)
        }
        if (value > 1) {
            activity?.runOnUiThread {
                onBackupProgressDone()
            }
        }
    }


    override fun initData() {
        KLog.e(TAG, "viewIncome initData")
        // The handler is bound to the main looper, so callbacks from other threads reach the UI
        // thread through it.
        mHandler = MyHandle(Looper.getMainLooper(), this@TransferActivity)
        transferTime = PinyinUtil.getCache().transferTime

        // The subscription ends when the view is destroyed, so events never reach a destroyed
        // view.
        RxBus.getInstance().register(
                DevicePermissionEvent::class.java, bindUntilEvent(FragmentEvent.DESTROY_VIEW)) { onDevicePermissionEvent(this@TransferActivity, it) }
    }

    override fun initView() {
        KLog.e(TAG, "viewIncome initView")
        RxBus.getInstance().register(
                DeviceDetachedEvent::class.java, bindUntilEvent(FragmentEvent.DESTROY_VIEW)) { onDeviceDetachedEvent(this@TransferActivity, it) }
        setNewFragment(TransferPage.Transfering)
    }

    override fun layoutId(): Int = R.layout.to_ios_activity_transfering

    override fun lazyLoad(view: View) {
        KLog.e(TAG, "viewIncome lazyLoad")
    }


    /**
     * The survey dialog takes priority. If it throws, the normal back handling below still runs.
     */
    override fun onBackPress(): Boolean {
        if (needShowFailedDialogOnBackPress.ableShow() && isActive) {
            try {
                showFailedSurveyDialog()
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                KLog.e(TAG, "onBackPress--error:" + Log.getStackTraceString(e))
            }
        }

        // During step 2 on the transfer screen, back is consumed and only shows a toast.
        return if (doTransferStep == 2 && (currentFragment is TransferingFragment)) {
            ToastUtil.getInstance().show(UIUtils.getString(R.string.transfering_data))
            true
        } else {
            var didHandler = false
            if (currentFragment is TransferingFragment) {
                try {
                    ToastUtil.getInstance().cancel()
                    // Leaving the transfer screen first asks for the backup data. On error it
                    // returns to device selection.
                    TransferHelper.getInstance().requestBackupData(activity, object : RequestCallBack<String>() {
                        override fun success(t: String?) {
                            t?.let {
                                this@TransferActivity.launch {
                                    handleBackupSuccess(this@TransferActivity, it)
                                }
                            }
                        }

                        override fun onError(msg: String?, code: Int) {
                            toSelectPage()
                        }
                    })
                    didHandler = true
                } catch (e: Throwable) {
                    KLog.d("error:" + Log.getStackTraceString(e))
                }
            }
            didHandler
        }
    }

    override fun onConnectResult(result: ConnectJNI.ConnectResult) {
        activity?.runOnUiThread { onConnectResultUi(this@TransferActivity, result) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        KLog.d(TAG, "onDestroy--unRegisterReceiver")
        cancelWorkRightNow()
        super.onDestroyView()
    }

    /**
     * Stops native work and sets the shared interrupt flag before clearing the temporary backup at
     * tmpPath.
     */
    override fun onLivePageCall() {
        super.onLivePageCall()
        KLog.d(TAG, "onLivePageCall")
        ToastUtil.getInstance().cancel()
        TransferHelper.getInstance().stopTransfer()
        ConstantStatus.setThreadTaskNeedInterrupted(true)
        isInThePage = false
        isDeviceDisConnect = false
        cancelWorkRightNow()
        resetBrightness()
        if (!hasStoragePermission()) UIUtils.closeWssDb()
        PinyinUtil.getCache().clearTmp(tmpPath)
    }

    override fun onResume() {
        super.onResume()
        if (isDeviceDisConnect && isFragmentRunning()) {
            lostDeviceConnect()
        }
        KLog.d(TAG, progressNum.toString() + " && " + finishResult)
        // Progress 50 is where the halved backup ends. The merge check resumes only if a finish
        // result was recorded and merging is still wanted.
        if (progressNum == 50 && finishResult != -1 && SaveUtils.isNeedMergeIosData()) {
            checkToAndroidDataAndToNextStep()
        }
    }

    override fun onStepChange(step: Int) {
        KLog.d(TAG, "onStepChange--$step")
    }

    override fun onUserInteraction(interaction: ConnectJNI.ConnectUserInteraction?) {
        KLog.d(TAG, "onUserInteraction--")
        when (interaction) {
            ConnectJNI.ConnectUserInteraction.NeedPwd -> {
                KLog.i(TAG, "onUserInteraction--NeedPwd")
                setNewFragment(TransferPage.Auth)
            }
            ConnectJNI.ConnectUserInteraction.NeedAuth -> {
                setNewFragment(TransferPage.Auth)
                KLog.i(TAG, "onUserInteraction--NeedAuth")
            }
            else -> KLog.i(TAG, "onUserInteraction--else " + interaction?.name)
        }
    }

    /**
     * Native progress callback. While the find-my-phone check runs, progress is ignored so the bar
     * does not move.
     */
    override fun progress_cb(p0: Double) {
        if (isCheckFindMyPhone) return

        var currProgress = p0
        KLog.d(TAG, "progress_cb--$currProgress")
        /**
         * 如果进度条超过现有的--视为是新的步骤
         */
        if (progressNum > currProgress) {
            currProgress = if (SaveUtils.isNeedMergeIosData()) {
                if (doTransferStep == 1 && currProgress <= 20) {
                    currProgress / 2 + 50
                } else if (doTransferStep == 2 && currProgress < 20) {
                    currProgress / 2 + 60
                } else if (doTransferStep == 2 && currProgress < 50) {
                    currProgress / 2 + 50
                } else if (doTransferStep == 3 && currProgress < 20) {
                    currProgress / 2 + 75
                } else if (doTransferStep == 3 && currProgress < 80) {
                    currProgress / 2 + 50
                } else if (doTransferStep == 4 && currProgress < 20) {
                    currProgress / 2 + 75
                } else if (doTransferStep == 4 && currProgress < 100) {
                    currProgress / 2 + 50
                } else currProgress
            } else if (doTransferStep == 2 && currProgress <= 20) {
                currProgress + 20
            } else if (doTransferStep == 3 && currProgress <= 20) {
                currProgress + 50
            } else if (doTransferStep == 4 && currProgress <= 20) {
                currProgress + 80
            } else currProgress
        }

        // The shown progress only ever increases. Lower or equal values never send a message.
        if (progressNum < currProgress) {
            progressNum = currProgress.toInt()
            Message().also { message ->
                message.what = 256
                message.arg1 = progressNum
                // The database info is printed once per instance, the first time progress lands
                // exactly on 20.
                if (message.arg1 - 20 == 0 && !hadSendMail) {
                    hadSendMail = true
                    printDatabaseInfo(false)
                }
                mHandler?.sendMessage(message)
            }
        } else if (progressNum == currProgress.toInt()) {
            if (progressPreviousNum != progressNum) {
                progressPreviousNum = progressNum
                checkTime = 1
                return
            }
        }
    }


}
