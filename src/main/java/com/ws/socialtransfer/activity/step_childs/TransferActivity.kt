package com.ws.socialtransfer.activity.step_childs

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log

import com.connection.ConnectJNI
import com.velrerio.WhatsappJNI
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.util.AvailableSpace
import com.ws.socialtransfer.util.PinyinUtil
import com.ws.socialtransfer.util.UserChatInfoDbManager

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.WBNameHelper
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

/**
 * 前置条件：
 * 1. 选择2机型转移   2.相同系统转移状况  3.不同系统
 * 3.1 ）tmp文件夹没有数据:需要从头转移，此时要判断设备类型
 * 3.2) 是否有解锁设备成功屏幕获取，解锁设备成功屏幕是否展示过，此时无论是相关同系统还是不同系统，只要展示过，则跳过
 * 3.2.1）需要执行设备类型选择的，手机是苹果，拿到mainkey后到下一步
 * */
class TransferActivity() : BaseFragment(), ConnectJNI.IOnConnect,
    ConnectJNI.onTransferCallBack,
    IBaseFragment.FragmentListener<TransferActivity.TransferPage> {

    companion object {
        const val KEY_MEG_END = 259
        /**
         * Each _ANDROID code is its counterpart plus 3840 (for example 259 + 3840 = 4099).
         * MyHandle only handles the _ANDROID codes.
         */
        const val KEY_MEG_END_ANDROID = 4099
        const val KEY_PROGRESS = 256
        const val KEY_PROGRESS_ANDROID = 4096
        const val KEY_STEP = 257
        const val KEY_STEP_ANDROID = 4097
        const val KEY_WAITING_TASK = 261
        const val QUERY_TRANS_STATUS_ANDROID = 4100

        var finishTime: Long = 0L

        /**
         * 是否当前界面
         * */
        var isInThePage: Boolean = false
        var isTransfering: Boolean = false
        var checkTime: Int = 1
    }

    enum class TransferFailType {
        NoSpacesAndroid,
        NeedReconnect,
        RestartIphone,
        RestartApp,
        NoSpacesIphone,
        TransferRetry,
        NoInstallWhatsApp,
        NeedPassWord,
        ToAndroidRetry,
        NoSpacesAndroidToAndroid
    }

    enum class TransferPage {
        WhatsappInstaled,
        OpenFindMyPhone,
        UnlockPhone,
        Transfering,
        TransferDone,
        StartTransfer,
        Failed,
        NoTmp,
        DeniedAuth,
        Auth
    }

    private var androidSpaceCheckCount: Int = 0
    internal var backDoneTime: Long = 0L
    private var cancelTaskCount: Int = 0
    var currentFragment: IBaseFragment? = null
    internal var doDataTransfer: Boolean = false
    internal var doTransferStep: Int = 0
    internal var errorCode: Int = 0
    private var failReasonRepeat: Boolean = false
    private var hadSendMail: Boolean = false
    private var isAFinish: Boolean = false
    internal var isDeviceDisConnect: Boolean = false
    private var isIncome: Boolean = false
    private var isReportBattery: Boolean = false
    internal var isTransToAndroid: Boolean = false
    internal var mHandler: MyHandle? = null
    private var mUsbManager: UsbManager? = null
    internal var originBattery: Float = 0f
    internal var redirectDone: Boolean = false
    internal var restoreDoneTime: Long = 0L
    internal var startTime: Long = 0L
    internal var subscribe: Job? = null
    internal var timeDataCopy: Long = 0L
    internal var timeStep1: Long = 0L
    internal var timeStep2: Long = 0L
    internal var timeStep3: Long = 0L
    internal var timeStep4: Long = 0L
    private var tryToReconnect: Boolean = false
    private var userChatInfoDbManager: UserChatInfoDbManager? = null
    internal var failReson: String = ""
    internal var progressNum: Int = 1
    internal var progressPreviousNum: Int = 1
    internal var tmpPath: String = ""
    internal val transferLogDir: String = BaseApplication.instance.logRootPath + "/connection/"
    private var tmpDbPath: String = ""
    private var hadClearCache: Boolean = true
    private var stepAndResult: String = ""
    private var transferFailType: TransferFailType = TransferFailType.TransferRetry
    private var phoneBrightness: Float = 1.0f
    private val whatsappJNI: WhatsappJNI = WhatsappJNI()
    internal var transferTime: Int = -1

    private val mBatteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "android.intent.action.BATTERY_CHANGED" && !isReportBattery) {
                // Set before the level check, so only the first BATTERY_CHANGED broadcast is ever
                // evaluated. Integer division means level 5 of scale 100 gives 5 and is reported,
                // while 6 gives 6 and is not.
                isReportBattery = true
                val extras = intent.extras!!
                // report when the battery level is at or below 5%
                if (extras.getInt("level") * 100 / extras.getInt("scale") <= 5) {
                    SparrowAnalytics.getInstance()
                        .collectExperience(
                            AppAnalytics.Authorize_Transfer,
                            AppAnalytics.Authorized_Restore_Five_Battery
                        )
                }
            }
        }
    }
    private var finishResult: Int = -1

    /**
     * Runs its body only once until isAFinish is reset; later calls only log. mHandler is cleared
     * first, so later mHandler?.send calls do nothing.
     */
    private fun cancelWorkRightNow() {
        finishTime = System.currentTimeMillis()
        if (!isAFinish) {
            isAFinish = true
            mHandler = null
            isIncome = false
            //userChatInfoDbManager取消
            userChatInfoDbManager?.cancel()

            if (subscribe?.isActive == true) {
                subscribe?.cancel()
            }
            resetPage()
            subscribe = null
            KLog.d(TAG, "un_register and cancel right now.")
            // The transfer is cancelled only while no redirect has completed. The callbacks are
            // cleared afterwards either way.
            if (!redirectDone) {
                ToIosApplication.instance.connectManager.cancelTransfer(TAG)
            }
            ToIosApplication.instance.connectManager.setmCallBack(TAG, null)
            ToIosApplication.instance.connectManager.setmOnConnect(TAG, null)
            unUserRegisterReceiver()
        } else {
            KLog.d(TAG, "un_register and cancel had be done")
        }
    }

    internal fun checkAllFileIsOk(): Boolean {
        val keyUuid = SaveInstanceUtil.getInstance().keyUuid
        val iosBackDir = getTmpIosDbPath() + keyUuid + "/" + WBNameHelper.iosDataName
        KLog.d(TAG, "iosBackDir = $iosBackDir")
        val fileSize = FileUtils.getFileSize(iosBackDir)
        KLog.d(TAG, "iosBackDirSize = $fileSize")
        // True only when the backed-up data file under the current keyUuid has a size greater than
        // zero.
        return fileSize > 0L
    }

    private fun checkIsAllFileFinishAndDeal() {
        launch {
            val isAllFileFinishCheckTask = async {
                checkAllFileIsOk()
            }
            if (isAllFileFinishCheckTask.await()) {
                KLog.e(" -1009  read Manifest file time out, all file finish")
                SaveUtils.saveMergeToAndTransResult(true, SaveInstanceUtil.getInstance().keyUuid)
                val message = Message()
                message.what = KEY_MEG_END_ANDROID
                message.obj = true
                // The end message carries true and goes out after 200 ms. If mHandler was cleared
                // by cancelWorkRightNow, nothing is sent.
                mHandler?.sendMessageDelayed(message, 200L)
            } else {
                // The page switch is posted to the main dispatcher because the check ran in a
                // coroutine.
                launch(Dispatchers.Main) {
                    setNewFragment(TransferPage.Failed)
                }
            }
        }
    }

    private fun checkLastSpace(): Boolean {
        // the free space is only re-checked every fifth call
        if (++androidSpaceCheckCount >= 5) {
            androidSpaceCheckCount = 0
            val availableSpace = AvailableSpace.getAvailableSpace()
            KLog.e(TAG, "transfer android device space=$availableSpace")
            // 314572800 bytes is 300 * 1024 * 1024, so below 300 MiB free the backup is cancelled.
            if (availableSpace < 314572800L) {
                // If the dialog is already showing, this returns true so the backup is not
                // cancelled and the tip is not shown again.
                if (mDialog != null && mDialog!!.isShowing) {
                    return true
                }
                KLog.e(TAG, "transfer space not enough  \uff01\uff01\uff01")
                ToIosApplication.instance.connectManager.cancelBackup(TAG)
                tipSpaceAndroidSpaceNotEnough()
                return false
            }
        }
        return true
    }

    private fun checkMergeSpaces(firstPath: String, secondPath: String): Boolean {
        val availableSpace = AvailableSpace.getAvailableSpace()
        val mergeSize = FileUtils.getFileSize(firstPath) + FileUtils.getFileSize(secondPath)
        KLog.d("AvailableStore:$availableSpace   Merge size:$mergeSize")
        // Free space must be strictly greater than both files plus 200 MiB (209715200 bytes). For
        // example, 1 GiB + 500 MiB needs more than 1.7 GiB free.
        return availableSpace > mergeSize + 209715200
    }

    private fun checkToAndroidDataAndToNextStep() {
        val mergeToAndTransResult = SaveUtils.getMergeToAndTransResult()
        KLog.d(TAG, "readTransResult=$mergeToAndTransResult")
        // The saved result must contain a comma, and the uuid is taken from the second field. An
        // empty result or one without a comma goes to Failed.
        if (!TextUtils.isEmpty(mergeToAndTransResult)) {
            if (mergeToAndTransResult!!.contains(",")) {
                val uuid = mergeToAndTransResult.split(",")[1]
                val iosBackDir = BaseApplication.instance.dataRootPath + "iosback_merge/" + uuid + "/" +
                        WBNameHelper.iosDataName
                KLog.d(TAG, "iosBackDir = $iosBackDir")
                launch {
                    val fileSize = FileUtils.getFileSize(iosBackDir)
                    KLog.d(TAG, "merge uuid = $uuid, iosBackDirSize = $fileSize")
                    // An empty or missing merged data file counts as a failed transfer.
                    if (fileSize > 0L) {
                        setNewFragment(TransferPage.TransferDone)
                    } else {
                        setNewFragment(TransferPage.Failed)
                    }
                }
                return
            }
        }
        setNewFragment(TransferPage.Failed)
    }

    private inner class NeedShowFailedDialogOnBackPress {
        var needShow = false
        var showFlag = false

        /**
         * Returns true at most once per instance. initData replaces the instance to allow it
         * again.
         */
        fun ableShow(): Boolean {
            val test = needShow && !showFlag
            if (test) {
                showFlag = true
                needShow = false
            }

            return test
        }
    }

    private var needShowFailedDialogOnBackPress = NeedShowFailedDialogOnBackPress()

    /**
     * Holds the fragment weakly so queued messages do not keep it alive. Once it is collected,
     * messages are dropped.
     */
    class MyHandle(frag: TransferActivity) : Handler() {
        val reference = WeakReference(frag)
        override fun handleMessage(msg: Message) {
            val manager = reference.get()
            manager?.let {
                when (msg.what) {
                    KEY_PROGRESS_ANDROID -> it.mProgressAdapter.onProgress(msg)
                    KEY_STEP_ANDROID -> {
                        it.mStepAdapter.setStep(msg.arg1)
                        // Step 11 marks the transfer as going to Android. initData then skips
                        // initNSDTransferMsg after a disconnect.
                        if (msg.arg1 == 11) {
                            it.isTransToAndroid = true
                        }
                        // Every step is saved, and initData resets the saved step to -1.
                        SaveUtils.setTransferStep(msg.arg1)
                    }
                    KEY_MEG_END_ANDROID -> it.onEndInfo(msg.obj)
                    QUERY_TRANS_STATUS_ANDROID -> it.onTransSuccessAndroid()
                }
            }
        }
    }

    private fun onTransSuccessAndroid() {
        KLog.d("QUERY_TRANS_STATUS_ANDROID")
        //苹果转到安卓，1.裁剪，2.哈希，3.融合

    }

    @SuppressLint("SetTextI18n")
    fun initData(param: Intent) {
        KLog.e("initData----------mainkey=" + param.getStringExtra("mainKey"))

        // Requires the fragment to be attached, since activity is force-unwrapped.
        mProgressAdapter = ProgressStep(this.activity!!, false)
        finishTime = 0L
        // -1000 is the starting error code for each new transfer.
        errorCode = -1000
        //转移状态置空
        SaveUtils.setTransferStep(-1)
        tmpPath = getTmpIosDbPath()

        needShowFailedDialogOnBackPress = NeedShowFailedDialogOnBackPress()
        KLog.e("initData----------isDeviceDisConnect=" + isDeviceDisConnect)
        ToIosApplication.instance.connectManager.setChange2Native(false)
        initConnectData()
        // NSD transfer info is read only after a disconnect and only when the transfer is not
        // going to Android.
        if (isDeviceDisConnect && !isTransToAndroid) {
            initNSDTransferMsg(param)
        }
    }

    override fun onResume() {
        super.onResume()
        if (hasStoragePermission()) {
            PinyinUtil.setStoragePermission(true)
            checkSpaces()
            UKeyUtils?.setHasStroageWriteSuccess()
            UKeyUtils?.refreshSystemLangulageJNI(this.activity?.applicationContext)
        }
        if (!isAFinish && isDeviceDisConnect) {
            return
        }

        //如果是扫码过来的，一直显示转移页面
        if (SaveInstanceUtil.getInstance().isScanToTrans || ToIosApplication.instance.connectManager.isConnect) {
            return
        }
    }

    private fun checkSpaces(): Boolean {
        PinyinUtil.setStoragePermission(hasStoragePermission())
        if (AvailableSpace.getAvailableSpace() < SaveUtils.getInstance(UIUtils.getContext()).transStore) {

            // Shortfall is the stored transfer size minus free space. For example, 2 GB needed
            // with 1.5 GB free gives 0.5 GB in the dialog.
            val space = SaveUtils.getInstance(UIUtils.getContext()).transStore - AvailableSpace.getAvailableSpace()
            KLog.e(TAG, "out_storage--" + space + "--" + FileUtils.fileLengthFormat(space))

            launch(Dispatchers.Main) {
                showInsufficientStorageDialog(
                    this@TransferActivity,
                    space
                )
            }
            return false
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        if (isDeviceDisConnect) {
            return
        }
        if (isAFinish) {
            return
        }
        // Cancellation is reported only for scan-started transfers or the first time ableShow
        // allows it. transferTime -1 counts as automatic, any other value as history.
        if (SaveInstanceUtil.getInstance().isScanToTrans || needShowFailedDialogOnBackPress.ableShow()) {
            collectExperience(
                AppAnalytics.Authorize_Transfer,
                if (transferTime == -1) AppAnalytics.Authorized_Restore_CancelAutomatic else AppAnalytics.Authorized_Restore_CancelHistory
            )
        }
    }

    internal fun getPageIndex(): TransferPage {
        // The authorization page is chosen when the USB service is off, there is no UsbManager, or
        // any attached device falls outside the listed vendorId/productId pairs. An empty device
        // list leaves test false.
        val test =
            !Utils.USB_SERVICE_OPEN || mUsbManager == null || mUsbManager?.deviceList?.any { usbdevice ->
                !(
                        (
                                usbdevice.value.vendorId == 1075 && (
                                        usbdevice.value.productId == 16963 ||
                                                usbdevice.value.productId == 28737 ||
                                                usbdevice.value.productId == 62332
                                        )
                                ) ||
                                (usbdevice.value.vendorId == 1452 && (usbdevice.value.productId >= 4768 && usbdevice.value.productId <= 4800)))
            } == true
        Log.e("ptxray",  if (test) "授权页" else "章鱼页")
        if (test) {
            // With no backup path, the page falls back to NoTmp instead of Auth.
            if (PATH.INSTANCE.iosBackupPath == null) {
                return TransferPage.NoTmp
            }
            Log.e("ptxray", "authorized");
            isAuthorized = 1;
            return TransferPage.Auth;

        }
        // The order of these checks sets which page wins: Find My Phone is checked before the
        // main-key, connection and lock state.
        if (checkFindMyPhone()) {
            if (isIos14Devices) {
                findMyPhoneEnabled()
            }
            return TransferPage.OpenFindMyPhone
        }

        if (!ToIosApplication.instance.connectManager.isMainKeyExists
            && !ToIosApplication.instance.connectManager.isConnect
        ) {
            return TransferPage.Auth
        } else if (!ToIosApplication.instance.connectManager.isDeviceLocked) {
            return TransferPage.UnlockPhone
        }
        return TransferPage.NoTmp
    }

    /**
     * 是否关闭了查找手机
     * */
    private var isCheckFindMyPhone = false

    /**
     * 设备是否锁屏，查询时使用
     * */
    var isWaiting = false


}
