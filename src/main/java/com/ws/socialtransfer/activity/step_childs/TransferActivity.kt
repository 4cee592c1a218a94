package com.ws.socialtransfer.activity.step_childs

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import com.connection.ConnectJNI
import com.connection.ConnectJNIUtil
import com.trello.rxlifecycle3.android.FragmentEvent
import com.velrerio.WhatsappJNI
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.activity.step_childs.merge_data.TempEmptyToAndFragment
import com.ws.socialtransfer.fragment.OtgAuthFragment
import com.ws.socialtransfer.fragment.TransferFailFragment
import com.ws.socialtransfer.fragment.TransferIosUpFragment
import com.ws.socialtransfer.fragment.TransferingFragment
import com.ws.socialtransfer.util.AvailableSpace
import com.ws.socialtransfer.util.DbTableUtils
import com.ws.socialtransfer.util.PinyinUtil
import com.ws.socialtransfer.util.RestorePacketHelper
import com.ws.socialtransfer.util.ToIosDataUploadUtil
import com.ws.socialtransfer.util.TransferDataChecker
import com.ws.socialtransfer.util.TransferHelper
import com.ws.socialtransfer.util.UserChatInfoDbManager
import java.io.File
import java.lang.ref.SoftReference
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.bean.RestartAppEvent
import mt.cydalin.baselibrary.bean.events.DeviceDetachedEvent
import mt.cydalin.baselibrary.bean.events.DevicePermissionEvent
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.config.ConstantStatus
import mt.cydalin.baselibrary.dialog.BaseNoResultDialog
import mt.cydalin.baselibrary.dialog.NoResultDialog
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.EncryptedFileUtil
import mt.cydalin.baselibrary.utils.ExecutorsTool
import mt.cydalin.baselibrary.utils.FileCopyByUriFromWARunnable
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StackUtil
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.TimeUtil
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.WBNameHelper
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import pendingintent.PendingIntentHelper
import unnamed.OtgDeniedAuthFragment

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

    /**
     * Message "what" codes for MyHandle. The handler and the senders use the literal numbers,
     * which equal these constants: 256 (0x100) progress, 257 step, 259 end, 261 retry after
     * waiting. The Android-direction codes are the same low bits plus 0x1000: 4096 progress, 4097
     * step result, 4099 end, 4100 re-check of a cancelling task. transferStep builds 257 as (1 shl
     * 8) or 1.
     */
    companion object {
        const val KEY_MEG_END = 259
        const val KEY_MEG_END_ANDROID = 4099
        const val KEY_PROGRESS = 256
        const val KEY_PROGRESS_ANDROID = 4096
        const val KEY_STEP = 257
        const val KEY_STEP_ANDROID = 4097
        const val KEY_WAITING_TASK = 261
        const val QUERY_TRANS_STATUS_ANDROID = 4100

        /**
         * Held in the companion, so the value outlives this fragment instance. cancelWorkRightNow
         * stamps it, and startTransfer delays until 20 s have passed since that stamp before it
         * talks to the device again.
         */
        var finishTime: Long = 0L

        /**
         * 是否当前界面
         * */
        var isInThePage: Boolean = false
        /**
         * Set true only in startTransfer once the space check passes. resetPage, setNewFragment,
         * showErrorPage and waitForRestartTask clear it again.
         */
        var isTransfering: Boolean = false
        /**
         * Counts the 3-second ticks of startTimeTask. Every new step and every change of progress
         * sets it back to 1. Going from 1 to 60 takes 59 ticks, about 177 s, and only then does
         * the stall check run.
         */
        var checkTime: Int = 1
    }

    /**
     * Chosen by showErrorPage when the Failed page is shown. onFragmentCallback(Failed) reads it
     * to decide what the page's button does. For example, NeedReconnect and RestartIphone return
     * to the connect-select page, RestartApp posts a RestartAppEvent, and TransferRetry (also the
     * fallback) starts the same direction again. After each button press the value returns to
     * TransferRetry.
     */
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

    /**
     * Child pages that setNewFragment can place in R.id.ll_container. The same enum keys the
     * onFragmentCallback calls that those child pages make back into this fragment.
     */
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

    /**
     * Call counter for checkLastSpace, which reads free space only when this reaches 5.
     * startIosToAndroidTransfer presets it to 5 so that its first call checks at once.
     */
    private var androidSpaceCheckCount: Int = 0
    internal var backDoneTime: Long = 0L
    private var cancelTaskCount: Int = 0
    var currentFragment: IBaseFragment? = null
    internal var doDataTransfer: Boolean = false
    /**
     * Native step now running: 1, 2 or 3 in the Android-to-iOS run, or 0 when idle. progress_cb
     * uses it to map a step's own 0–100 progress onto the shared bar. onBackPress blocks leaving
     * the page while it is 2.
     */
    internal var doTransferStep: Int = 0
    /**
     * First non-zero error of the current run. recordErr and recordErrToAndroid ignore later codes
     * while this is set, so the first failure decides the page. It is cleared before every native
     * call, and codes 10000 and 10001 clear it themselves. MyHandle reads it to decide whether a
     * false end result still needs a Failed page. -101010 is set only by transferMergeFail.
     */
    internal var errorCode: Int = 0
    /**
     * Makes sure a Failed page receives its fail message only once per failure. Going to the
     * Transfering or OpenFindMyPhone page clears it.
     */
    private var failReasonRepeat: Boolean = false
    private var hadSendMail: Boolean = false
    /**
     * Guards cancelWorkRightNow so the teardown runs once. setUIArguments and a successful
     * reconnect in handleConnectResult set it back to false. The startTransfer coroutine checks it
     * between steps.
     */
    private var isAFinish: Boolean = false
    /**
     * Set by a USB detach, by lostDeviceConnect and by an unusable permission event. While it is
     * true, the step checkpoints in startTransfer stop the run and show Failed, and onPause skips
     * its analytics.
     */
    internal var isDeviceDisConnect: Boolean = false
    private var isIncome: Boolean = false
    private var isReportBattery: Boolean = false
    internal var isTransToAndroid: Boolean = false
    /**
     * Main-looper handler that every native callback posts to. cancelWorkRightNow sets it to null,
     * so callbacks arriving after teardown are dropped by the ?. calls. The startTimeTask loop
     * also stops once it is null.
     */
    internal var mHandler: MyHandle? = null
    private var mUsbManager: UsbManager? = null
    internal var originBattery: Float = 0f
    /**
     * Becomes true when the TransferDone page has been opened, so the success path runs only once.
     * While it is true, cancelWorkRightNow does not cancel the native transfer.
     */
    internal var redirectDone: Boolean = false
    internal var restoreDoneTime: Long = 0L
    internal var startTime: Long = 0L
    /**
     * Job of the coroutine started by startTransfer. While it is active, startTransfer will not
     * start a second run. The retry paths cancel it before starting again.
     */
    internal var subscribe: Job? = null
    internal var timeDataCopy: Long = 0L
    internal var timeStep1: Long = 0L
    internal var timeStep2: Long = 0L
    internal var timeStep3: Long = 0L
    internal var timeStep4: Long = 0L
    private var tryToReconnect: Boolean = false
    private var userChatInfoDbManager: UserChatInfoDbManager? = null
    internal var failReson: String = ""
    /**
     * Progress shown on the bar, 1 to 100. A value of 1 means nothing has started, and
     * setNewFragment forces 1 for any page other than Transfering. In the iOS-to-Android run, 50
     * marks that the device backup has finished.
     */
    internal var progressNum: Int = 1
    /**
     * Progress at the last stall check. startTimeTask compares progressNum with it every ~177 s,
     * and progress_cb updates it when progress moves.
     */
    internal var progressPreviousNum: Int = 1
    /**
     * Working folder for the current run. An empty string means none: each start then makes a new
     * one under the root path as "/tmp/" plus the current milliseconds. Old-data runs instead
     * reuse the path saved when step 16 began.
     */
    internal var tmpPath: String = ""
    internal val transferLogDir: String = BaseApplication.instance.logRootPath + "/connection/"
    private var tmpDbPath: String = ""
    /**
     * Starts as true. prepareBackupDirAndData sets it to false, because copies now exist. The
     * NoSpacesAndroid retry then clears the tmp and temp folders once before trying again.
     */
    private var hadClearCache: Boolean = true
    /**
     * Native step and result joined as text. Step 512 with result 0 gives "5120", and
     * onDeviceDetached then treats an unplug as expected instead of as a lost device.
     */
    private var stepAndResult: String = ""
    private var transferFailType: TransferFailType = TransferFailType.TransferRetry
    /**
     * Window brightness read by setScreenBrightnessValue before dimming, and used only to decide
     * whether to dim. resetBrightness does not write it back; it sets -1 instead.
     */
    private var phoneBrightness: Float = 1.0f
    private val whatsappJNI: WhatsappJNI = WhatsappJNI()
    /**
     * Estimated remaining time in seconds, or -1 when unknown. The Transfering page shows it, and
     * onPause uses -1 to choose between the two cancel analytics labels.
     */
    internal var transferTime: Int = -1

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering this receiver delivers the
     * current level at once. isReportBattery limits the report to one per page entry, and
     * setUIArguments sets it back to false.
     */
    private val mBatteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "android.intent.action.BATTERY_CHANGED" && !isReportBattery) {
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
    /**
     * -1 until the iOS-to-Android run in startIosToAndroidTransfer ends. It is then 0 on success
     * and 1 on failure (result xor 1). onResume only continues the merge when it is not -1.
     */
    private var finishResult: Int = -1

    /**
     * Tears the run down once, when the view is destroyed or the page is left. It cancels the
     * database manager and the transfer coroutine, resets the page, unhooks the connect manager's
     * callbacks under TAG and unregisters the battery receiver. Because the handler is set to null
     * first, callbacks that are still running cannot post to a page that is going away.
     */
    private fun cancelWorkRightNow() {
        // Stamped even on repeat calls, so the next startTransfer always waits 20 s counted from
        // the latest teardown.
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
            // After a finished transfer the native side has nothing to cancel. Only an unfinished
            // run is told to stop.
            if (!redirectDone) {
                ToIosApplication.mInstance.getConnectManager().cancelTransfer(TAG)
            }
            // Passing null under the same TAG removes this fragment as the receiver of progress
            // and connect callbacks. Every start path registers it again with
            // into/setmCallBack/setmOnConnect.
            ToIosApplication.mInstance.getConnectManager().setmCallBack(TAG, null)
            ToIosApplication.mInstance.getConnectManager().setmOnConnect(TAG, null)
            unUserRegisterReceiver()
        } else {
            KLog.d(TAG, "un_register and cancel had be done")
        }
    }

    /**
     * Checks whether the iOS-to-Android merge output exists. The path is getTmpIosDbPath() +
     * keyUuid + "/" + the iOS data file name, and the check is true for any size above 0 bytes. A
     * missing file has size 0 (or less) and counts as not done.
     */
    internal fun checkAllFileIsOk(): Boolean {
        val keyUuid = SaveInstanceUtil.getInstance().keyUuid
        val iosBackDir = getTmpIosDbPath() + keyUuid + "/" + WBNameHelper.getIosDataName()
        KLog.d(TAG, "iosBackDir = $iosBackDir")
        val fileSize = FileUtils.getFileSize(iosBackDir)
        KLog.d(TAG, "iosBackDirSize = $fileSize")
        return fileSize > 0L
    }

    /**
     * Handles a -1009 read timeout that arrives when progress is exactly 50. If the merge output
     * already exists, the run is saved as successful and a 4099 "true" end message follows after
     * 200 ms, so checkToAndroidDataAndToNextStep continues as on normal success. Otherwise the
     * Failed page is shown on the main thread.
     */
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
                mHandler?.sendMessageDelayed(message, 200L)
            } else {
                launch(Dispatchers.Main) {
                    setNewFragment(TransferPage.Failed)
                }
            }
        }
    }

    /**
     * Returns false only when it has just cancelled the backup and shown the low-space page. Calls
     * 1 to 4 return true without reading storage, and the fifth reads it and sets the counter back
     * to 0. When free space is below 314572800 (300 × 1024 × 1024) while a dialog is already
     * showing, it returns true so a second tip is not stacked on it.
     */
    private fun checkLastSpace(): Boolean {
        // the free space is only re-checked every fifth call
        if (++androidSpaceCheckCount >= 5) {
            androidSpaceCheckCount = 0
            val availableSpace = AvailableSpace.getAvailableSpace()
            KLog.e(TAG, "transfer android device space=$availableSpace")
            if (availableSpace < 314572800L) {
                if (mDialog != null && mDialog!!.isShowing) {
                    return true
                }
                KLog.e(TAG, "transfer space not enough  \uff01\uff01\uff01")
                ToIosApplication.mInstance.getConnectManager().cancelBackup(TAG)
                tipSpaceAndroidSpaceNotEnough()
                return false
            }
        }
        return true
    }

    /**
     * Checks that free space exceeds both files together plus a margin of 209715200 (200 × 1024 ×
     * 1024). Example: files of 1,000,000,000 and 500,000,000 need more than 1,709,715,200 free.
     * The caller stops the merge and shows Failed when this is false.
     */
    private fun checkMergeSpaces(firstPath: String, secondPath: String): Boolean {
        val availableSpace = AvailableSpace.getAvailableSpace()
        val mergeSize = FileUtils.getFileSize(firstPath) + FileUtils.getFileSize(secondPath)
        KLog.d("AvailableStore:$availableSpace   Merge size:$mergeSize")
        return availableSpace > mergeSize + 209715200
    }

    /**
     * Continues the iOS-to-Android run after its end message or on resume. The saved result text
     * must contain a comma; the part after the first comma is taken as the uuid, so "true,ABC"
     * gives "ABC". The merged file under dataRootPath + "iosback_merge/" + uuid must not be empty
     * for checkIosBackAndContinue to run. An empty or comma-less result, or an empty file, leads
     * to the Failed page.
     */
    private fun checkToAndroidDataAndToNextStep() {
        val mergeToAndTransResult = SaveUtils.getMergeToAndTransResult()
        KLog.d(TAG, "readTransResult=$mergeToAndTransResult")
        if (!TextUtils.isEmpty(mergeToAndTransResult)) {
            if (mergeToAndTransResult!!.contains(",")) {
                val uuid = mergeToAndTransResult.split(",")[1]
                val iosBackDir = BaseApplication.instance.dataRootPath + "iosback_merge/" + uuid + "/" +
                        WBNameHelper.getIosDataName()
                KLog.d(TAG, "iosBackDir = $iosBackDir")
                launch {
                    val fileSize = FileUtils.getFileSize(iosBackDir)
                    KLog.d(TAG, "merge uuid = $uuid, iosBackDirSize = $fileSize")
                    if (fileSize > 0L) {
                        checkIosBackAndContinue(iosBackDir, uuid)
                    } else {
                        setNewFragment(TransferPage.Failed)
                    }
                }
                return
            }
        }
        setNewFragment(TransferPage.Failed)
    }

    /**
     * One-shot gate for the survey dialog on back press. setNewFragment arms needShow for
     * failure-type pages and disarms it for Transfering. showFlag then stays true for the rest of
     * the page entry, so the dialog can appear at most once until setUIArguments clears showFlag.
     */
    private inner class NeedShowFailedDialogOnBackPress {
        var needShow = false
        var showFlag = false

        fun ableShow(): Boolean {
            // Reading the gate also consumes it. A true answer sets showFlag and clears needShow,
            // so any second caller, including onPause, gets false.
            val test = needShow && !showFlag
            if (test) {
                showFlag = true
                needShow = false
            }

            return test
        }
    }

    private var needShowFailedDialogOnBackPress = NeedShowFailedDialogOnBackPress()

    private fun onTransSuccessAndroid() {
        KLog.d("QUERY_TRANS_STATUS_ANDROID")
        //苹果转到安卓，1.裁剪，2.哈希，3.融合

    }

    /**
     * Compares free space with the stored transfer size (transStore) and shows the no-space error
     * with the shortfall. Example: transStore 5,000,000,000 and 3,000,000,000 free gives a
     * shortfall of 2,000,000,000 and a false result. The storage-permission state is handed to
     * PinyinUtil first on every call.
     */
    private fun checkSpaces(): Boolean {
        PinyinUtil.setStoragePermission(hasStoragePermission())
        if (AvailableSpace.getAvailableSpace() < SaveUtils.getInstance(UIUtils.getContext()).transStore) {

            val space = SaveUtils.getInstance(UIUtils.getContext()).transStore - AvailableSpace.getAvailableSpace()
            KLog.e(TAG, "out_storage--" + space + "--" + FileUtils.fileLengthFormat(space))

            launch(Dispatchers.Main) {
                showNoSpaceError(space)
            }
            return false
        }
        return true
    }

    /**
     * Sends a cancel analytics event when the page goes to the background during a live run. A
     * lost device or a finished page sends nothing. Because ableShow consumes the survey gate, a
     * pause can use up the survey dialog that onBackPress would otherwise have shown.
     */
    override fun onPause() {
        super.onPause()
        if (isDeviceDisConnect) {
            return
        }
        if (isAFinish) {
            return
        }
        if (SaveInstanceUtil.getInstance().isScanToTrans || needShowFailedDialogOnBackPress.ableShow()) {
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Authorize_Transfer,
                if (transferTime == -1) AppAnalytics.Authorized_Restore_CancelAutomatic else AppAnalytics.Authorized_Restore_CancelHistory
            )
        }
    }

    /**
     * 是否关闭了查找手机
     * */
    private var isCheckFindMyPhone = false

    /**
     * 设备是否锁屏，查询时使用
     * */
    var isWaiting = false

    /**
     * Runs only without storage permission and when the temporary wss_app.db copy is larger than
     * 10 bytes. It lists the files recorded in that database and copies them into the app's own
     * "wss_app" folder with FileCopyByUriFromWARunnable on ExecutorsTool. The calling thread
     * blocks, polling until every batch reports done, while the bar moves from 50 towards 60.
     * moveDbInfo then rewrites the database paths from the old folder to the new one. Any
     * exception is only printed, and the caller continues with step 3.
     */
    private fun copyFileFromWAWBDir() {
        val dbFile = File(tmpPath + "/Databases/wss_app.db")
        try {
            //直连存储卡，不需要拷贝文件
            if (!hasStoragePermission()&&FileUtils.getFileSize(dbFile)>10) {
                //创建备用目录
                val backupSubDir = BaseApplication.getInstance().getWhatsAppDataPath() + "/wss_app/"
                FileUtils.createDir(backupSubDir)
                val t1 = System.currentTimeMillis()
                launch(Dispatchers.Main) {
                    progress_cb(50.0)
                }
                val allFileList = DbTableUtils.getFileList(dbFile.path)
                val size = allFileList.size
                var count = 0
                // Polling period grows with the file count. For example, 300 files wait 2000 ms
                // per poll and 12,000 files wait 20000 ms.
                val sleepTem = when {
                    size < 500 -> 2000L
                    size < 5000 -> 5000L
                    size < 10000 -> 10000L
                    else -> 20000L
                }
                KLog.d(TAG, "all file count:" + size + "  use time:" + (System.currentTimeMillis() - t1))
                if (size > 0) {
                    val path: String = allFileList[0].path
                    // The old base folder is the first file's path cut just after "/" +
                    // getTransAppName() + "/". For example, "/a/N/Media/x.jpg" with app name "N"
                    // gives "/a/N/". This assumes every listed file lies under the same folder.
                    val c = "/" + FileUtils.getTransAppName() + "/"
                    val appFlagLocation = path.indexOf(c, 0, false)
                    val waBackupDir = path.substring(0, appFlagLocation + c.length)
                    launch(Dispatchers.Main) {
                        progress_cb(51.0)
                    }
                    KLog.d(TAG, "start thread to copy files from wa to app")
                    val threadMap: MutableMap<String, Boolean> = ConcurrentHashMap()
                    // onLivePageCall sets this flag to true to break the polling loop below. It is
                    // cleared here so that an earlier exit does not end this copy at once.
                    ConstantStatus.threadTaskNeedInterrupted = false
                    // Files are split into 1 batch below 100, 2 halves below 500, and otherwise 8
                    // slices, with the last slice taking the remainder. Example: 1003 files give
                    // slices of 125, and the eighth covers items 875..1002 (128 files). Each batch
                    // is tracked in threadMap by the path of its first file, set to false before
                    // start.
                    if (size < 100) {
                        threadMap[allFileList[0].path] = false
                        // The completion callback writes true under the path it is given. A batch
                        // counts as done only when that path is the batch's first file, because
                        // only that key was entered as false.
                        ExecutorsTool.mExecute.execute(FileCopyByUriFromWARunnable(allFileList, backupSubDir) { path, _ -> threadMap[path!!] = true })
                    } else if (size < 500) {
                        val list0 = allFileList.subList(0, size / 2)
                        if (list0.size > 0) {
                            threadMap[list0[0].path] = false
                            ExecutorsTool.mExecute.execute(FileCopyByUriFromWARunnable(list0, backupSubDir) { path, _ -> threadMap[path!!] = true })
                        }
                        val list1 = allFileList.subList(size / 2, size)
                        if (list1.size > 0) {
                            threadMap[list1[0].path] = false
                            ExecutorsTool.mExecute.execute(FileCopyByUriFromWARunnable(list1, backupSubDir) { path, _ -> threadMap[path!!] = true })
                        }
                    } else {
                        val threadCount = 8 //默认启用8个线程
                        val sunSize = size / threadCount
                        var i = 0
                        while (i < threadCount) {
                            if (i != threadCount - 1) { //除最后一个以外
                                val childList = allFileList.subList(i * sunSize, (i + 1) * sunSize)
                                if (childList.size > 0) {
                                    threadMap[childList[0].path] = false
                                    ExecutorsTool.mExecute.execute(FileCopyByUriFromWARunnable(childList, backupSubDir) { path, _ -> threadMap[path!!] = true })
                                }
                            } else {
                                val childList = allFileList.subList(i * sunSize, size)
                                if (childList.size > 0) {
                                    threadMap[childList[0].path] = false
                                    ExecutorsTool.mExecute.execute(FileCopyByUriFromWARunnable(childList, backupSubDir) { path, _ -> threadMap[path!!] = true })
                                }
                            }
                            i++
                        }
                    }
                    KLog.d(TAG, "all " + threadMap.size + " thread had been start， looper wait for finish")
                    var sleep = true
                    // Keeps polling until every batch entry is true, until the interrupt flag is
                    // set, or until the fragment's coroutine scope is no longer active.
                    while (sleep && !ConstantStatus.threadTaskNeedInterrupted) {
                        if (!isActive) {
                            break
                        }
                        try {
                            Thread.sleep(sleepTem)
                        } catch (e: Exception) {
                            KLog.v(TAG, "sleep error")
                        }

                        // Each pass first assumes everything is done and recounts finished
                        // batches. Any false entry sets sleep back to true.
                        sleep = false
                        count = 0
                        val threadSize = threadMap.size
                        val it: Iterator<Map.Entry<String, Boolean>> = threadMap.entries.iterator()
                        while (it.hasNext()) {
                            val entry = it.next() as Map.Entry<String, Boolean>
                            if (!entry.value) {
                                sleep = true
                            } else {
                                count++
                                launch(Dispatchers.Main) {
                                    // Moves the bar by up to 10 points across all batches.
                                    // Example: 3 of 8 done gives 50 + 30 / 8 = 53.75. progress_cb
                                    // only takes values above the current progress, so lower
                                    // values are ignored.
                                    progress_cb(50 + count * 10.0 / threadSize)
                                }
                            }
                        }
                    }

                    KLog.d(TAG, "copy all files finish  use time:" + (System.currentTimeMillis() - t1))
                    // Runs after the copy loop ends for any reason, so the database is re-pointed
                    // even when polling was interrupted.
                    DbTableUtils.moveDbInfo(dbFile.path, waBackupDir, backupSubDir)
                    KLog.d(TAG, "change db info finish  use time:" + (System.currentTimeMillis() - t1))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 旧的联系人备份model，将其放入新的在进行查看动作
     * 将联系人文件从原始的ios备份方式，复制到tmp中
     */
    private fun copyOldContactBackupFile() {
        // Used when contacts are transferred together with a merge. The old contact backup path is
        // derived from the merge backup path by swapping the iOS data file name for the contact
        // file name. The file is copied to tmpPath/keyUuid/ under that contact name, and nothing
        // happens if it does not exist.
        if (SaveUtils.isTransContacts()) {
            if (SaveUtils.isNeedMergeIosData()) {
                val iosDataPath = SaveUtils.getMergeToAndroidIosBackupPath()
                val wbNameHelper = WBNameHelper
                val oldContactPath = iosDataPath.replace(wbNameHelper.getIosDataName(), wbNameHelper.getContactIosDataName())
                val oldContactFile = File(oldContactPath)
                if (oldContactFile.exists()) {
                    FileUtils.copyFile(oldContactPath, tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + wbNameHelper.getContactIosDataName())
                    KLog.d(TAG, "copyOldContactBackupFile   old:" + oldContactPath + "  new:" + tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + wbNameHelper.getContactIosDataName())
                }else {
                    KLog.d("old Contact file not exit")
                }
            }
        }
    }

    /**
     * Shows a "deleting data" loading dialog on the UI thread, then asks the connect manager for a
     * transAppToIos run with isUninstall = true, using the current tmpPath and this fragment as
     * the callback target.
     */
    internal fun deleteAndStart() {
        activity?.runOnUiThread {
            val tips = UIUtils.getString(R.string.deleting_data)
            showLoadingDialog(tips)
            launch {
                ToIosApplication.instance
                        .connectManager.transAppToIos(null, tmpPath, this@TransferActivity, isRestore = false, isGoImg = false, isUninstall = true)
            }
        }
    }

    /**
     * Two-stage handling of codes -7 and -8. The first failure cancels both native jobs, sets
     * tryToReconnect and requests USB permission for every attached device. The grant comes back
     * as a DevicePermissionEvent, which leads to onDevicePermissionEvent and then openUsbDevice. A
     * second failure while tryToReconnect is still set goes straight to lostDeviceConnect.
     * startTransfer clears the flag once it passes its space check.
     */
    private fun deviceGetInfoFailed() {
        if (tryToReconnect) {
            lostDeviceConnect()
        }else {
            if (UIUtils.isDebug()) {
                launch(Dispatchers.Main) {
                    Toast.makeText(UIUtils.getContext(), "device info get failed", Toast.LENGTH_SHORT).show()
                }
            }
            ToIosApplication.mInstance.getConnectManager().cancelTransfer(TAG)
            ToIosApplication.mInstance.getConnectManager().cancelBackup(TAG)
            tryToReconnect = true
            mUsbManager = activity?.getSystemService(Context.USB_SERVICE) as UsbManager?
            if (mUsbManager != null) {
                //找到所有USB串口设备
                val deviceList = mUsbManager!!.deviceList
                if (deviceList != null && deviceList.isNotEmpty()) {
                    KLog.d("tryGetUsbPermission--device count:" + deviceList.size)
                    var usbDevice: UsbDevice?
                    val iterator: Iterator<Map.Entry<String, UsbDevice>> = deviceList.entries.iterator()
                    while (iterator.hasNext()) {
                        val usbEntry = iterator.next() as Map.Entry<String, UsbDevice>
                        usbDevice = usbEntry.value
                        val nexIntent = Intent("com.android.example.USB_PERMISSION")
                        // Android 12 and later require a PendingIntent to declare its mutability.
                        // A mutable intent lets the system attach the device and the grant result
                        // to the broadcast, and older versions keep flag 0.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                            val mPermissionIntent = PendingIntentHelper.getInstance().getBroadcast(context, 0, nexIntent, 0)
                            mUsbManager?.requestPermission(usbDevice, mPermissionIntent)
                        } else {
                            val mPermissionIntent = PendingIntentHelper.getInstance().getBroadcast(context, 0, nexIntent, PendingIntent.FLAG_MUTABLE)
                            mUsbManager?.requestPermission(usbDevice, mPermissionIntent)
                        }
                    }
                } else {
                    lostDeviceConnect()
                }
            }
            // Without a UsbManager no permission can be requested, so the device is treated as
            // lost.
            if (mUsbManager == null) {
                lostDeviceConnect()
            }
        }
    }

    /**
     * 客户端自己统计的失败原因上报
     */
    private fun failReason(reason: String, errorCode: Int): String {
        KLog.e("failReson--$reason")
        ToIosDataUploadUtil.reportInterruption(reason, progressNum, errorCode)
        return reason
    }

    /**
     * 传输完成后上报并清理临时目录
     */
    private fun finishReport() {
        // Runs on a background executor after success. For the "_number" SKU with transfer type 0,
        // it lowers a counter in the encrypted file once per device uuid per 12 h window (12 × 60
        // × 60 × 1000 = 43,200,000 ms). Example: last stamp 1,000,000 and service time 44,300,000
        // differ by 43,300,000, so the counter is lowered and the stamp is replaced. It then
        // reports the elapsed time and battery drop and deletes tmpPath.
        GlobalExecutorService.execute {
            val skuGoldYear = AppKeyAndIdConfig.getInstance().skU_GOLD_YEARLY
            if (skuGoldYear.contains("_number")) {
                if (SaveUtils.getTransType() == 0) {
                    val savedMap = SaveUtils.getInstance(UIUtils.getContext()).getHashMapData("NUMBER_UUID_MAP", Long::class.java)
                    val timeSp = savedMap[SaveInstanceUtil.getInstance().keyUuid]

                    // <= 0 做兼容 第一次 time是空 判断为首次使用 后续大于0的判断才生效
                    if (timeSp ?: -1L <= 0L || ((timeSp ?: -1L) > 0L
                                    && (SaveUtils.getServiceTime() - (timeSp ?: -1L)) >= 12 * 60 * 60 * 1000)) {
                        // Text that cannot be parsed becomes -1. Any value below 1 is also sent as
                        // a "TimeCountError" event before the write.
                        val number = StringUtils.toInt(EncryptedFileUtil.readEncryptedFile(), -1)
                        if (number < 1) {
                            DataAnalyticsUtil.sendEvent("TimeCountError", EncryptedFileUtil.readEncryptedFile())
                        }
                        EncryptedFileUtil.writeToEncryptedFile((number - 1).toString())
                        val serviceTime = SaveUtils.getServiceTime()
                        //在 Map 中增加一对新的 key 和 value 这里如果本地没有就新增 如果有就按key覆盖
                        savedMap[SaveInstanceUtil.getInstance().keyUuid] = serviceTime
                        //存到本地
                        SaveUtils.getInstance(UIUtils.getContext()).putHashMapData("NUMBER_UUID_MAP", savedMap)
                        KLog.d("time write to sp:" + SaveInstanceUtil.getInstance().keyUuid + " = " + serviceTime)
                    }
                }
            }

            val allConsume=System.currentTimeMillis() - startTime
            ToIosDataUploadUtil.reportTransferCompleted(tmpPath,allConsume,originBattery-getBattery())
            //清空备份文件夹
            PinyinUtil.deleteFolder(tmpPath)
        }
    }

    /**
     * Success path for step 512 with result 0, reached through MyHandle. It is the same as the
     * 259-true branch there, and redirectDone ensures only one of the two opens TransferDone.
     * Other result values are ignored here.
     */
    private fun finishTransfer(message: Message) {
        when (message.arg2) {
            0 -> {
                KLog.d(TAG, "mHandler--100% ")
                if (!redirectDone) {
                    sendEvent(AppAnalytics.Home_Action, "Data_Transfer_Finish", "OTG")
                    //重置状态
                    doTransferStep = 0
                    redirectDone = true
                    KLog.d(TAG, "finishTransfer finish click")
                    finishReport()
                    val bundle = Bundle()
                    bundle.putString("tmpPath", tmpPath)
                    toNextPage(AllStepActivity.StepPage.TransferDone, bundle)
                    resetPage()
                }
            }
        }
    }

    /**
     * Returns, and stores in tmpDbPath, the expected iOS data file inside the current run:
     * tmpPath/keyUuid/<iOS data name>. When no run folder exists yet, it returns a fresh
     * "/tmp/<millis>" path instead.
     */
    fun getTmpDbPath(): String {
        tmpDbPath = if (TextUtils.isEmpty(tmpPath)) {
            BaseApplication.getInstance().getWhatsAppDataPath().toString() + "/tmp/" + System.currentTimeMillis()
        } else {
            tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getIosDataName()
        }
        KLog.d(TAG, "getTmpDbPath: $tmpDbPath")
        return tmpDbPath
    }

    /**
     * Base folder for iOS-to-Android merge output. "iosback_merge/" is joined to the data path
     * without an added separator, and the key uuid and file name are appended by the callers.
     */
    fun getTmpIosDbPath(): String {
        val iosDbPath = BaseApplication.getInstance().getWhatsAppDataPath() + "iosback_merge/"
        KLog.d(TAG, "getTmpDbPath: $iosDbPath")
        return iosDbPath
    }

    /**
     * Handles the USB permission answers requested by deviceGetInfoFailed. Events are ignored
     * while off this page. A missing device, or one whose vendorId is not 0x5ac, ends in
     * lostDeviceConnect. A grant opens the device, and a denial does nothing here.
     */
    private fun onDevicePermissionEvent(event: DevicePermissionEvent) {
        if (!isInThePage) {
            return
        }
        val usbDevice = event.usbDeviceInfo
        if (usbDevice == null || usbDevice.vendorId != 0x5ac) {
            lostDeviceConnect()
            return
        }
        if (event.hadPermission) {
            KLog.i(TAG, "mUsbPermissionActionReceiver:ACTION_USB_PERMISSION--granted")
            KLog.i(TAG, "mUsbPermissionActionReceiver:ACTION_USB_PERMISSION--null != usbDevice")
            openUsbDevice(usbDevice)
        }
    }

    /**
     * Sets the toolbar title through the host activity's InitTitle callback. This works only when
     * the host implements FragmentListener; the cast to StepPage is unchecked.
     */
    private fun initToolBarText(initTitle: String) {
        val activity = activity
        if (activity is IBaseFragment.FragmentListener<*>) {
            (activity as IBaseFragment.FragmentListener<AllStepActivity.StepPage>).onFragmentCallback(
                AllStepActivity.StepPage.InitTitle, initTitle
            )
        }
    }

    /**
     * Handles a USB detach. Once step 512 has reported result 0 ("5120"), an unplug is expected
     * and ignored. From 80 % progress on, the lost-device page is shown from a coroutine and only
     * if the page is not already torn down. Below 80 % it is shown at once.
     */
    private fun onDeviceDetached(event: DeviceDetachedEvent) {
        KLog.e(TAG, "mUsbReceiver--DeviceDetachedEvent")
        isDeviceDisConnect = true
        if (isFragmentRunning) {
            if (stepAndResult != "5120") {
                if (progressNum >= 80) {
                    launch {
                        if (!isAFinish) {
                            doDataTransfer = false
                            lostDeviceConnect()
                        }
                    }
                } else {
                    doDataTransfer = false
                    lostDeviceConnect()
                }
            } else {
                KLog.d(TAG, "iphone restore finish and restore success,restart now!")
            }
        }
    }

    /**
     * Cancels both native jobs and shows the Failed page with NeedReconnect, whose button leads to
     * the connect-select page. The flag is set first so that running steps stop at their next
     * checkpoint.
     */
    fun lostDeviceConnect() {
        isDeviceDisConnect = true
        val connectManager = ToIosApplication.mInstance.getConnectManager()
        connectManager.cancelTransfer(TAG)
        connectManager.cancelBackup(TAG)
        KLog.d(TAG, "lostDeviceConnect--income")
        val deviceLostTip = UIUtils.getString(R.string.device_lost_tip)
        showErrorPage(deviceLostTip, TransferFailType.NeedReconnect)
    }

    private fun needSetPassword() {
        KLog.e(TAG, "needSetPassword--income")
        val needSetPasswordTip = UIUtils.getString(R.string.need_set_password)
        showErrorPage(needSetPasswordTip, TransferFailType.NeedPassWord)
    }

    /**
     * Shown when the device is still busy with its own backup. The page's button starts the same
     * direction again (TransferRetry).
     */
    private fun needStopBackupInIphone() {
        val need_stop_backup_tip = UIUtils.getString(R.string.wait_iphone_backup_finish)
        showErrorPage(need_stop_backup_tip, TransferFailType.TransferRetry)
    }

    /**
     * Runs on the UI thread after a reconnect attempt. Only a success state with a node and node
     * id counts. That case stores key_uuid and key_id, clears the stop flags that would end a new
     * run at once, and calls startTransfer. Every other case is a lost device.
     */
    private fun handleConnectResult(result: ConnectJNI.ConnectResult) {
        KLog.d(TAG, "onConnectResult--result:$result")
        if (ConnectJNI.State.Success == result.state) {
            val node = result.node
            if (node != null && node.id != null) {
                SaveUtils.getInstance(UIUtils.getContext()).putString("key_uuid", result.node.id.uuid)
                SaveUtils.getInstance(UIUtils.getContext()).putInt("key_id", result.node.id.id)
                doDataTransfer = false
                isAFinish = false
                isWaiting = false
                isDeviceDisConnect = false
                startTransfer()
            } else {
                lostDeviceConnect()
            }
        } else {
            lostDeviceConnect()
        }
    }

    /**
     * Reconnects to a device after the USB grant. It resolves the device uuid off the main thread,
     * stores vendor id, product id and uuid, and calls startConnect. The result comes back through
     * onConnectResult. An empty uuid or any exception ends in lostDeviceConnect on the main
     * thread.
     */
    private fun openUsbDevice(device: UsbDevice) {
        if (mUsbManager == null) {
            val activity: Context? = activity
            mUsbManager = activity?.getSystemService(Context.USB_SERVICE) as UsbManager?
        }
        KLog.d("openUsbDevice: transfer reconnect !")
        // Registered before startConnect so the connect result cannot arrive with no listener set.
        ToIosApplication.mInstance.getConnectManager().setmOnConnect(TAG, this)
        launch {
            var uuid = ""
            try {
                val deviceUuid = ToIosApplication.mInstance.getConnectManager()
                    .getUUid(mUsbManager, device)
                if (deviceUuid != null) {
                    uuid = deviceUuid
                }
            } catch (e: CancellationException) {
                KLog.e(TAG, "uuidTask task canceled")
            }
            if (TextUtils.isEmpty(uuid)) {
                launch(Dispatchers.Main) {
                    lostDeviceConnect()
                }
                return@launch
            }
            KLog.i(TAG, "openUsbDevice:startConnect--" + uuid.trim())
            try {
                val vendorId = device.vendorId
                val productId = device.productId
                SaveUtils.getInstance(UIUtils.getContext()).putInt("vendorId", vendorId)
                SaveUtils.getInstance(UIUtils.getContext()).putInt("productId", productId)
                SaveUtils.getInstance(UIUtils.getContext()).putString("deviceUUid", uuid.trim())
                KLog.i(TAG, "startConnect--uuid:" + uuid.trim() + " vid:" + vendorId + "  pid:" + productId)
                if (!TextUtils.isEmpty(uuid)) {
                    ToIosApplication.mInstance.getConnectManager()
                        .startConnect(TAG, uuid.trim(), vendorId, productId)
                } else {
                    withContext(Dispatchers.Main) {
                        lostDeviceConnect()
                    }
                }
            } catch (e: Exception) {
                KLog.i(TAG, "openUsbDevice-exception:$e")
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    lostDeviceConnect()
                }
            }
        }
    }

    /**
     * Fills the run's Databases folder with copies of the source files, plus stickers, contacts,
     * and (when not merging and chat settings are selected) wallpapers and chat settings. It
     * returns the sizes [copied wss, copied msgstore, source wss, source msgstore], and
     * startTransfer treats any size of 0 or less as a failed copy. Marking hadClearCache false
     * lets the NoSpacesAndroid retry clear these folders.
     */
    private fun prepareBackupDirAndData(tmpDataPath: String): Array<Long> {
        KLog.d(
            TAG, "start Transfer--WhatsApp path:" + FileUtils.getWutsAppRootPath("")
                    + "start Transfer--tmpDataPath: " + tmpDataPath
                    + " --wss_app.db- " + SaveUtils.getWssAppDbPath()
                    + " --msgstore.db- " + SaveUtils.getNeedTransDataDb()
        )
        val tmpDataPathFile = File(tmpDataPath)
        try {
            tmpDataPathFile.mkdirs()
        } catch (e: SecurityException) {
            KLog.e(TAG, "start Transfer--tmpDataPath:create dir error:$e")
        }
        val wutsAppFilePath = SaveUtils.getWutsFilePath()
        val wutsAppFile = File(wutsAppFilePath)
        val copyFolder_other_file = FileUtils.copyFile(
            SaveUtils.getWutsFilePath(), tmpDataPath + "/" + wutsAppFile.name
        )
        val wssAppFile = File(SaveUtils.getWssAppDbPath())
        val targetWssAppPath = tmpDataPath + "/" + wssAppFile.name
        val copyFolder_wss_app = FileUtils.copyFile(wssAppFile.path, targetWssAppPath)
        val msgStoreFile = File(SaveUtils.getNeedTransDataDb())
        // Always saved under the fixed name msgstore.db, whatever the source file is called,
        // because the later steps read that name.
        val targetMsgStorePath = tmpDataPath + "/msgstore.db"
        val copyFolder_msg_store = FileUtils.copyFile(msgStoreFile.path, targetMsgStorePath)

        if (SaveUtils.isNeedTransStickerData()) { //需要转移贴纸数据库
            val stickerParsePath: String = SaveUtils.getStickerParseDbPath()
            val stickerParseFile = File(stickerParsePath)
            KLog.d(
                "sticker file size:"
                        + stickerParseFile.list()?.size
            )
            FileUtils.copyFolder(stickerParseFile, File("$tmpDataPath/stickers/"))
        }
        if (SaveUtils.isTransContacts()) {
            val contactDbSource = FileUtils.getContactsDbPath()
            KLog.d("contacts file size:" + FileUtils.getFileSize(contactDbSource))
            val contactFile = File(contactDbSource)
            // Contacts go one level above Databases. For example, ".../tmp/123/Databases" puts
            // them in ".../tmp/123/" under the contact file's own name.
            val tmpTempFile = File(tmpDataPath)
            if (contactFile.exists()) {
                FileUtils.copyFolder(
                    contactFile, File(
                        tmpTempFile.parent
                                + "/" + contactFile.name
                    )
                )
                copyOldContactBackupFile()
            } else {
                KLog.d("contacts file want to trans, but no exist.")
            }
        }
        KLog.d(
            "isNeedMergeIosData:" + SaveUtils.isNeedMergeIosData()
                    + "  isTransferChatSetting:" + SaveUtils.isTransferChatSetting()
        )
        if (!SaveUtils.isNeedMergeIosData() && SaveUtils.isTransferChatSetting()) {
            val wallpaperParsePath: String = SaveUtils.getWallpapersParseDbPath()
            // Copied only when the folder or file holds more than 1 byte, so empty settings are
            // left out of the run.
            if (FileUtils.getFolderSize(wallpaperParsePath) > 1) {
                val wallpaperParseFile = File(wallpaperParsePath)
                FileUtils.copyFolder(
                    wallpaperParseFile, File(
                        "$tmpDataPath/"
                                + wallpaperParseFile.name
                    )
                )
                KLog.d("copy wallpaper success ")
            }


            val chatSettingsPath: String = SaveUtils.getChatSettingsParseDbPath()
            if (FileUtils.getFileSize(chatSettingsPath) > 1) {
                val chatSettingsFile = File(chatSettingsPath)
                FileUtils.copyFolder(
                    chatSettingsFile, File(
                        "$tmpDataPath/"
                                + chatSettingsFile.name
                    )
                )
                KLog.d("copy chatsetting success ")
            }
        }
        KLog.d(
            TAG,
            "startTransfer:  $copyFolder_other_file--copyFolder_wss_app--$copyFolder_wss_app--copyFolder_msg_store--$copyFolder_msg_store"
        )
        val copyFolder_wss_appSize = FileUtils.getFileSize(File(targetWssAppPath))
        val copyFolder_msg_storeSize = FileUtils.getFileSize(File(targetMsgStorePath))
        KLog.d(
            TAG, "startTransfer: copyFolder_wss_app--" + copyFolder_wss_appSize
                    + "--copyFolder_msg_store--" + copyFolder_msg_storeSize
        )
        KLog.d(
            TAG, "startTransfer: base_wss_app--" + FileUtils.getFileSize(wssAppFile)
                    + "--base_msg_store--" + FileUtils.getFileSize(msgStoreFile)
        )
        hadClearCache = false
        KLog.d(TAG, "FINISH")
        return arrayOf(
            copyFolder_wss_appSize, copyFolder_msg_storeSize,
            FileUtils.getFileSize(wssAppFile), FileUtils.getFileSize(msgStoreFile)
        )
    }

    /**
     * Preparation for the contacts-only run. The two databases are written from named sources
     * through FileUtils.copyFiles instead of from the stored paths. Contacts go to the folder
     * above, as in prepareBackupDirAndData. The old contact backup is copied in every case.
     */
    private fun prepareContactBackupDirAndData(tmpDataPath: String) {
        KLog.d(
            TAG, "start Transfer--WhatsApp path:" + FileUtils.getWutsAppRootPath("")
                    + "start Transfer--tmpDataPath: " + tmpDataPath
                    + " --wss_app.db- " + SaveUtils.getWssAppDbPath()
                    + " --msgstore.db- " + SaveUtils.getNeedTransDataDb()
        )
        val tmpDataPathFile = File(tmpDataPath)
        try {
            tmpDataPathFile.mkdirs()
        } catch (e: SecurityException) {
            KLog.e(TAG, "start Transfer--tmpDataPath:create dir error:$e")
        }

        val tmpWssPath = "$tmpDataPath/wss_app.db"
        val wssAppFile = File(tmpWssPath)
        FileUtils.copyFiles(
            UIUtils.getContext(), "wss_app.db", wssAppFile
        )
        val targetMsgStorePath = "$tmpDataPath/msgstore.db"
        val msgStoreFile = File(targetMsgStorePath)
        FileUtils.copyFiles(
            UIUtils.getContext(), "msgstore.db", msgStoreFile
        )

        if (SaveUtils.isTransContacts()) {
            val contactDbSource = FileUtils.getContactsDbPath()
            KLog.d("contacts file size:" + FileUtils.getFileSize(contactDbSource))
            val contactFile = File(contactDbSource)
            val tmpTempFile = File(tmpDataPath)
            if (contactFile.exists()) {
                FileUtils.copyFolder(
                    contactFile, File(
                        tmpTempFile.parent
                                + "/" + contactFile.name
                    )
                )
            } else {
                KLog.d("contacts file want to trans, but no exist.")
            }
        }
        copyOldContactBackupFile()
    }


    //打印数据库信息
    private fun printDatabaseInfo(isCalledByError: Boolean) {
        launch {
            val baseWssPathFile = File(SaveUtils.getWssAppDbPath())
            val wssFile = File(tmpPath + "/Databases/" + baseWssPathFile.name)
            val wss_app_size = FileUtils.getFileSize(wssFile)
            val baseMsgStorePathFile = File(SaveUtils.getNeedTransDataDb())
            val msgStoreFile = File(tmpPath + "/Databases/msgstore.db")
            val msg_store_size = FileUtils.getFileSize(msgStoreFile)
            KLog.d(TAG, "MsgFile--" + msgStoreFile.path + "--WssFile--" + wssFile.path)
            KLog.d(
                TAG, "MsgFile exists--" + msgStoreFile.exists()
                        + "--WssFile exists--" + wssFile.exists()
            )
            KLog.d(
                TAG, "copyFolder_wss_app--" + wss_app_size
                        + "--copyFolder_msg_store--" + msg_store_size
            )
            KLog.d(
                TAG, "base_wss_app--" + FileUtils.getFileSize(baseWssPathFile)
                        + "--base_msg_store--" + FileUtils.getFileSize(baseMsgStorePathFile)
            )
            if (isCalledByError) {
                //If there is an error and the size of the msgstore.db database file is greater than 20K, print this message
                if (msg_store_size > (20 * 1024).toLong()) {
                    val table_names = DbTableUtils.getTableNames(msgStoreFile.path)
                    KLog.d(TAG, "table names:$table_names")
                }
                sendReport(
                    "transfer failed report", "msg.arg2 == -1001 && msg.arg1 == 8，"
                            + "database error or miss"
                )
            }
        }
    }

    //交易结果错误消息处理
    private fun recordErr(msg: Message) {
        // step 1024 reports codes 8..19 that are not errors
        if (msg.arg1 == 1024 && msg.arg2 > 7 && msg.arg2 < 20) return
        if (errorCode != 0 || msg.arg2 == 0) return
        try {
            errorCode = msg.arg2
            KLog.e(TAG, "mHandler--recordErr income")
            // The first -8 stays silent because deviceGetInfoFailed is about to retry. After a
            // lost device, the code is sent as -10086 so unplug failures can be told apart.
            if (msg.arg2 != -8 || tryToReconnect) {
                if (isDeviceDisConnect)
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Code, "${msg.arg1} >> -10086")
                else
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Code, "${msg.arg1} >> ${msg.arg2}")
            }

            when (msg.arg2) {
                // 未知错误
                -1 -> {
                    KLog.e("TransferPage.Failed:-1->{ //未知错误")
                    failReson = failReason("unknown mistake", msg.arg2)
                    sendReport("transfer failed report", "TranferFailed")
                    setNewFragment(TransferPage.Failed)
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "-1，unknown mistake ")


                }
                //断开连接
                -2 -> {
                    failReson = failReason("DisConnection", msg.arg2)
                    sendReport("transfer failed report", "DisConnection")
                    KLog.e(" -2 ->{ disconnection")
                    lostDeviceConnect()
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "-2，DisConnection")

                }
                //iOS版本过低
                -3 -> {
                    failReson = failReason("iOSVersionIsLow", msg.arg2)
                    sendReport("transfer failed report", "iOSVersionIsLow")
                    KLog.e(" -3 ->{ iOSVersionIsLow")
                    setNewFragment(TransferPage.Failed)
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "-3，iOSVersionIsLow")
                }
                //iOS版本过高
                -4 -> {
                    failReson = failReason("iOSVersionIsHigh", msg.arg2)
                    sendReport("transfer failed report", "iOSVersionIsHigh")
                    KLog.e(" -4 ->{ iOSVersionIsHigh")
                    setNewFragment(TransferPage.Failed)
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "-4，iOSVersionIsHigh")

                }
                //备份将被加密
                -5 -> {
                    failReson = failReason("BackupWillEncrypted", msg.arg2)
                    sendReport("transfer failed report", "BackupWillEncrypted")
                    KLog.e(" -5 ->{ BackupWillEncrypted")

                    setNewFragment(TransferPage.Failed, msg = UIUtils.getString(R.string.crypt15_backup_guide_title))
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "-5，BackupWillEncrypted")
                }
                //应用未安装
                -6 -> {
                    failReson = failReason("AppIsNoInstalled", msg.arg2)
                    sendReport("transfer failed report", "AppIsNoInstalled")
                    KLog.e(FileUtils.getTransAppName() + " app not install")
                    SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Authorize_Judgment, AppAnalytics.Start_Judgment_WhatsApp, AppAnalytics.If_Install_WhatsApp, "NoInstalled"
                    )
                    tipWhatsappNotInstall()
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "-6，AppIsNoInstalled")

                }
                //设备初始化失败
                -7 -> {
                    // -7 follows the same two-stage rule as -8. The first time it asks for USB
                    // permission again through deviceGetInfoFailed, and a failure while already
                    // reconnecting shows the lost-device page.
                    SaveUtils.getDeviceVersion()
                    if (tryToReconnect) {
                        //断开连接
                        failReson = failReason("DeviceInitFailed", msg.arg2)
                        sendReport("transfer failed report", "DeviceInitFailed")
                        KLog.e(" -7 ->{ DeviceInitFailed")
                        lostDeviceConnect()
                    } else {
                        deviceGetInfoFailed()
                    }
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "-7，DeviceInitFailed")

                }

                //设备获取信息失败
                -8 -> {
                    if (tryToReconnect) {
                        //断开连接
                        failReson = failReason("DeviceGetInfoFailed", msg.arg2)
                        sendReport("transfer failed report", "DeviceGetInfoFailed")
                        KLog.e(" -8 ->{ DeviceGetInfoFailed")
                        lostDeviceConnect()
                        sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "-8，DeviceGetInfoFailed")

                    } else {
                        deviceGetInfoFailed()
                    }
                }

                -27 -> {
                    failReson = failReason("InvalidPassWord", msg.arg2)
                    sendReport("transfer failed report", "InvalidPassWord")
                    KLog.e(" -27 ->{ InvalidPassWord")
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，InvalidPassWord")
                    setNewFragment(TransferPage.Failed)

                }
                -31 -> {
                    failReson = failReason("BackupIsEncrypted", msg.arg2)
                    sendReport("transfer failed report", "BackupIsEncrypted")
                    KLog.e(" -31 ->{ BackupIsEncrypted")
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "-31，BackupIsEncrypted")
                    setNewFragment(TransferPage.Failed, msg = UIUtils.getString(R.string.crypt15_backup_guide_title))

                }
                207 -> {
                    failReson = failReason("NeedSetBackupPassword", msg.arg2)
                    sendReport("transfer failed report", "NeedSetBackupPassword")
                    KLog.d(" 207  ->{ NeedSetBackupPassword")
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，NeedSetBackupPassword")
                    setNewFragment(TransferPage.Failed)
                }
                -35, 208, -17 ->
                {

                    failReson = failReason("NeedEnterIPhonePassword", msg.arg2)
                    sendReport("transfer failed report", "NeedEnterIPhonePassword")
                    KLog.d(" -35, -17, 208  ->{ NeedEnterIPhonePassword")
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，NeedSetBackupPassword")

                    setNewFragment(TransferPage.Failed, false, UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock))

                }

                25 -> {
                    KLog.e(" 25   ->{ iCloud reading backup }")
                    needStopBackupInIphone()
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，iCloud reading backup")

                }
                203, 211, -37, -1004 -> {
                    SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Authorize_Judgment, AppAnalytics.Start_Judgment_FindMy, AppAnalytics.If_ClosedFindMy, "NoClosed"
                    )
                    failReson = failReason("OpenFindmyiPhone", msg.arg2)
                    KLog.e("KEY_STEP", "Check Find Iphone--step:${msg.arg1} result:$msg")
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，OpenFindmyiPhone")

                    setNewFragment(TransferPage.OpenFindMyPhone)
                }
                105 -> {
                    failReson = failReason("InsufficientFreeDisk", msg.arg2)
                    sendReport("transfer failed report", "105 ->android_InsufficientFreeDisk")
                    KLog.e("105 ->{ InsufficientFreeDisk")
                    SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Authorize_Judgment, AppAnalytics.Start_Judgment_Capacity, AppAnalytics.iOS_Capacity_Judgment, "NoEnough"
                    )

                    // checkSpaces shows the shortfall page only when free space is below
                    // transStore. With enough space, no page changes here.
                    checkSpaces()

                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，android_InsufficientFreeDisk")

                }
                106 -> {
                    sendReport("transfer failed report", "106 ->ios_InsufficientFreeDevice")
                    SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Authorize_Judgment, AppAnalytics.Start_Judgment_Capacity, AppAnalytics.iOS_Capacity_Judgment, "NoEnough"
                    )
                    failReson = failReason("ios_InsufficientFreeDevice", msg.arg2)
                    KLog.e("106->{ios_InsufficientFreeDevice")
                    tipSpaceToIosIosSpaceNotEnough()
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，ios_InsufficientFreeDevice")

                }

                -101 -> {
                    // The page shown is RestartApp, whose button posts RestartAppEvent to restart
                    // the app.
                    failReson = "LOCKDOWN_E_SOCKET_LOCKDOWN_ERROR"
                    KLog.e(" -101 ->{ LOCKDOWN_E_SOCKET_LOCKDOWN_ERROR")
                    sendReport("transfer failed report", failReson)
                    SparrowAnalytics.getInstance().collectExperience(
                            if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
                            if (SaveUtils.getIsTry()) AppAnalytics.Authorized_Interruption_Trial else AppAnalytics.Authorized_Interruption,
                            AppAnalytics.Authorized_Restore_Fail_Msg,
                            AppAnalytics.Secondary_Transmission_Error
                    )
                    restartApp()
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，LOCKDOWN_E_SOCKET_LOCKDOWN_ERROR")

                }
                -355 -> {
                    failReson = failReason("LockScreeniOS13", msg.arg2)
                    sendReport("transfer failed report", "LockScreeniOS13")
                    KLog.e(" -355 ->{ LockScreeniOS13")
                    setNewFragment(TransferPage.Failed, false, UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock))
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "-355，LockScreeniOS13")

                }
                -356 -> {
                    failReson = failReason("LockScreeniOS13Complete", msg.arg2)
                    sendReport("transfer failed report", "LockScreeniOS13Complete")
                    KLog.e(" -356 ->{ LockScreeniOS13Complete")
                    setNewFragment(TransferPage.Failed, false, UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock))
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "-356，LockScreeniOS13Complete")

                }
                3 -> {
                    SparrowAnalytics.getInstance().collectExperience(if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
                                    if (SaveUtils.getIsTry()) AppAnalytics.Authorized_Interruption_Trial else AppAnalytics.Authorized_Interruption,
                                    AppAnalytics.Authorized_Interruption_Percentage_progress,
                                    AppAnalytics.Authorized_Restore_Fail_Msg_Click_Iphone_Restart_OK
                    )
                    failReson = "Need restart iPhone"
                    sendReport("transfer failed report", "Need restart iPhone")
                    KLog.e(" 3  ->{ Need restart iPhone")
                    showErrorPage(UIUtils.getString(R.string.need_to_restart_iphone), TransferFailType.RestartIphone)
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，Need restart iPhone")

                }
                -40 -> {
                    failReson = failReason("Need Reconnect iPhone", msg.arg2)
                    sendReport("transfer failed report", "Need Reconnect iPhone")
                    KLog.e(" 40  ->{ Need Reconnect")
                    showErrorPage(UIUtils.getString(R.string.need_to_restart_iphone), TransferFailType.RestartIphone)
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，Need Reconnect iPhone")

                }
                22 -> {
                    failReson = failReason("MDMEncryption", msg.arg2)
                    sendReport("transfer failed report", "MDMEncryption")
                    KLog.e(" 22 ->{ MDMEncryption")

                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，MDMEncryption")
                    setNewFragment(TransferPage.Failed, false, UIUtils.getString(R.string.mdm_encryption))

                }
                10000 -> {
                    KLog.d("NeedEnterIPhonePassword unlock screen waiting")
                    activity?.let { UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock).let { it1 -> ToastUtil.getInstance().show(it, it1, 60000) } }
                    // Unlock-wait notices are not failures, so the latch is cleared and a real
                    // error can still be recorded later.
                    errorCode = 0
                }
                10001 -> {
                    KLog.d("NeedEnterIPhonePassword unlock screen success")
                    mDialog?.dismiss()
                    errorCode = 0
                    ToastUtil.getInstance().cancel()
                }

                200 -> {//任务想新的开始倒计时,但是要等上一个任务结束完毕
                    KLog.e(" 200  task want new start,but need wait cancel finish")
                    // A device busy cancelling its last task replies 200. isWaiting ensures only
                    // one 261 retry is queued. Until waitForRestartTask clears it, it also makes
                    // startTransfer's checkpoints return and stops end messages from being sent.
                    if (!isWaiting)
                    {
                        doDataTransfer = true
                        KLog.d(TAG, "canceling,wait 30S ")
                        isWaiting = true
                        // retry after 30 seconds
                        mHandler?.sendEmptyMessageDelayed(261, 30000L)
                    }
                }
                -2000-> KLog.e(" -2000   ->{ task canceled }")
                -1001 -> {
                    if (isDeviceDisConnect) {
                        KLog.e(" ${msg.arg2}  ->{ Device DisConnect data be deleted so data miss.")
                        sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "Device DisConnect")
                        lostDeviceConnect()
                    } else {
                        KLog.e(" ${msg.arg2}  ->{ error code can not handle")
                        // A missing database at step 8 clears the saved step-2/step-3 flags and
                        // the first-step path, so the next run builds new copies instead of
                        // reusing old ones.
                        if (msg.arg1 == 8) {
                            SaveUtils.saveIsTransFinishStep2(false)
                            SaveUtils.saveIsTransFinishStep3(false)
                            SaveUtils.setToIosStepFirstPath("")
                            printDatabaseInfo(true)
                            restartApp()
                            sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，db miss")
                        } else if (msg.arg1 == 32) {
                            sendReport("transfer failed report", "-1001 ->android_InsufficientFreeDisk")
                            // For step 32, enough space means the copy itself failed, so a retry
                            // page is shown. With too little space, checkSpaces has already shown
                            // the shortfall.
                            if (checkSpaces()) {

                                showErrorPage(UIUtils.getString(R.string.copy_failed),
                                        TransferFailType.TransferRetry)
                                sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg,
                                        "${msg.arg2}，android_File_Copy_Fail"
                                )
                            } else {

                                sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg,
                                        "${msg.arg2}，android_InsufficientFreeDisk"
                                )
                            }
                        }
                    }
                }
                else -> {
                    if (msg.arg2 != 0) {
                        KLog.e(" ${msg.arg2}  ->{ error code can not handle")
                        sendReport("transfer failed report", "step is --- ${msg.arg1}  the errorCode is--${msg.arg2}")
                        setNewFragment(TransferPage.Failed)
                        sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，error code can not handle")
                    }
                }
            }
            // Without storage permission the app keeps its own wss database open, and it is closed
            // after every handled code.
            if (!this@TransferActivity.hasStoragePermission()) {
                UIUtils.closeWssDb()
            }
        } catch (e: Exception) {
            sendReport("transfer failed report", e.localizedMessage ?: "recordErr un know")
        }
    }

    /**
     * 安卓传输错误码处理
     */
    private fun recordErrToAndroid(message: Message) {
        if (errorCode == 0 && message.arg1 != 0) {
            try {
                ToastUtil.getInstance().cancel()
                errorCode = message.arg1
                sendEvent("To_Android_Transfer_Error_Code", errorCode.toString())
                message.obj?.let { sendEvent("To_Android_Transfer_Error_Msg", it.toString()) }
                KLog.e(TAG, "mHandler--recordErr income--" + errorCode)

                when (message.arg1) {
                    -1010 -> {
                        KLog.e(" -1010   ->{ BACKUP_E_DEVICE_REMOVED }")
                        lostDeviceConnect()
                    }
                    200 -> {
                        KLog.e(" 200  ->{ task canceling }")
                        // The device is still cancelling an earlier task. A 4100 check in 10000 ms
                        // restarts the iOS-to-Android run if progress is still 1; otherwise it
                        // re-checks every 60 s, at most three more times.
                        isTransToAndroid = true
                        mHandler?.removeMessages(4100)
                        mHandler?.sendEmptyMessageDelayed(4100, 10000)
                    }
                    -2000, -1012 -> {
                        KLog.e(" -2000||-1012   ->{ task canceled }")
                        // A cancelled task sets progress back to 1 and clears the 4100 retry
                        // budget. errorCode keeps this code until the next start.
                        progressNum = 1
                        cancelTaskCount = 0
                    }
                    -1004, -37, 203, 211 -> {
                        failReson = failReason("OpenFindmyiPhone", message.arg2)
                        KLog.e(TAG, "KEY_STEP_ANDROID",
                                "Check Find Iphone--step:" + message.arg1 + " result:" + message)
                        sendReport("transfer failed report", "OpenFindmyiPhone")
                        setNewFragment(TransferPage.OpenFindMyPhone)
                    }
                    -5 -> {
                        failReson = failReason("BackupWillEncrypted", message.arg2)
                        KLog.e(TAG, " -5 ->{ BackupWillEncrypted")
                        sendReport("transfer failed report", "BackupWillEncrypted")
                        setNewFragment(TransferPage.Failed,
                                msg = UIUtils.getString(R.string.crypt15_backup_guide_title))
                    }
                    -27 -> {
                        failReson = failReason("InvalidPassWord", message.arg2)
                        KLog.e(TAG, " -27 ->{ InvalidPassWord")
                        sendReport("transfer failed report", "InvalidPassWord")
                        setNewFragment(TransferPage.Failed, false,
                                UIUtils.getString(R.string.wrong_pwd))
                    }
                    3 -> {
                        val msg = UIUtils.getString(R.string.re_tips)
                        showErrorPage(msg, TransferFailType.RestartIphone)
                    }
                    -31 -> {
                        failReson = failReason("BackupIsEncrypted", message.arg2)
                        KLog.e(TAG, " -31 ->{ BackupIsEncrypted")
                        sendReport("transfer failed report", "BackupIsEncrypted")
                        setNewFragment(TransferPage.Failed,
                                msg = UIUtils.getString(R.string.crypt15_backup_guide_title))
                    }
                    -35 -> {
                        failReson = failReason("LockScreen", message.arg2)
                        KLog.e(TAG, " -35 ->{ LockScreen")
                        sendReport("transfer failed report", "LockScreen")
                        setNewFragment(TransferPage.Failed, false,
                                UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock))
                    }
                    10000 -> {
                        KLog.d("NeedEnterIPhonePassword unlock screen waiting")
                        activity?.let { mActivity ->
                            ToastUtil.getInstance().show(mActivity,
                                    UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock),
                                    60 * 1000)
                        }
                        errorCode = 0
                    }

                    10001 -> {
                        KLog.d("NeedEnterIPhonePassword unlock screen success")
                        mDialog?.dismiss()
                        errorCode = 0
                        ToastUtil.getInstance().cancel()
                    }
                    -1009 -> {
                        KLog.e(" -1009   ->{ " + message.obj + " }")
                        // A read timeout is split by progress. Below 50 the device backup was not
                        // read, so NoTmp is shown and the Failed page from needStopBackupInIphone
                        // replaces it. At exactly 50 the backup is done, and
                        // checkIsAllFileFinishAndDeal decides from the merge output. Other -1009
                        // texts show a read-failure message.
                        if (message.obj != null && message.obj.toString() == "BACKUP_E_READ_TIMEOUT" && progressNum < 50) {
                            KLog.e(" -1009  read backup file time out ")
                            setNewFragment(TransferPage.NoTmp)
                            needStopBackupInIphone()
                        } else if (message.obj != null && message.obj.toString() == "BACKUP_E_READ_TIMEOUT" && progressNum == 50) {
                            KLog.e(" -1009  read Manifest file time out, need to check is all file finish")
                            checkIsAllFileFinishAndDeal()
                        } else if (message.arg1 == 128) {
                            KLog.e(" -1009  BACKUP_E_READ_TIMEOUT")
                            setNewFragment(TransferPage.Failed, msg = UIUtils.getString(R.string.wait_iphone_backup_finish))
                        } else {
                            setNewFragment(TransferPage.Failed, msg = UIUtils.getString(R.string.backup_read_fail))
                        }
                    }
                    -356 -> {
                        failReson = failReason("LockScreeniOS13Complete", message.arg2)
                        KLog.e(TAG, " -356 ->{ LockScreeniOS13Complete")
                        sendReport("transfer failed report", "LockScreeniOS13Complete")
                        setNewFragment(TransferPage.Failed, false,
                                UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock))
                    }
                    -355 -> {
                        failReson = failReason("LockScreeniOS13", message.arg2)
                        KLog.e(TAG, " -355 ->{ LockScreeniOS13")
                        sendReport("transfer failed report", "LockScreeniOS13")
                        setNewFragment(TransferPage.Failed, false,
                                UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock))
                    }
                    //需要设置密码
                    207 -> {
                        failReson = failReason("NeedSetBackupPassword", message.arg2)
                        sendReport("transfer failed report", "NeedSetBackupPassword")
                        KLog.e(TAG, " 207  ->{ NeedSetBackupPassword")
                        needSetPassword()
                    }
                    208, -17, 205, 104 -> {
                        //需要输入密码
                        if (message.arg1 == 208 || message.arg1 == -17) {
                            failReson = failReason("NeedEnterIPhonePassword", message.arg2)
                            sendReport("transfer failed report", "NeedEnterIPhonePassword")
                            KLog.d(" -35, -17, 208  ->{ NeedEnterIPhonePassword")
                            sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, message.arg2
                                    .toString() + "，" + "NeedSetBackupPassword")
                            val msg = UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock)
                            showErrorMsg(msg)
                        } else {
                            failReson = failReason("MBErrorDomain", message.arg2)
                            KLog.e(TAG, "205->{MBErrorDomain")
                            val msg = UIUtils.getString(R.string.manifest_file_not_found)
                            showErrorMsg(msg)
                        }

                    }
                    -1 -> {
                        KLog.e(
                                TAG,
                                "TransferPage.Failed:-1->{ //未知错误"
                        )
                        failReson = failReason("unknown mistake", message.arg2)
                        sendReport("transfer failed report", "TranferFailed")
                        setNewFragment(TransferPage.Failed)
                    }
                    -2 -> {
                        failReson = failReason("DisConnection", message.arg2)
                        sendReport("transfer failed report", "DisConnection")
                        KLog.e(TAG, " -2 ->{ disconnection")
                        lostDeviceConnect()
                    }
                    -8 -> {
                        val deviceVersion = SaveUtils.getDeviceVersion()
                        if (tryToReconnect) {
                            failReson = failReason("DeviceGetInfoFailed", message.arg2)

                            KLog.e(
                                    TAG,
                                    " -8 ->{ DeviceGetInfoFailed -- $deviceVersion"
                            )
                            sendReport("transfer failed report", "DeviceGetInfoFailed")

                            setNewFragment(TransferPage.Failed)
                            lostDeviceConnect()
                        } else {
                            deviceGetInfoFailed()
                        }
                    }
                    -7 -> {
                        val deviceVersion = SaveUtils.getDeviceVersion()
                        if (tryToReconnect) {
                            failReson = failReason("DeviceInitFailed", message.arg2)
                            KLog.e(
                                    TAG,
                                    " -7 ->{ DeviceInitFailed -- $deviceVersion"
                            )
                            sendReport("transfer failed report", "DeviceInitFailed")
                            setNewFragment(TransferPage.Failed)
                            lostDeviceConnect()
                        } else {
                            deviceGetInfoFailed()
                        }
                    }
                    -6 -> {
                        if (!isDeviceDisConnect) {
                            failReson = failReason("AppIsNoInstalled", message.arg2)
                            KLog.e(TAG, "Tapp not install")
                            sendReport("transfer failed report", "AppIsNoInstalled")
                            tipWhatsappNotInstall()
                        } else {
                            lostDeviceConnect()
                        }
                    }
                    -40 -> {
                        lostDeviceConnect()
                    }
                    -3 -> {
                        failReson = failReason("iOSVersionIsLow", message.arg2)
                        sendReport("transfer failed report", "iOSVersionIsLow || " + message.obj)
                        KLog.e(TAG, " -3 ->{ iOSVersionIsLow")
                        // -3 with this text means a connection error, not an old iOS version, so
                        // the unlock message is shown instead of the generic failure.
                        if (message.obj != null && "MOBILEBACKUP2_E_MUX_ERROR" == message.obj) {
                            val msg = UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock)
                            showErrorMsg(msg)
                        } else {
                            setNewFragment(TransferPage.Failed)
                        }
                    }
                    //iOS版本太高，无法备份
                    -4 -> {
                        failReson = failReason("iOSVersionIsHigh", message.arg2)
                        KLog.e(TAG, " -4 ->{ iOSVersionIsHigh")
                        sendReport("transfer failed report", "iOSVersionIsHigh")
                        setNewFragment(TransferPage.Failed)
                    }
                    22 -> {
                        failReson = failReason("MDMEncryption", message.arg2)
                        KLog.e(TAG, " 22 ->{ MDMEncryption")
                        sendReport("transfer failed report", "MDMEncryption")
                        sendEvent("MDM_Fail_User", "")
                        setNewFragment(TransferPage.Failed, false, UIUtils.getString(R.string.mdm_encryption))
                    }
                    25 -> {
                        KLog.e(
                                " 25   ->{ iCloud reading backup }"
                        )
                        setNewFragment(TransferPage.NoTmp)
                        needStopBackupInIphone()
                    }
                    //安卓空间不足
                    105 -> {
                        failReson = failReason("Android_InsufficientFreeDisk", message.arg2)
                        KLog.e(TAG, "105 ->{ Android_InsufficientFreeDisk")
                        sendReport("transfer failed report", "Android_InsufficientFreeDisk")
                        tipSpaceAndroidSpaceNotEnough()
                    }
                    //iOS空间不足
                    106 -> {
                        failReson = failReason("IOS_InsufficientFreeDevice", message.arg2)
                        KLog.e(TAG, "106->{IOS_InsufficientFreeDevice")
                        sendReport("transfer failed report", "IOS_InsufficientFreeDevice")
                        tipSpaceToIosIosSpaceNotEnough()
                    }
                    else -> {
                        if (message.arg1 == 0) {
                            mHandler?.removeMessages(4100)
                            return
                        }
                        sendReport("transfer failed report", "the errorCode is--" + message.arg2)
                        setNewFragment(TransferPage.Failed, msg = UIUtils.getString(R.string.failed_backup))
                    }
                }

            } catch (e: Exception) {
                sendReport("transfer failed report",
                        if (e.localizedMessage != null) e.localizedMessage else "deal error code exception")
            }
        }

    }

    /**
     * The receiver is registered for the current page entry; cancelWorkRightNow unregisters it
     * through unUserRegisterReceiver.
     */
    private fun registerUserReceiver() {
        KLog.d(TAG, "registerReceiver--income")
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        registerReceiver(mBatteryReceiver, intentFilter)
    }

    private fun resetBrightness() {
        activity?.let {
            val window = it.window
            val layoutParams = window.attributes
            KLog.d(TAG, "resetBrightness--income" + phoneBrightness)
            // -1 is the WindowManager.LayoutParams value that hands window brightness back to the
            // system setting, undoing setScreenBrightnessValue.
            layoutParams.screenBrightness = -1f
            window.attributes = layoutParams
        }
    }

    /**
     * Puts the bar back to 1 on the Transfering page and clears the run counters. It is used after
     * navigation away and on retry, so a later entry does not start with old progress.
     */
    private fun resetPage() {
        isTransfering = false
        setNewFragment(TransferPage.Transfering, false)
        if (currentFragment is TransferingFragment) {
            (currentFragment as TransferingFragment).showProcess(1)
        }
        progressNum = 1
        finishResult = -1
        doTransferStep = 0
    }

    internal fun restartApp() {
        KLog.e(TAG, "restartApp--income")
        val msg = UIUtils.getString(R.string.restart_app)
        showErrorPage(msg, TransferFailType.RestartApp)
    }

  /**
   * Shows a child page in R.id.ll_container and returns true in every case. Any page other than
   * Transfering resets progress to 1. Transfering, OpenFindMyPhone and Failed reuse the fragment
   * already shown when it is of the same type; then no transaction is committed.
   */
  internal fun setNewFragment(page: TransferPage, withTitle: Boolean = true,  msg:String?="") : Boolean {
      StackUtil.printStack(TAG)
      // a repeated page keeps the fragment already shown
      var isRepeat = false
      isTransfering=false
      KLog.d(TAG, "setNewFragment into page name --${page.name}")
      if(TransferPage.Transfering != page) progressNum =1
      // Armed here for every page; the Transfering and else branches disarm it. A later back press
      // can therefore show the survey once after reaching a failure-type page.
      needShowFailedDialogOnBackPress.needShow = true
      when(page){
          TransferPage.NoTmp -> {
              resetBrightness()
              KLog.e(TAG, "setNewFragment--NoTmp")
              initToolBarText(UIUtils.getString(R.string.copy_failed))
              currentFragment = TempEmptyToAndFragment()
          }

          TransferPage.Auth -> {
              KLog.i(TAG, "setNewFragment--Auth")
              currentFragment = OtgAuthFragment()
          }

          TransferPage.DeniedAuth -> {
              KLog.i(TAG, "setNewFragment--DeniedAuth")
              currentFragment = OtgDeniedAuthFragment()
          }

          TransferPage.Transfering -> {
              needShowFailedDialogOnBackPress.needShow = false
              failReasonRepeat=false
              if(withTitle) initToolBarText(UIUtils.getString(R.string.transfering_data))
              if (currentFragment is TransferingFragment){
                  KLog.d("currentFragment is repeat：$progressNum")
                  (currentFragment as TransferingFragment).showProcess(progressNum)
                  isRepeat = true
              }else {
                  val fragment = TransferingFragment()
                  currentFragment = fragment
                  fragment.showProcess(1)
              }
              // The remaining-time estimate is computed only once per run, while it is still -1
              // and a transfer size is known.
              if (SaveUtils.getInstance(UIUtils.getContext()).transStore>0 && transferTime == -1){
                  transferTime = PinyinUtil.getTransTimeByTransferSize(SaveUtils.getInstance(UIUtils.getContext()).transStore).toInt()
              }
              KLog.d("transferTime==$transferTime")
              if (transferTime > 0){
                  (currentFragment as TransferingFragment).showRemainingTime(UIUtils.getString(R.string.remaining_time, TimeUtil.formatSecondToTimeStr(transferTime)))
              }
          }
          TransferPage.UnlockPhone -> resetBrightness()
          
          TransferPage.OpenFindMyPhone -> {
              failReasonRepeat = false
              resetBrightness()
              if(withTitle)
                  initToolBarText(UIUtils.getString(R.string.find_phone))
              if (currentFragment is TransferIosUpFragment) {
                  KLog.d("currentFragment is repeat")
                  ToastUtil.getInstance().show(UIUtils.getString(R.string.find_phone_title))
                  isRepeat = true
              } else {
                  currentFragment = TransferIosUpFragment()
              }
          }
          TransferPage.Failed -> {
              KLog.e(TAG, "setNewFragment--Failed")
              resetBrightness()
              if(withTitle) initToolBarText(UIUtils.getString(R.string.transfer_done_feedback1).replace("?",""))
              // On a repeated Failed page the fragment already shown is kept, so a later message
              // is not displayed.
              if (currentFragment is TransferFailFragment) {
                  KLog.d("currentFragment is repeat")
                  isRepeat = true
              } else {
                  currentFragment = TransferFailFragment.create(tmpPath).also {
                      // msg defaults to "", not null. The first failure therefore always sets a
                      // message, possibly empty, and later ones are skipped until failReasonRepeat
                      // is cleared.
                      if (!failReasonRepeat && msg != null){
                          failReasonRepeat = true
                          it.setFailMsg(msg)
                      }
                  }
              }
          }
          else -> {
              needShowFailedDialogOnBackPress.needShow = false
              KLog.d(TAG, "setNewFragment page --${page.name} withTitle --$withTitle msg--$msg")
        }
      }

      if (!isRepeat) {
          currentFragment?.let {
              childFragmentManager.beginTransaction()
                  .replace(R.id.ll_container, it, page.toString())
                  .commit()
          }
      }
      return true
  }

    /**
     * Dims the window to 40 / 255 (about 0.157) during a run. It changes brightness when the
     * current value is above 40/255, is 0 or the -1 "follow system" value, or is 1 or more.
     * Example: 0.1 gives 25.5 on the 0–255 scale, so it is left alone.
     */
    private fun setScreenBrightnessValue() {
        activity?.run {
            val attributes = window.attributes
            phoneBrightness = attributes.screenBrightness
            KLog.d(TAG, "setScreenBrightnessValue--income" + phoneBrightness)

            if (phoneBrightness * 255 > 40 || phoneBrightness <= 0 || phoneBrightness >= 1) {
                val brightness = 40 / 255.0f
                KLog.d(TAG, "setScreenBrightnessValue--income" + brightness)
                attributes.screenBrightness = brightness
                window.attributes = attributes
            } else {
                KLog.d(TAG, "Brightness in user is very low,no need change。" + phoneBrightness * 255)
            }

        }

    }

    /**
     * Entry of the iOS-to-Android direction. It shows Transfering, clears the saved result and
     * registers the callbacks. If a merge output file already exists for this uuid, only its
     * modification time is logged. Otherwise transData is started for the uuid on the main thread.
     * A missing uuid is treated as a lost device.
     */
    private fun setUIArgumentsMergeToAnd() {
        errorCode = 0
        setNewFragment(TransferPage.Transfering)
        SaveUtils.saveMergeToAndTransResult(false,"")
        ToIosApplication.mInstance.getConnectManager().into(TAG);
        ToIosApplication.mInstance.getConnectManager().setmOnConnect(TAG, this);
        ToIosApplication.mInstance.getConnectManager().setmCallBack(TAG, this);
        if (!TextUtils.isEmpty(SaveInstanceUtil.getInstance().keyUuid)) {
            isDeviceDisConnect = false
            progressNum =1
            finishResult = -1
            originBattery = getBattery()
            KLog.e(TAG, "initData--mUUid:${SaveInstanceUtil.getInstance().keyUuid}}")
            isTransToAndroid = true
            launch {
                val isAllFileFinishCheckTask = async {
                    val dataFile = File("${BaseApplication.instance.getWhatsAppDataPath()}iosback_merge/${SaveInstanceUtil.getInstance().keyUuid}/${WBNameHelper.getIosDataName()}")
                    KLog.d(TAG, "isAllFileFinishCheckTask--${dataFile.exists()}")
                    dataFile.exists()
                }
                if (isAllFileFinishCheckTask.await()) {
                    KLog.e(TAG, "had old data !")

                    val unZipPath = "${BaseApplication.instance.getWhatsAppDataPath()}iosback_merge/${SaveInstanceUtil.getInstance().keyUuid}/${WBNameHelper.getIosDataName()}"
                    val lastModified = NumberUtils.toLong(File(unZipPath).lastModified())
                    withContext(Dispatchers.Main){
                        KLog.d(TAG, "old data modified at $lastModified")
                    }
                } else {
                    withContext(Dispatchers.Main){
                        KLog.e(TAG, "no data, transfer it")
                        ToIosApplication.mInstance.getConnectManager().transData(
                            SaveInstanceUtil.getInstance().keyUuid
                        )
                    }
                }
            }
        } else {
            KLog.e(TAG, "initData--keyUuid is null")
            KLog.d(TAG, "setUIArguments--keyUuid is null, call lostDevice")
            lostDeviceConnect()
        }
    }

    /**
     * Shows a Failed page with a message whose button simply retries (TransferRetry).
     */
    private fun showErrorMsg(msg: String) {
        KLog.e(TAG, "showErrorMsg--income")
        showErrorPage(msg, TransferFailType.TransferRetry)
    }
    // go to failed fragment
    internal fun showErrorPage(msg: String? = "", failType: TransferFailType){
        isTransfering = false
        transferFailType = failType
        mHandler?.removeCallbacksAndMessages(null)
        setNewFragment(TransferPage.Failed, false, msg)
    }

    /**
     * Asks for survey feedback after a failure. Confirm stores that the dialog was used and opens
     * the survey with ACTION_VIEW. If no activity can take the intent, it falls back to
     * openWithWeb inside the app.
     */
    private fun showFailedSurveyDialog() {
        NoResultDialog(requireActivity()).apply {
            setOnNoResultListener(object : BaseNoResultDialog.OnNoResultListener {
                override fun onCancel() {
                }

                override fun onConfirm() {
                    try {
                        SaveUtils.saveIsClickUserQuestionnaireDialog(true)
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data =
                            Uri.parse("https://survey.typeform.com/to/SURVEY_FORM_ID")
                        this@TransferActivity.startActivity(intent)
                    } catch (e: Exception) {
                        this@TransferActivity.activity?.run {
                            openWithWeb(this, R.string.blank, "https://survey.typeform.com/to/SURVEY_FORM_ID")
                        }
                    }
                }
            })
        }.show()
    }

    /**
     * Confirming the quit dialog goes back to the connect-select page through toSelectPage. Either
     * button dismisses the dialog first.
     */
    private fun showQuitDialog(){
        showDialog(UIUtils.getString(R.string.cancel_trans), UIUtils.getString(R.string.cancel),  UIUtils.getString(R.string.yes),{
            if(mDialog!=null){
                mDialog!!.dismiss()
            }
        }
        ) {
            if(mDialog!=null){
                mDialog!!.dismiss()
            }
            toSelectPage()
        }
    }

    /**
     * Runs the iOS-to-Android transfer. After the forced space check and dimming, a coroutine
     * registers the callbacks and runs step 1 with isCheckFindMyPhone set, which ignores its
     * progress. It deletes the step-1 folder and calls socialAppIOSBackupToAndroid into
     * getTmpIosDbPath. The result is saved for the uuid, and 4099 is posted after 200 ms. On
     * success, 4099 leads to checkToAndroidDataAndToNextStep.
     */
    fun startIosToAndroidTransfer() {
        val current = ToolUtil.batteryFormatIntervalStr(originBattery)
        sendEvent("Merge_Battery", current)
        SaveUtils.saveMergeBattery(originBattery)
        finishResult = -1
        cancelTaskCount = 0
        errorCode = 0
        KLog.e(
            TAG,
            "startTransfer:KEY_UUID---" + SaveInstanceUtil.getInstance().keyUuid + "--KEY_ID--" + SaveInstanceUtil.getInstance().keyId
        )

        if (isDeviceDisConnect) {
            KLog.d("startTransfer but device lost")
            lostDeviceConnect()
            return
        }

        //检查剩余空间
        androidSpaceCheckCount = 5
        // Setting the counter to 5 makes this call read free space now instead of on the fifth
        // progress message.
        if (!checkLastSpace()) return

        ToastUtil.getInstance().cancel()
        setScreenBrightnessValue()
        setNewFragment(TransferPage.Transfering)
        launch {
            transferTime = RestorePacketHelper.getTransferTime()
            withContext(Dispatchers.Main) {
                initTransferConnection(this@TransferActivity)
            }
            //iOS备份到本地
            var result = 0
            try {
                SaveUtils.setStartTransTime(System.currentTimeMillis())
                if (TextUtils.isEmpty(tmpPath)) {
                    tmpPath = BaseApplication.instance.getWhatsAppDataPath() + "/tmp/" + System.currentTimeMillis()
                }
                errorCode = 0
                isCheckFindMyPhone = true
                KLog.d("Check Find My Phone")
                val socialAppAndroidToIOS2 = ToIosApplication.mInstance.getConnectManager().socialAppAndroidToIOS2(
                    SaveInstanceUtil.getInstance().keyUuid,
                    SaveInstanceUtil.getInstance().keyId,
                    FileUtils.getWutsAppRootPath(""),
                    tmpPath,
                    ConnectJNIUtil.getSocialId(),
                    transferLogDir,
                    SaveUtils.getIsTry(),
                    if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10) SaveUtils.getInstance(
                        UIUtils.getContext()
                    ).startStore else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                    1
                )
                isCheckFindMyPhone = false
                PinyinUtil.deleteFolder(tmpPath)
                tmpPath = ""
                //iOS备份结束
                if (socialAppAndroidToIOS2) {
                    errorCode = 0
                    //开始安卓端插入数据
                    result = if (ToIosApplication.mInstance.getConnectManager().socialAppIOSBackupToAndroid(
                            SaveInstanceUtil.getInstance().keyUuid,
                            SaveInstanceUtil.getInstance().keyId,
                            getTmpIosDbPath(),
                            transferLogDir,
                            ConnectJNIUtil.getSocialDBId()
                        )
                    ) {
                        1
                    } else {
                        0
                    }
                    KLog.e(TAG,"startTransfer--result:${result==1}--isDeviceDisConnect--$isDeviceDisConnect")
                    SaveUtils.saveMergeToAndTransResult(result==1,SaveInstanceUtil.getInstance().keyUuid)
                } else {
                    KLog.e(TAG, "restore connect init fail")
                    result = 0
                }
            } catch (e: Exception) {
                e.printStackTrace()
                KLog.e(TAG, "startTransfer--socialAppAndroidToIOS e:$e")
            }
            if (result == 1) {
                progressNum = 50
            }
            // Example: result 1 (success) gives finishResult 0, and result 0 gives 1. Either way
            // it is no longer -1, so onResume may continue the merge.
            finishResult = result xor 1
            // The end message is posted only while the fragment runs and its scope is active. A
            // torn-down page gets no 4099.
            if (isFragmentRunning && isActive) {
                KLog.d(TAG, "startTransfer--Handler res")
                val message = Message()
                message.what = 4099
                message.obj = result == 1
                mHandler?.sendMessageDelayed(message, 200)
            }
        }
    }
    /**
     * Registers this page for the connection and transfer callbacks before the iOS backup starts;
     * cancelWorkRightNow clears them, so a retried transfer registers again.
     */
    private fun initTransferConnection(activity: TransferActivity) {
        ToIosApplication.mInstance.getConnectManager().into(activity.TAG)
        ToIosApplication.mInstance.getConnectManager().setmOnConnect(activity.TAG, activity)
        ToIosApplication.mInstance.getConnectManager().setmCallBack(activity.TAG, activity)
    }

    /**
     * 进度三分钟没有增加时，将进度加一并上报事件
     */
    private fun startTimeTask() {
        GlobalExecutorService.execute {
            while (isInThePage && mHandler != null) {
                try {
                    Thread.sleep(3000)
                } catch (ignored: Exception) {
                }
                checkTime++
                KLog.i(
                    "time check  checkTime=" + checkTime + "  progressNum=" + progressNum + " progressPreviousNum=" + progressPreviousNum
                )
                if (isInThePage && checkTime == 60) {
                    checkTime = 1
                    if (progressNum == progressPreviousNum && progressNum != 1 && progressNum < 95) {
                        progressNum += 1
                        sendEvent("Three_Min_Loading","")
                        val m = Message()
                        m.what = 0x100
                        m.arg1 = progressNum
                        mHandler?.sendMessage(m)
                    }
                    progressPreviousNum = progressNum
                }
            }
        }
    }

    /**
     * Runs the Android-to-iOS transfer in one coroutine with three branches. Contacts-only runs
     * steps 1 and 2. An old-data run reuses the saved folder and may skip step 3. A new-data run
     * copies databases, runs steps 1 to 3 and may merge old iOS data. After each native call, the
     * checkpoint on isAFinish, isWaiting, isDeviceDisConnect and isActive stops the run, showing
     * Failed only for a lost device. A false result at the end posts 259 false.
     */
    fun startTransfer() {

          isTransToAndroid = false
        KLog.d(
            TAG,
            "start Transfer:KEY_UUID---" + SaveInstanceUtil.getInstance().keyUuid + "--KEY_ID--" + SaveInstanceUtil.getInstance().keyId
        )
        setNewFragment(TransferPage.Transfering)
        // A second call while a run is active or queued only redraws the Transfering page.
        if (doDataTransfer || subscribe?.isActive == true) {
            KLog.d(
                TAG,
                "task is running : doDataTransfer=" + doDataTransfer + "  subscribe=" + subscribe?.isActive
            )
            return
        }
        ToastUtil.getInstance().cancel()
        errorCode = 0

        doTransferStep = 1
            progressPreviousNum = progressNum
        checkTime = 1

        doDataTransfer = true
        setScreenBrightnessValue()
        subscribe = launch {
            // Wait until at least 20 seconds have passed since the previous transfer finished
            val elapsed = System.currentTimeMillis() - finishTime
            if (elapsed < 20000L) {
                try {
                    KLog.d(TAG, "sleep wait a moment")
                    delay(20000 - elapsed)
                } catch (e: Exception) {
                    KLog.e(TAG, "sleep error")
                }
            }
            // Pattern repeated after every long step: stop when the page is finished, waiting for
            // a retry, unplugged or cancelled. Only an unplug switches to the Failed page.
            if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                KLog.d(TAG, "page close went sleeping")
                if (isDeviceDisConnect) {
                    launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                }
                return@launch
            }
            var result: Boolean
            if (TextUtils.isEmpty(tmpPath)) tmpPath = BaseApplication.getInstance().getRootPath() + "/tmp/" + System.currentTimeMillis()
            errorCode = 0
            isCheckFindMyPhone = true
            // First call with step 1 while isCheckFindMyPhone is true, so its progress is ignored.
            // Its result decides whether the run continues.
            result = ToIosApplication.mInstance.getConnectManager().socialAppAndroidToIOS2(
                SaveInstanceUtil.getInstance().keyUuid,
                SaveInstanceUtil.getInstance().keyId,
                FileUtils.getWutsAppRootPath(""),
                tmpPath,
                ConnectJNIUtil.getSocialId(),
                transferLogDir,
                SaveUtils.getIsTry(),
                if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(
                    UIUtils.getContext())
                    .startStore else SaveUtils.getInstance(
                    UIUtils.getContext()
                )
                    .transStore,
                1)
            // Returning here skips the end-of-run block at the bottom, so this failure posts no
            // 259 message.
            if (!result) {
                return@launch
            }
            isCheckFindMyPhone = false
            if (!checkSpaces()) {
                KLog.d(TAG, "sdcard check false")
                return@launch
            }
            startTime = System.currentTimeMillis()
            tryToReconnect = false
            hadSendMail = false
            isTransfering = true
            transferTime = RestorePacketHelper.getTransferTime()
            withContext(Dispatchers.Main) { setNewFragment(TransferPage.Transfering) }

            errorCode = 0
            val transContactOnly = SaveUtils.isTransContactOnly()
            val contactsDbPath = FileUtils.getContactsDbPath()
            val contactsFile = File(contactsDbPath)
            KLog.d(
                "contacts info:isTransContactOnly=" + transContactOnly + "  isTransContacts=" + SaveUtils.isTransContacts() + "  isExists=" + contactsFile.exists()
            )
            // Contacts-only runs need the flag, contacts selected and the contacts file present.
            // Otherwise the full data path below is used.
            if (transContactOnly && SaveUtils.isTransContacts() && contactsFile.exists()) {
                KLog.d("contacts file size:" + FileUtils.getFileSize(contactsDbPath))
                tmpPath = BaseApplication.getInstance().getRootPath() + "/tmp/" + System.currentTimeMillis()
                val dbDir = "$tmpPath/Databases"
                prepareContactBackupDirAndData(dbDir)
                doTransferStep = 1
                progressPreviousNum = progressNum
                checkTime = 1
                val copyTime = System.currentTimeMillis()
                timeDataCopy = copyTime - startTime
                errorCode = 0
                result = ToIosApplication.mInstance.getConnectManager().socialAppAndroidToIOS2(
                    SaveInstanceUtil.getInstance().keyUuid,
                    SaveInstanceUtil.getInstance().keyId,
                    FileUtils.getWutsAppRootPath(""),
                    tmpPath,
                    ConnectJNIUtil.getSocialId(),
                    transferLogDir,
                    SaveUtils.getIsTry(),
                    if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(UIUtils.getContext()).startStore
                    else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                    1)
                timeStep1 = System.currentTimeMillis() - copyTime
                if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                    KLog.d(TAG, "page close went running1")
                    if (isDeviceDisConnect) {
                        launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                    }
                    return@launch
                }
                KLog.d(TAG, "start Transfer new data -- init connect finish $result")
                if (result) {
                    KLog.d(TAG, "start Transfer new data -- init restore data ")
                    doTransferStep = 2
                    progressPreviousNum = progressNum
                    checkTime = 1
                    errorCode = 0
                    result = ToIosApplication.mInstance.getConnectManager().socialAppAndroidToIOS2(
                        SaveInstanceUtil.getInstance().keyUuid,
                        SaveInstanceUtil.getInstance().keyId,
                        FileUtils.getWutsAppRootPath(""),
                        tmpPath,
                        ConnectJNIUtil.getSocialId(),
                        transferLogDir,
                        SaveUtils.getIsTry(),
                        if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(UIUtils.getContext()).startStore
                        else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                        2)
                    // Contacts-only success needs no step 3 and sends 259 true, which MyHandle
                    // turns into TransferDone.
                    if (result) {
                        if (!isWaiting && isActive) {
                            KLog.d(TAG, "start Transfer mHandler send --result:" + result + " mHandler=" + mHandler.toString())
                            if (isFragmentRunning) {
                                progressNum = 100
                                val message = Message()
                                message.what = 259
                                message.obj = result
                                mHandler?.sendMessage(message)
                            }
                        } else {
                            KLog.d(TAG, "waiting retry")
                        }
                    }
                }
            } else {
                try {
                    // Old data is reused only when TransferDataChecker allows it and step 2 or
                    // step 3 finished before. tmpPath becomes the folder saved when step 16 began,
                    // instead of a new one.
                    if (TransferDataChecker.canUseOldData() && (SaveUtils.isTransFinishStep2() || SaveUtils.isTransFinishStep3())) {
                        KLog.d(TAG, "start Transfer--use old data")
                        tmpPath = SaveUtils.getToIosStepFirstPath()
                        KLog.d(TAG, "start Transfer old data -- init connect")
                        doTransferStep = 1
                        progressPreviousNum = progressNum
                        checkTime = 1
                        errorCode = 0
                        result = ToIosApplication.mInstance.getConnectManager().socialAppAndroidToIOS2(
                            SaveInstanceUtil.getInstance().keyUuid,
                            SaveInstanceUtil.getInstance().keyId,
                            FileUtils.getWutsAppRootPath(""),
                            tmpPath,
                            ConnectJNIUtil.getSocialId(),
                            transferLogDir,
                            SaveUtils.getIsTry(),
                            if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(UIUtils.getContext()).startStore
                            else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                            1)
                        if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                            KLog.d(TAG, "page close went running1")
                            if (isDeviceDisConnect) {
                                launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                            }
                            return@launch
                        }
                        KLog.d(TAG, "start Transfer old data -- init connect finish $result")
                        if (SaveUtils.isNeedTransStickerData()) {
                            // The stickers database is converted into the iOS-side sticker file
                            // next to the key uuid data before step 3.
                            RestorePacketHelper.convertStickerData(
                                "$tmpPath/Databases/stickers/stickers.db",
                                tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + WBNameHelper.getStickerIosDataName()
                            )
                        }
                        // Chat settings and wallpapers are converted into the iOS data only when
                        // no merge is requested, the same rule prepareBackupDirAndData uses to
                        // copy them.
                        if (!SaveUtils.isNeedMergeIosData() && SaveUtils.isTransferChatSetting()) {
                            try {
                                KLog.d(
                                    "dbAnd2Iosset2 res= " + whatsappJNI.dbAnd2Iosset(
                                        "$tmpPath/Databases/msgstore.db",
                                        "$tmpPath/Databases/chatsettingsbackup.db",
                                        tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + WBNameHelper.getIosDataName(),
                                        "$tmpPath/Databases/wss_app.db",
                                        "$tmpPath/Databases/wallpapers/",
                                        transferLogDir
                                    )
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        timeStep1 = System.currentTimeMillis() - startTime
                        KLog.d(TAG, "start Transfer old data -- init  restore data finish  $result")
                        timeStep2 = 0L
                        val stepTime = System.currentTimeMillis()
                        if (result) {
                            // When step 3 already finished earlier, the run goes straight to the
                            // merge with result still holding step 1's value.
                            if (!SaveUtils.isTransFinishStep3()) {
                                progress_cb(50.0)
                                KLog.d(TAG, "start Transfer old data -- init restore data ")
                                copyFileFromWAWBDir()
                                doTransferStep = 3
                                progressPreviousNum = progressNum
                                checkTime = 1
                                errorCode = 0
                                result = ToIosApplication.mInstance.getConnectManager().socialAppAndroidToIOS2(
                                    SaveInstanceUtil.getInstance().keyUuid,
                                    SaveInstanceUtil.getInstance().keyId,
                                    FileUtils.getWutsAppRootPath(""),
                                    tmpPath,
                                    ConnectJNIUtil.getSocialId(),
                                    transferLogDir,
                                    SaveUtils.getIsTry(),
                                    if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(UIUtils.getContext()).startStore
                                    else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                                    3)
                                if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                                    KLog.d(TAG, "page close went running3")
                                    if (isDeviceDisConnect) {
                                        launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                    }
                                    return@launch
                                }
                            }
                            if (result) {
                                progress_cb(88.0)
                                // Merging old iOS data: the new iOS data file is first copied to
                                // "<name>_copy". After ComBineIosData, any result other than "0"
                                // deletes the merged file and restores it from the copy, so a
                                // failed merge leaves the unmerged data. Too little space for both
                                // files plus the margin stops the run with Failed.
                                if (SaveUtils.isNeedMergeIosData() && File(SaveUtils.getMergeToAndroidIosBackupPath()).exists()) {
                                    val iosDataPath = tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getIosDataName()
                                    val iosDataCopyPath = tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getIosDataName() + "_copy"
                                    val iosDataCopyFile = File(iosDataCopyPath)
                                    if (iosDataCopyFile.exists()) {
                                        iosDataCopyFile.delete()
                                    }
                                    FileUtils.copyFile(iosDataPath, iosDataCopyPath)
                                    whatsappJNI.setLogPathj(FileUtils.getStorageLogDir() + "/logdbtrans.txt")
                                    KLog.d(TAG, "Merging data:from " + SaveUtils.getMergeToAndroidIosBackupPath() + " to " + iosDataPath)
                                    val hasSpace = checkMergeSpaces(SaveUtils.getMergeToAndroidIosBackupPath(), iosDataPath)
                                    if (isAFinish || isWaiting || isDeviceDisConnect || !isActive || !hasSpace) {
                                        KLog.d(TAG, "page close went running3")
                                        if (isDeviceDisConnect) {
                                            launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                        } else if (!hasSpace) {
                                            launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                        }
                                        return@launch
                                    }
                                    val mergeResult = whatsappJNI.ComBineIosData(SaveUtils.getMergeToAndroidIosBackupPath(), iosDataPath)
                                    KLog.d(TAG, "Merging data res:$mergeResult")
                                    // Transfer type 1 also converts labels, with the pre-merge
                                    // copy as source and the merged file as target. Any Throwable
                                    // is only printed.
                                    if (SaveUtils.getTransType() == 1) {
                                        try {
                                            val labelResult = whatsappJNI.A2IConvertLablesKeepTarget(
                                                tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getLabelsIosDataName(),
                                                iosDataCopyPath,
                                                iosDataPath,
                                                FileUtils.getStorageLogDir() + "/logdbtrans.txt"
                                            )
                                            KLog.d(TAG, "A2IConvertLablesKeepTarget res:$labelResult")
                                        } catch (e: Throwable) {
                                            e.printStackTrace()
                                        }
                                    }
                                    if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                                        KLog.d(TAG, "page close went running3")
                                        if (isDeviceDisConnect) {
                                            launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                        }
                                        return@launch
                                    }
                                    if ("0" != mergeResult) {
                                        val mergedFile = File(iosDataPath)
                                        if (iosDataCopyFile.exists() && mergedFile.exists()) {
                                            KLog.d(TAG, "merge fail,try copy old data to replace fail data")
                                            mergedFile.delete()
                                            FileUtils.copyFile(iosDataCopyPath, iosDataPath)
                                            KLog.d(TAG, "merge fail,try copy old data to replace fail data,copy success," + FileUtils.getFileSize(iosDataPath))
                                        }
                                        withContext(Dispatchers.Main) {
                                            if (result) transferStartToIos(stepTime)
                                        }
                                    } else {
                                        transferStartToIos(stepTime)
                                    }
                                } else {
                                    transferStartToIos(stepTime)
                                }
                            }
                        }
                    } else {
                        // New-data run: copy the databases into a new tmp folder, check the sizes,
                        // recreate the databases once if needed, and then run steps 1 to 3.
                        KLog.d(TAG, "start Transfer:start copy file to tmp 1.")
                        tmpPath = BaseApplication.getInstance().getRootPath() + "/tmp/" + System.currentTimeMillis()
                        var dbDir = "$tmpPath/Databases"
                        val tmpDbPath = getTmpDbPath()
                        KLog.d(TAG, "start Transfer--dbPath:$tmpDbPath")
                        var sizes = prepareBackupDirAndData(dbDir)
                        var wssCopySize = sizes[0]
                        var msgCopySize = sizes[1]
                        var wssDbSize = sizes[2]
                        var msgDbSize = sizes[3]
                        if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                            KLog.d(TAG, "activity had bean close")
                            if (isDeviceDisConnect) {
                                launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                            }
                            return@launch
                        }
                        // Any size of 0 or less triggers one rebuild attempt. Readable sources are
                        // only copied again. Unreadable ones are recreated through
                        // UserChatInfoDbManager first, and its initDb result decides whether a
                        // second copy is tried.
                        if (wssDbSize <= 0L || msgDbSize <= 0L || wssCopySize <= 0L || msgCopySize <= 0L) {
                            KLog.e(
                                TAG,
                                "start Transfer:db data miss,or copy data miss,recreate;msgDbFileSize=" + msgDbSize + "\uff1bwssDbFileSize=" + wssDbSize + ";copyFolder_wss_app=" + wssCopySize + ";copyFolder_msg_store=" + msgCopySize
                            )
                            KLog.d("sdcard check :" + FileUtils.fileLengthFormat(AvailableSpace.getAvailableSize()))
                            val msgStoreFile = File(SaveUtils.getWutsFilePath())
                            val wssAppFile = File(SaveUtils.getWssAppDbPath())
                            val recreated: Boolean
                            if (msgStoreFile.canRead() && wssAppFile.canRead()) {
                                KLog.d(TAG, "start Transfer: copy file 1 fail ,base db can read.")
                                recreated = true
                            } else {
                                KLog.d(
                                    TAG,
                                    "start Transfer: copy file 1 fail ,base db can not read msg=" + msgStoreFile.canRead() + " wss=" + wssAppFile.canRead() + "."
                                )
                                userChatInfoDbManager?.close()
                                KLog.d(TAG, "start Transfer: copy file 1 fail ,base db recreate.")
                                FileUtils.reCreateAllDbPath()
                                userChatInfoDbManager = UserChatInfoDbManager(
                                    FileUtils.getMsgStoreDbPath(),
                                    FileUtils.getWssAppDbPath(),
                                    FileUtils.getPathKeyToIos(getPhoneNumber())
                                )
                                recreated = userChatInfoDbManager!!.initDb()
                            }
                            // A new folder is made for the second try. If the Databases folder
                            // under it cannot be read or written, "/temp/" is used instead of
                            // "/tmp/".
                            tmpPath = BaseApplication.getInstance().getRootPath() + "/tmp/" + System.currentTimeMillis()
                            dbDir = "$tmpPath/Databases"
                            val dbDirFile = File(dbDir)
                            if (dbDirFile.canRead() && dbDirFile.canWrite()) {
                                KLog.d(TAG, "start Transfer: copy file 1 fail,tmp dir can read and write.")
                            } else {
                                KLog.d(
                                    TAG,
                                    "start Transfer: copy file 1 fail,tmp dir can not read and write,read=" + dbDirFile.canRead() + "  write=" + dbDirFile.canWrite() + "."
                                )
                                tmpPath = BaseApplication.getInstance().getRootPath() + "/temp/" + System.currentTimeMillis()
                                dbDir = "$tmpPath/Databases"
                            }
                            if (recreated) {
                                KLog.d(TAG, "start Transfer--dbPath:" + getTmpDbPath())
                                KLog.e(TAG, "start Transfer:db data miss,recreate success\uff0cstart copy file to tmp 2.")
                                sizes = prepareBackupDirAndData(dbDir)
                                wssCopySize = sizes[0]
                                msgCopySize = sizes[1]
                                wssDbSize = sizes[2]
                                msgDbSize = sizes[3]
                                KLog.d(
                                    TAG,
                                    "db data miss,or copy data miss;msgDbFileSize=" + msgDbSize + "\uff1bwssDbFileSize=" + wssDbSize + ";copyFolder_wss_app=" + wssCopySize + ";copyFolder_msg_store=" + msgCopySize
                                )
                            } else {
                                KLog.e(TAG, "start Transfer:db data miss,recreate fail, need restart app ")
                                sendReport(
                                    "transfer failed report",
                                    "db data miss,recreate fail, need restart app,msgDbFileSize=" + msgDbSize + "\uff1bwssDbFileSize=" + wssDbSize
                                )
                            }
                        }
                        if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                            KLog.d(TAG, "activity had bean close")
                            if (isDeviceDisConnect) {
                                launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                            }
                            return@launch
                        }
                        // Still no copies after the second try, so only a failure report is sent
                        // and no native step runs. The report text tells a failed copy apart from
                        // missing sources.
                        if (wssCopySize <= 0L || msgCopySize <= 0L) {
                            KLog.e(TAG, "start Transfer:start copy file to tmp fail, db size :" + sizes.toList() + ".")
                            if (wssDbSize > 0L && msgDbSize > 0L) {
                                KLog.e(TAG, "start Transfer:start copy file to tmp fail,db data copy fail again")
                                sendReport(
                                    "transfer failed report",
                                    "db data miss,copy data miss;msgDbFileSize=" + msgDbSize + "\uff1bwssDbFileSize=" + wssDbSize + ";copyFolder_wss_app=" + wssCopySize + ";copyFolder_msg_store=" + msgCopySize
                                )
                            } else {
                                KLog.e(TAG, "start Transfer:start copy file to tmp fail,db data miss ")
                                sendReport(
                                    "transfer failed report",
                                    "db data miss,old data miss;msgDbFileSize=" + msgDbSize + "\uff1bwssDbFileSize=" + wssDbSize
                                )
                            }
                        } else {
                            KLog.d(TAG, "start Transfer:start copy file to tmp success, start Transfer cmd.")
                            doTransferStep = 1
                            progressPreviousNum = progressNum
                            checkTime = 1
                            val copyTime = System.currentTimeMillis()
                            timeDataCopy = copyTime - startTime
                            errorCode = 0
                            result = ToIosApplication.mInstance.getConnectManager().socialAppAndroidToIOS2(
                                SaveInstanceUtil.getInstance().keyUuid,
                                SaveInstanceUtil.getInstance().keyId,
                                FileUtils.getWutsAppRootPath(""),
                                tmpPath,
                                ConnectJNIUtil.getSocialId(),
                                transferLogDir,
                                SaveUtils.getIsTry(),
                                if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(UIUtils.getContext()).startStore
                                else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                                1)
                            val step1Time = System.currentTimeMillis()
                            timeStep1 = step1Time - copyTime
                            if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                                KLog.d(TAG, "page close went running1")
                                if (isDeviceDisConnect) {
                                    launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                }
                                return@launch
                            }
                            KLog.d(TAG, "start Transfer new data -- init connect finish $result")
                            if (result) {
                                KLog.d(TAG, "start Transfer new data -- init restore data ")
                                doTransferStep = 2
                                progressPreviousNum = progressNum
                                checkTime = 1
                                errorCode = 0
                                result = ToIosApplication.mInstance.getConnectManager().socialAppAndroidToIOS2(
                                    SaveInstanceUtil.getInstance().keyUuid,
                                    SaveInstanceUtil.getInstance().keyId,
                                    FileUtils.getWutsAppRootPath(""),
                                    tmpPath,
                                    ConnectJNIUtil.getSocialId(),
                                    transferLogDir,
                                    SaveUtils.getIsTry(),
                                    if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(UIUtils.getContext()).startStore
                                    else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                                    2)
                                // Called after step 2 returns and before its result is checked.
                                RestorePacketHelper.handleRestoreData(tmpPath)
                                KLog.d(TAG, "start Transfer new data -- init  restore data finish  $result")
                                if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                                    KLog.d(TAG, "page close went running3")
                                    if (isDeviceDisConnect) {
                                        launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                    }
                                    return@launch
                                }
                                val step2Time = System.currentTimeMillis()
                                timeStep2 = step2Time - step1Time
                                if (result) {
                                    if (SaveUtils.isNeedTransStickerData()) {
                                        RestorePacketHelper.convertStickerData(
                                            "$tmpPath/Databases/stickers/stickers.db",
                                            tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + WBNameHelper.getStickerIosDataName()
                                        )
                                    }
                                    if (!SaveUtils.isNeedMergeIosData() && SaveUtils.isTransferChatSetting()) {
                                        try {
                                            KLog.d(
                                                "dbAnd2Iosset1 res= " + whatsappJNI.dbAnd2Iosset(
                                                    "$tmpPath/Databases/msgstore.db",
                                                    "$tmpPath/Databases/chatsettingsbackup.db",
                                                    tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + WBNameHelper.getIosDataName(),
                                                    "$tmpPath/Databases/wss_app.db",
                                                    "$tmpPath/Databases/wallpapers/",
                                                    transferLogDir + "setting_trans_log.log"
                                                )
                                            )
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    // Without storage permission, media files are copied into the
                                    // app folder and the database is re-pointed before step 3
                                    // reads them.
                                    copyFileFromWAWBDir()
                                    KLog.d(TAG, "start Transfer new data -- trans and restore cmd")
                                    doTransferStep = 3
                                    progressPreviousNum = progressNum
                                    checkTime = 1
                                    errorCode = 0
                                    result = ToIosApplication.mInstance.getConnectManager().socialAppAndroidToIOS2(
                                        SaveInstanceUtil.getInstance().keyUuid,
                                        SaveInstanceUtil.getInstance().keyId,
                                        FileUtils.getWutsAppRootPath(""),
                                        tmpPath,
                                        ConnectJNIUtil.getSocialId(),
                                        transferLogDir,
                                        SaveUtils.getIsTry(),
                                        if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(UIUtils.getContext()).startStore
                                        else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                                        3)
                                    KLog.d(TAG, "start Transfer new data -- trans and restore cmd finish $result")
                                    if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                                        KLog.d(TAG, "page close went running3")
                                        if (isDeviceDisConnect) {
                                            launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                        }
                                        return@launch
                                    }
                                    if (result) {
                                        if (SaveUtils.isNeedMergeIosData() && File(SaveUtils.getMergeToAndroidIosBackupPath()).exists()) {
                                            val iosDataPath = tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getIosDataName()
                                            val iosDataCopyPath = tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getIosDataName() + "_copy"
                                            val iosDataCopyFile = File(iosDataCopyPath)
                                            if (iosDataCopyFile.exists()) {
                                                iosDataCopyFile.delete()
                                            }
                                            FileUtils.copyFile(iosDataPath, iosDataCopyPath)
                                            // The old call-log backup path is derived from the
                                            // merge backup path by swapping the file name. Only
                                            // when that file exists is the new call log also
                                            // copied to "_copy", so it can be restored if the
                                            // merge fails.
                                            val callLogBackupFile = File(
                                                SaveUtils.getMergeToAndroidIosBackupPath().replace(
                                                    WBNameHelper.getIosDataName(),
                                                    WBNameHelper.getCallLogIosDataName()
                                                )
                                            )
                                            val callLogPath = tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getCallLogIosDataName()
                                            val callLogCopyPath = tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getCallLogIosDataName() + "_copy"
                                            if (callLogBackupFile.exists()) {
                                                val callLogCopyFile = File(callLogCopyPath)
                                                if (callLogCopyFile.exists()) {
                                                    callLogCopyFile.delete()
                                                }
                                                FileUtils.copyFile(callLogPath, callLogCopyPath)
                                            }
                                            whatsappJNI.setLogPathj(FileUtils.getStorageLogDir() + "/logdbtrans.txt")
                                            KLog.d(TAG, "Merging data:from " + SaveUtils.getMergeToAndroidIosBackupPath() + " to " + iosDataPath)
                                            val hasSpace = checkMergeSpaces(SaveUtils.getMergeToAndroidIosBackupPath(), iosDataPath)
                                            if (isAFinish || isWaiting || isDeviceDisConnect || !isActive || !hasSpace) {
                                                KLog.d(TAG, "page close went running3")
                                                if (isDeviceDisConnect) {
                                                    launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                                } else if (!hasSpace) {
                                                    launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                                }
                                                return@launch
                                            }
                                            val mergeResult = whatsappJNI.ComBineIosData(SaveUtils.getMergeToAndroidIosBackupPath(), iosDataPath)
                                            KLog.d(
                                                TAG,
                                                "Merging data: sizeIOS= " + FileUtils.getFileSize(SaveUtils.getMergeToAndroidIosBackupPath()) + " sizeAnd= " + FileUtils.getFileSize(iosDataPath)
                                            )
                                            KLog.d(TAG, "Merging data res:$mergeResult")
                                            if (SaveUtils.getTransType() == 1) {
                                                try {
                                                    val labelResult = whatsappJNI.A2IConvertLablesKeepTarget(
                                                        tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getLabelsIosDataName(),
                                                        iosDataCopyPath,
                                                        iosDataPath,
                                                        FileUtils.getStorageLogDir() + "/logdbtrans.txt"
                                                    )
                                                    KLog.d(TAG, "A2IConvertLablesKeepTarget res:$labelResult")
                                                } catch (e: Throwable) {
                                                    e.printStackTrace()
                                                }
                                            }
                                            if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                                                KLog.d(TAG, "page close went running3")
                                                if (isDeviceDisConnect) {
                                                    launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                                }
                                                return@launch
                                            }
                                            // A failed merge restores the iOS data and call-log
                                            // files from their "_copy" files when both exist. The
                                            // transfer then still continues to step 4 with the
                                            // unmerged data.
                                            if ("0" != mergeResult) {
                                                val mergedFile = File(iosDataPath)
                                                if (iosDataCopyFile.exists()) {
                                                    if (mergedFile.exists()) {
                                                        KLog.d(TAG, "merge fail,try copy old data to replace fail data")
                                                        mergedFile.delete()
                                                        FileUtils.copyFile(iosDataCopyPath, iosDataPath)
                                                        KLog.d(TAG, "merge fail,try copy old data to replace fail data,copy success," + FileUtils.getFileSize(iosDataPath))
                                                    }
                                                }
                                                if (callLogBackupFile.exists()) {
                                                    val callLogFile = File(callLogPath)
                                                    if (File(callLogCopyPath).exists() && callLogFile.exists()) {
                                                        KLog.d(TAG, "call log \uff1a merge fail,try copy old data to replace fail data")
                                                        callLogFile.delete()
                                                        FileUtils.copyFile(callLogCopyPath, callLogPath)
                                                        KLog.d(TAG, "call log \uff1a merge fail,try copy old data to replace fail data,copy success," + FileUtils.getFileSize(callLogPath))
                                                    }
                                                }
                                                withContext(Dispatchers.Main) {
                                                    if (result) transferStartToIos(step2Time)
                                                }
                                            } else {
                                                transferStartToIos(step2Time)
                                            }
                                        } else {
                                            transferStartToIos(step2Time)
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    KLog.e(TAG, "start Transfer--socialAppAndroidToIOS e:" + Log.getStackTraceString(e))
                    sendReport("transfer failed report", "socialAppAndroidToIOS  error :$e")
                    launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                }
            }

            // A false result from any step posts 259 false, unless a retry is pending. MyHandle
            // then shows Failed only when no error page has already been chosen.
            if (!result) {
                if (!isWaiting && isActive) {
                    KLog.d(TAG, "start Transfer mHandler send --result:" + result + " mHandler=" + mHandler.toString())
                    if (isFragmentRunning) {
                        progressNum = 100
                        val message = Message()
                        message.what = 259
                        message.obj = result
                        mHandler?.sendMessage(message)
                    }
                } else {
                    KLog.d(TAG, "waiting retry")
                }
            }
        }
    }

    /**
     * Shows Failed with NoSpacesAndroidToAndroid and, on top of it, an image dialog. Its button,
     * unless the device was lost, turns merging off and returns to StartTransfer. The Failed
     * page's own retry also turns merging off, but it starts the transfer again in place.
     */
    private fun tipSpaceAndroidSpaceNotEnough() {
        KLog.e(TAG, "tipSpace--income")
        sendEvent("Android_Not_Enough", "")
        showErrorPage(UIUtils.getString(R.string.space_tips), TransferFailType.NoSpacesAndroidToAndroid)
        showImageDialog(
                UIUtils.getString(R.string.merge_fail_storage_full),
                R.drawable.wutsapper_ic_merge_fail,
                "",
                UIUtils.getString(R.string.not_merge),
                "",
                null,
                View.OnClickListener {
                    mDialog?.dismiss()
                    if (isDeviceDisConnect) {
                        lostDeviceConnect()
                    } else {
                        SaveUtils.saveNeedMergeIosData(false)
                        toNextPage(AllStepActivity.StepPage.StartTransfer, Bundle())
                    }
                })
    }

    /**
     * Reads the device's base information off the main thread, using key_uuid and key_id from
     * SaveUtils, and passes it to the overload on the main thread. If the read throws, the Ref
     * holds null.
     */
    private fun tipSpaceToIosIosSpaceNotEnough() {
        sendEvent("iOS_Not_Enough", "")
        KLog.e(TAG, "tipSpace--income, iphone`s space not enough")
        launch {
            val result = Ref.ObjectRef<ConnectJNI.BaseInfo?>()
            try {
                result.element = ToIosApplication.mInstance.getConnectManager().getBaseInfo(SaveUtils.getInstance(context).getString(
                        "key_uuid", ""), SaveUtils.getInstance(context).getInt("key_id", 0))
            } catch (e: Exception) {
                KLog.d("getBaseInfo fail !")
            }
            withContext(Dispatchers.Main) {
                tipSpaceToIosIosSpaceNotEnough(result)
            }
        }
    }


    private fun tipWhatsappNotInstall() {
        KLog.d(TAG, "tipWhatsappNotInstall--income, whatsApp not found")
        showErrorPage(UIUtils.getString(R.string.device_whatsapp_notinstall), TransferFailType.NoInstallWhatsApp)
    }


    /**
     * Returns to the connect-select step with "lost_device" set, then resets this page.
     */
    fun toSelectPage() {
        Bundle()
                .also { bundle ->
                    bundle.putBoolean("lost_device", true)
                    toNextPage(AllStepActivity.StepPage.ConnectSelect, bundle)
                    resetPage()
                }
    }


    /**
     * Marks a merge failure with -101010 and posts 259 false. MyHandle shows Failed with the
     * merge_fail_continue_dialog message. Nothing is sent while a retry is pending or the fragment
     * is not running.
     */
    fun transferMergeFail() {
        if (!isWaiting && isFragmentRunning) {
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


    /**
     * Native result of the iOS backup. The code goes into both arg1 and arg2 of a 4097 message,
     * and the description into obj for the text checks in MyHandle.
     */
    override fun BackupResult_cb(errorCode: Int, errorDesc: String?) {
        KLog.e(TAG, "BackupResult_cb--errorCode：" + errorCode + "--errorDesc:" + errorDesc)
        Message().also { message ->
            message.what = 4097
            message.arg1 = errorCode
            message.arg2 = errorCode
            message.obj = errorDesc
            mHandler?.sendMessage(message)
        }
    }

    /**
     * Records step-3 time from the given start, sends the backup size event on GlobalScope, and
     * starts step 4 on the UI thread inside this fragment's scope.
     */
    fun transferStartToIos(startTime: Long) {
        GlobalScope.launch {
            sendEvent("Transfer_Backup_Size", FileUtils.fileLengthFormatInterval(FileUtils.getFileSize(tmpPath)))
        }

        timeStep3 = System.currentTimeMillis() - startTime

        activity?.runOnUiThread {
            launch {
                transferStartToIosStep4(startTime, this)
            }
        }
    }


    /**
     * Reached from the 261 message 30 s after code 200. It clears the waiting flags, cancels the
     * old coroutine and starts the same direction again. Nothing starts after an unplug.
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

    override fun Backupprogress_cb(value: Double) {
        KLog.e(TAG, "Backupprogress_cb--" + value.toInt())
        // Native backup progress is halved into the 0–50 part of the bar, since the second half
        // belongs to the Android-side steps. Example: 73.6 becomes 36.
        progressNum = (value / 2).toInt()

        Message().also { message ->
            message.what = 4096
            message.arg1 = progressNum
            mHandler?.sendMessage(message)
        }
        if (value > 1) {
            activity?.runOnUiThread {
                RemainingTimeUpdateTask(this).execute()
            }
        }
    }


    /**
     * Creates the main-looper handler and listens for USB permission events until the view is
     * destroyed.
     */
    override fun initData() {
        KLog.e(TAG, "viewIncome initData")
        mHandler = MyHandle(Looper.getMainLooper(), this@TransferActivity)
        transferTime = RestorePacketHelper.getTransferTime()

        RxBus.getInstance().register(
                DevicePermissionEvent::class.java, bindUntilEvent(FragmentEvent.DESTROY_VIEW)) { onDevicePermissionEvent(it) }
    }

    /**
     * Listens for USB detach events until the view is destroyed and shows the Transfering page.
     */
    override fun initView() {
        KLog.e(TAG, "viewIncome initView")
        RxBus.getInstance().register(
                DeviceDetachedEvent::class.java, bindUntilEvent(FragmentEvent.DESTROY_VIEW)) { onDeviceDetached(it) }
        setNewFragment(TransferPage.Transfering)
    }

    override fun layoutId(): Int = R.layout.to_ios_activity_transfering

    override fun lazyLoad(view: View) {
        KLog.e(TAG, "viewIncome lazyLoad")
    }


    /**
     * Order of back handling: the one-shot survey dialog first, then step 2 on the Transfering
     * page blocks leaving with a toast. Any other Transfering state asks TransferHelper for backup
     * data, reporting and leaving on success or going to connect-select on error. On any other
     * page it returns false.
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

        return if (doTransferStep == 2 && (currentFragment is TransferingFragment)) {
            ToastUtil.getInstance().show(UIUtils.getString(R.string.transfering_data))
            true
        } else {
            var didHandler = false
            if (currentFragment is TransferingFragment) {
                try {
                    ToastUtil.getInstance().cancel()
                    TransferHelper.getInstance().requestBackupData(activity, object : RequestCallBack<String> {
                        override fun success(t: String?) {
                            t?.let {
                                this@TransferActivity.launch {
                                    reportInterruptAndReturn(this@TransferActivity, it)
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

    /**
     * Native connect results may arrive on another thread, so they are handled on the UI thread.
     */
    override fun onConnectResult(result: ConnectJNI.ConnectResult) {
        activity?.runOnUiThread { handleConnectResult(result) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        KLog.d(TAG, "onDestroy--unRegisterReceiver")
        cancelWorkRightNow()
    }

    /**
     * Leaving the page: stops TransferHelper, breaks the copy polling, ends the stall watcher by
     * clearing isInThePage, and tears down once. It also restores brightness, closes the wss
     * database without storage permission, and deletes the current tmp folder.
     */
    override fun onLivePageCall() {
        super.onLivePageCall()
        KLog.d(TAG, "onLivePageCall")
        ToastUtil.getInstance().cancel()
        TransferHelper.getInstance().stopTransfer()
        ConstantStatus.threadTaskNeedInterrupted = true
        isInThePage = false
        isDeviceDisConnect = false
        cancelWorkRightNow()
        resetBrightness()
        if (!hasStoragePermission()) UIUtils.closeWssDb()
        PinyinUtil.deleteFolder(tmpPath)
    }

    override fun onResume() {
        super.onResume()
        if (isDeviceDisConnect && isFragmentRunning) {
            lostDeviceConnect()
        }
        KLog.d(TAG, progressNum.toString() + " && " + finishResult)
        // Continues an iOS-to-Android merge that finished while the page was in the background,
        // with its backup done (50) and its end result known.
        if (progressNum == 50 && finishResult != -1 && SaveUtils.isNeedMergeIosData()) {
            checkToAndroidDataAndToNextStep()
        }
    }

    override fun onStepChange(step: Int) {
        KLog.d(TAG, "onStepChange--$step")
    }

    /**
     * Both a password request and an authorisation request show the Auth page; other values are
     * only logged.
     */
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
     * Maps each native step's own progress onto the shared bar. Values arriving during the Find My
     * probe are ignored. A value lower than the bar means a new step started from 0, so an offset
     * is added. Merge, step 3, value 15 gives 15/2 + 75 = 82.5. No merge, step 2, value 10 gives
     * 30.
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

        // Only a rise is stored (as an int) and redrawn through a 256 message. The first time the
        // bar is exactly 20, the database info is logged.
        if (progressNum < currProgress) {
            progressNum = currProgress.toInt()
            Message().also { message ->
                message.what = 256
                message.arg1 = progressNum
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

    /**
     * Entry point for each visit to the page. It clears every run flag, makes a new handler and
     * registers the battery receiver. With a key uuid, it hooks the native callbacks and starts
     * either the iOS-to-Android merge path or startTransfer, then the stall watcher. Without a
     * uuid, it reports and shows the lost-device page before the watcher starts.
     */
    override fun setUIArguments(intentData: Bundle?) {
        super.setUIArguments(intentData)
        needShowFailedDialogOnBackPress.showFlag = false
        KLog.e(TAG, "viewIncome setUIArguments")
        setNewFragment(TransferPage.Transfering)
        sendEvent((AppAnalytics.Home_Action),"Data_Covert_Start","OTG")
        isReportBattery = false
        isTransfering = false
        isInThePage = true
        isDeviceDisConnect = false
        hadClearCache = true
        isAFinish = false
        redirectDone = false
        progressNum = 1
        doDataTransfer = false
        subscribe = null
        isWaiting = false
        stepAndResult = ""
        isTransToAndroid = false
        isCheckFindMyPhone = false
        doTransferStep = 0
        checkTime = 1
        progressPreviousNum = 1
        tryToReconnect = false

        // A new handler is needed because cancelWorkRightNow sets the old one to null; it must
        // exist before the callbacks are registered below.
        mHandler = MyHandle(Looper.getMainLooper(), this)

        if (SaveUtils.getInstance(UIUtils.getContext()).transStore > 0&&transferTime==-1) {
            transferTime = (PinyinUtil.getTransTimeByTransferSize(
                SaveUtils.getInstance(UIUtils.getContext()).transStore
            )).toInt()
        }


        SparrowAnalytics.getInstance().collectExperience(
            if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
            if (SaveUtils.getIsTry()) AppAnalytics.Enter_Backup_Page_Trial else AppAnalytics.Enter_Backup_Page
        )

        registerUserReceiver()
        // 0 marks no run in progress; the start paths stamp the real time.
        SaveUtils.setStartTransTime(0)
        if (TextUtils.isEmpty(SaveInstanceUtil.getInstance()!!.keyUuid)) {
            sendReport(
                "connect failed report",
                "TransferActivity initData--keyUuid is null"
            )
            KLog.d(TAG, "setUIArguments--keyUuid is null, call lostDevice")
            lostDeviceConnect()
            return
        }

        originBattery = getBattery().toFloat()
        KLog.d(
            TAG,
            "setUIArguments--mUUid:" + SaveInstanceUtil.getInstance()!!.keyUuid + ", isFree = :" + SaveUtils.getIsTry()
        )
        KLog.d(TAG, "setUIArguments--start Transfer")

        ToIosApplication.mInstance.getConnectManager().into(TAG)
        ToIosApplication.mInstance.getConnectManager().setmCallBack(TAG, this)
        ToIosApplication.mInstance.getConnectManager().setmOnConnect(TAG, this)

        var needMergeIosData = SaveUtils.isNeedMergeIosData()
        if (needMergeIosData) {
            setUIArgumentsMergeToAnd()
        } else {
            startTransfer()
        }
        startTimeTask()
    }

    /**
     * 迁移传输步骤回调函数
     */
    override fun transferStep(step: Int, arg1: Int) {
        KLog.d(TAG, "transferStep--step：" + step + "--result:" + arg1)
        stepAndResult = "" + step + arg1
        var message = android.os.Message()
        message.what = 1 shl 8 or 1
        message.arg1 = step
        message.arg2 = arg1
        mHandler?.sendMessage(message)
    }

    /**
     * Actions from the child pages. OpenFindMyPhone stops the current run, probes step 1 again in
     * a fresh tmp folder and passes the result to startAfterCallback. Failed acts on
     * transferFailType, or on a lost device goes to connect-select.
     */
    override fun onFragmentCallback(from: TransferPage, data: Any) {
        when (from) {
            TransferPage.Transfering -> {
                KLog.d(TAG, "onFragmentCallback--Transfering")
            }
            TransferPage.UnlockPhone -> {
                KLog.d(TAG, "onFragmentCallback--UnlockPhone")
            }
            TransferPage.OpenFindMyPhone -> {
                KLog.d(TAG, "onFragmentCallback--OpenFindMyPhone")
                doDataTransfer = false
                subscribe?.apply {
                    if (this!!.isActive) {
                        this!!.cancel()
                    }
                }
                progressNum = 1
                if (isDeviceDisConnect) {
                    KLog.d("OpenFindMyPhone but device lost")
                    lostDeviceConnect()
                } else {
                    launch {
                        if (TextUtils.isEmpty(tmpPath)) {
                            tmpPath =
                                BaseApplication.instance.getWhatsAppDataPath() + "/tmp/" + System.currentTimeMillis()
                        }
                        isCheckFindMyPhone = true
                        errorCode = 0
                        val ret = (ToIosApplication.mInstance.getConnectManager()
                            .socialAppAndroidToIOS2(
                                SaveInstanceUtil.getInstance()!!.keyUuid,
                                SaveInstanceUtil.getInstance()!!.keyId,
                                FileUtils.getWutsAppRootPath(""),
                                tmpPath,
                                ConnectJNIUtil.getSocialId(),
                                transferLogDir,
                                SaveUtils.getIsTry(),
                                if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10) SaveUtils.getInstance(
                                    UIUtils.getContext()
                                ).startStore else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                                1
                            ))
                        isCheckFindMyPhone = false
                        PinyinUtil.deleteFolder(tmpPath)
                        tmpPath = ""
                        withContext(Dispatchers.Main) {
                            startAfterCallback(this@TransferActivity, ret)
                        }
                    }
                }
            }
            TransferPage.Failed -> {
                KLog.d(TAG, "onFragmentCallback--Failed")
                if(isDeviceDisConnect){
                    KLog.d(TAG, "device disConnect")
                    lostDeviceConnect()
                    toSelectPage()
                }else {
                    resetPage()
                    if (transferFailType == TransferFailType.NoSpacesAndroidToAndroid) {
                        SaveUtils.saveNeedMergeIosData(false)
                        progressNum = 1
                        startTransfer()
                    } else if(transferFailType == TransferFailType.NeedPassWord){
                        toNextPage(AllStepActivity.StepPage.ForgetPassWord, Bundle())
                        resetPage()
                    }else if (transferFailType == TransferFailType.ToAndroidRetry) {
                        if (!isDeviceDisConnect) {
                            startIosToAndroidTransfer()
                        } else {
                            lostDeviceConnect()
                        }
                    } else if (transferFailType == TransferFailType.NoSpacesAndroid) {
                        // The first NoSpacesAndroid retry after copies were made deletes
                        // everything in tmp and temp except the saved first-step folder, then
                        // restarts through resetAndRestartTransfer. Later retries restart at once.
                        if (!hadClearCache) {
                            var string = UIUtils.getString(R.string.clearing_cache)
                            showLoadingDialog(string)
                            launch {
                                hadClearCache = true
                                KLog.d(TAG, "clear tmp begin")
                                var nowFolderList =
                                    File(BaseApplication.instance.getWhatsAppDataPath() + "/tmp/").listFiles()
                                // Entries whose path equals the saved first-step path are kept.
                                // listFiles() returns null for a missing directory, and forEach is
                                // then skipped.
                                val delFolderName = File(SaveUtils.getToIosStepFirstPath() ?: "").path
                                nowFolderList?.forEach {
                                    if (it.path != delFolderName) {
                                        FileUtils.deleteFolderFile(it.path, true)
                                    }
                                }
                                var nowTempList =
                                    File(BaseApplication.instance.getWhatsAppDataPath() + "/temp/").listFiles()
                                nowTempList?.forEach {
                                    if (it.path != delFolderName) {
                                        FileUtils.deleteFolderFile(it.path, true)
                                    }
                                }
                                KLog.d(TAG, "clear tmp end")
                                withContext(Dispatchers.Main) {
                                   resetAndRestartTransfer(this@TransferActivity)
                                }
                            }
                        } else {
                            KLog.d(TAG, "no need clear tmp ")
                            doDataTransfer = false
                            subscribe?.apply {
                                if (this!!.isActive) {
                                    this!!.cancel()
                                }
                            }
                            progressNum = 1
                            if (isTransToAndroid) {
                                startIosToAndroidTransfer()
                            } else {
                                startTransfer()
                            }
                        }
                    } else if (transferFailType == TransferFailType.NeedReconnect) {
                        KLog.d(TAG, "lostDeviceConnect finish click")
                        toSelectPage()
                    } else if (transferFailType == TransferFailType.RestartIphone) {
                        KLog.d(TAG, "-40 need restart iphone finish click")
                        toSelectPage()
                    } else if (transferFailType == TransferFailType.RestartApp) {
                        KLog.d(TAG, "restartApp finish click")
                        RxBus.getInstance().post(RestartAppEvent(true, "AllStepActivity"))
                    } else if (transferFailType == TransferFailType.NoSpacesIphone) {
                        KLog.d(TAG, "tipSpace finish click")
                        toNextPage(AllStepActivity.StepPage.StartTransfer, Bundle())
                    } else if (transferFailType == TransferFailType.NoInstallWhatsApp) {
                        KLog.d(TAG, "NoInstallWhatsApp finish click")
                        toNextPage(AllStepActivity.StepPage.StartTransfer, Bundle())
                        resetPage()
                    } else {
                        doDataTransfer = false
                        subscribe?.apply {
                            if (this!!.isActive) {
                                this!!.cancel()
                            }
                        }
                        progressNum = 1
                        if (isTransToAndroid) {
                            startIosToAndroidTransfer()
                        } else {
                            startTransfer()
                        }
                    }

                    // Every button press falls back to TransferRetry, so the next failure retries
                    // unless a new type is set.
                    transferFailType = TransferFailType.TransferRetry
                }
            }
            TransferPage.TransferDone -> {
                KLog.d(TAG, "onFragmentCallback--TransferDone")

            }
            else -> {
                KLog.d(TAG, "onFragmentCallback--" + from.name + " data--" + data)
            }
        }
    }

    /**
     * Handler on the main looper that holds the fragment through a SoftReference. Messages
     * arriving after the fragment is collected are ignored.
     */
    class MyHandle(looper: Looper, activity: TransferActivity) : Handler(looper) {
        private var activitySoftRef: SoftReference<TransferActivity>

        init {
            activitySoftRef = SoftReference(activity)
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activitySoftRef.get()
            if (activity != null) {
                when (msg.what) {
                    256 ->{
                        KLog.d(activity.TAG, "mHandler--KEY PROGRESS--message progress_cb:" + activity.progressNum)
                        val fragment = activity.currentFragment
                        fragment?.let {
                            KLog.d(activity.TAG, "currentFragment is "+ fragment.javaClass.simpleName)
                        }?: KLog.e(activity.TAG, "currentFragment is null")
                        if (activity.currentFragment is TransferingFragment) {
                            (activity.currentFragment as TransferingFragment).showProcess(activity.progressNum)
                        }
                    }
                    259 -> {
                        // Any end message means no run is active, so startTransfer may start
                        // again.
                        activity.doDataTransfer = false
                        if (msg.obj != null && msg.obj as Boolean) {
                            KLog.d(activity.TAG, "mHandler--KEY_MEG_END-msg.obj is true")
                            if (!activity.redirectDone) {
                                // 发送数据传输完成的Event
                                activity.sendEvent(AppAnalytics.Home_Action, "Data_Transfer_Finish", "OTG")
                                activity.doTransferStep = 0
                                activity.progressNum = 100
                                activity.redirectDone = true
                                KLog.d(activity.TAG, "mHandler--KEY_MEG_END--startActivity")
                                activity.finishReport()
                                val bundle = Bundle()
                                bundle.putString("tmpPath", activity.tmpPath)
                                activity.toNextPage(AllStepActivity.StepPage.TransferDone, bundle)
                                activity.resetPage()
                            }
                        } else {
                            KLog.e(activity.TAG, "mHandler--KEY_MEG_END-msg.obj is null or false,errorCode:" + activity.errorCode + "，msg:" + msg)
                            // For these codes the error handlers already showed a page or queued a
                            // retry (-37 Find My, -6 not installed, 106 iOS space, 200 waiting).
                            // Any other non-zero code was also shown by recordErr. Only errorCode
                            // 0 or the merge sentinel -101010 leads to Failed here.
                            if (activity.errorCode == -37 || activity.errorCode == -6 || activity.errorCode == 106 || activity.errorCode == 200) {
                                return
                            }
                            if (activity.errorCode != 0 && activity.errorCode != -101010) {
                                return
                            }
                            activity.setNewFragment(TransferPage.Failed, msg = if (activity.errorCode == -101010) UIUtils.getString(R.string.merge_fail_continue_dialog) else "")
                            activity.sendReport("transfer failed report", "socialAppAndroidToIOS return false,the processNum is" + activity.progressNum)
                        }
                    }
                    257 -> {
                        KLog.d(activity.TAG, "mHandler--KEY_STEP--message step:" + msg.arg1 + " result:" + msg.arg2)
                        // Errors are handled before the step report, so a failing step is reported
                        // after its page has been chosen.
                        activity.recordErr(msg)
                        val instance: ToIosDataUploadUtil = ToIosDataUploadUtil
                        instance.reportSocialStep(msg.arg1, activity.TAG)
                        when (msg.arg1) {
                            // 生成备份包的开始和结束
                            16 -> {
                                KLog.d(activity.TAG, "StartMakeRestorePacket_SocialStep:开始生成备份")
                                // Step 16 saves the run folder so a later run can reuse it as old
                                // data, and starts the packet for keyUuid.
                                SaveUtils.setToIosStepFirstPath(activity.tmpPath)
                                RestorePacketHelper.startMakePacket(activity.tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid)
                            }

                            32 -> {
                                KLog.d(activity.TAG, "EndMakeRestorePacket_SocialStep:生成备份完成")
                                SaveUtils.setToIosStepFirstPath(activity.tmpPath)
                                RestorePacketHelper.endMakePacket(activity.tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid)
                                activity.launch { activity.reportBackupDone(msg) }
                            }


                            1024 -> {
                                val socialOsType: Int = msg.arg2
                                // For step 1024 the result carries the first digit of the device's
                                // iOS version; only positive values are reported.
                                KLog.d(activity.TAG,"Init_SocialStep:初始化，会返回设备版本的首位， iOS" + socialOsType)
                                if (socialOsType > 0) {
                                    instance.reportIosVersion(socialOsType)
                                }
                            }

                            64 -> {
                                if (msg.arg2 == 0) {
                                    // 发送数据转换完成的Event
                                    activity.sendEvent(AppAnalytics.Home_Action, "Data_Covert_Finish", "OTG")
                                }
                            }

                            128 -> {
                                KLog.d(activity.TAG, "EndRestore_SocialStep:还原备份完成")
                                activity.launch { activity.reportRestoreResult(msg) }
                            }

                            512 -> {
                                // Completion is taken only on the Android-to-iOS path while a run
                                // is active; clearing doDataTransfer stops a second 512 from
                                // finishing again.
                                if (!activity.isTransToAndroid && activity.doDataTransfer) {
                                    activity.doDataTransfer = false
                                    activity.progressNum = 100
                                    KLog.d(activity.TAG, "Completed_SocialStep:完成传输")
                                    activity.finishTransfer(msg)
                                }
                            }
                        }
                    }
                    4097 -> {
                        KLog.e(activity.TAG, "mHandler--KEY_STEP_ANDROID--message step:" + msg.arg1 + " result:" + msg.arg2)
                        // Some 4097 results mean success in spite of their codes: 205 with
                        // "Manifest" in the text, or 1 with "BACKUP_E_FILTER_COMPLETE". Both save
                        // success and send 4099 true after 1000 ms; all other results go to
                        // recordErrToAndroid.
                        if ((msg.arg1 == 205
                                        && msg.obj != null
                                        && !TextUtils.isEmpty(msg.obj.toString())
                                        && msg.obj.toString().contains("Manifest"))
                                || (msg.arg1 == 1
                                        && msg.obj != null
                                        && !TextUtils.isEmpty(msg.obj.toString())
                                        && msg.obj.toString().contains("BACKUP_E_FILTER_COMPLETE"))
                        ) {
                            SaveUtils.saveMergeToAndTransResult(true, SaveInstanceUtil.getInstance().getKeyUuid())
                            val msg1 = Message()
                            msg1.what = 4099
                            msg1.obj = true
                            sendMessageDelayed(msg1, 1000)
                        } else activity.recordErrToAndroid(msg)
                    }
                    4099 -> {
                        KLog.e(activity.TAG, "KEY_MEG_END_ANDROID--" + msg)
                        msg.obj?.let {
                            if (it as Boolean) {
                                activity.checkToAndroidDataAndToNextStep()
                            } else {
                                activity.isTransToAndroid = true
                                // 这些错误码不跳转失败页
                                KLog.e(activity.TAG, "handleMessage: errorCode--" + activity.errorCode + "--isDeviceDisConnect--" + activity.isDeviceDisConnect)
                                // These codes already showed their own page or queued a retry, so
                                // a false end result is not turned into Failed.
                                if (activity.errorCode == -37 || activity.errorCode == -6 || activity.errorCode == 106 || activity.errorCode == 105 || activity.errorCode == 200 || activity.errorCode == 3 || activity.errorCode == -40) {
                                    return
                                }
                                activity.setNewFragment(TransferPage.Failed)
                            }
                        }
                    }
                    4096 -> {
                        // Each progress message counts towards the every-fifth-call free-space
                        // check.
                        activity.checkLastSpace()
                        if (activity.currentFragment is TransferingFragment) {
                            KLog.e(activity.TAG, "mHandler--KEY_PROGRESS_ANDROID--message progress_cb:" + msg.arg1)
                            (activity.currentFragment as TransferingFragment).showProcess(activity.progressNum)
                        } else {
                            KLog.e(activity.TAG, "mHandler--KEY_PROGRESS_ANDROID--message progress_cb:" + msg.arg1 + "，page error ，no in transfering page")
                        }
                    }
                    261 -> activity.waitForRestartTask()
                    // Progress still at 1 means the cancelled task is finished, so the
                    // iOS-to-Android run starts again. Otherwise it re-checks in 60 s while
                    // cancelTaskCount is below 3: counts 0, 1 and 2 reschedule, and at 3 the
                    // checks stop.
                    4100 -> if (activity.progressNum <= 1) {
                        activity.startIosToAndroidTransfer()
                    } else {
                        removeMessages(4100)
                        if (activity.cancelTaskCount < 3) {
                            // 进度大于1时，60秒后再检查一次
                            sendEmptyMessageDelayed(4100, 60 * 1000)
                        }
                        activity.cancelTaskCount++
                    }
                }
                KLog.d("MyHandle dealing")
            }
        }

    }

}
