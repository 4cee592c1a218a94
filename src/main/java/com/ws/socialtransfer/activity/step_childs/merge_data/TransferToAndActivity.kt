/*
 * Copies a social-app backup from the connected iOS device into app storage and routes the step
 * flow from the outcome. setUIArguments registers with the connect manager and queues a start
 * check (message 260) that calls startTransfer, which runs the native copy in a coroutine and
 * posts the outcome as message 259. Native progress and step results reach a main-looper
 * MessageHandler that moves the progress bar, checks free space and sends error codes through
 * recordErrorMessage. setNewFragment swaps child pages; the fail page's button returns through
 * onFragmentCallback, where failType picks the next action.
 */
package com.ws.socialtransfer.activity.step_childs.merge_data

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import com.connection.ConnectJNI
import com.trello.rxlifecycle3.android.FragmentEvent
import com.ws.socialtransfer.R
import com.ws.socialtransfer.core.ServiceLocator
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.activity.step_childs.TransferActivity
import com.ws.socialtransfer.fragment.TransferFailFragment
import com.ws.socialtransfer.fragment.TransferIosUpFragment
import com.ws.socialtransfer.fragment.TransferingFragment
import com.ws.socialtransfer.util.DeviceStorage
import io.reactivex.functions.Consumer
import java.lang.ref.SoftReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.bean.RestartAppEvent
import mt.cydalin.baselibrary.bean.events.DeviceDetachedEvent
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.TimeUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.WBNameHelper
import mt.cydalin.baselibrary.utils.klog.KLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.utils.NumberUtils

class TransferToAndActivity : BaseFragment(), ConnectJNI.IOnConnect, ConnectJNI.onTransferCallBack,
        IBaseFragment.FragmentListener<TransferActivity.TransferPage> {
    /**
     * Message codes: 256 progress, 257 step result, 259 transfer end, 260 wait for the manifest after copying.
     */
    class MessageHandler(looper: Looper, activity: TransferToAndActivity) :
            Handler(looper) {
        /**
         * Holding the fragment through a SoftReference lets it be collected while messages are
         * still queued; once it is gone, handleMessage does nothing.
         */
        private val activityRef = SoftReference(activity)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            activityRef.get()?.run {
                when (msg.what) {
                    256 -> {
                        // Called for every progress message, but the counter inside isDiskSpaceOk
                        // makes only every fifth call query free space; a low-space result cancels
                        // the backup and shows the space tip.
                        isDiskSpaceOk()
                        // Progress only reaches the bar while the transferring child page is
                        // shown; on any other page the value is just logged.
                        if (fragment is TransferingToAndFragment) {
                            KLog.e(TAG, "mHandler--KEY_PROGRESS--message progress_cb:" + msg.arg1)
                            (fragment as TransferingToAndFragment).setProcess(msg.arg1)
                        } else {
                            KLog.e(TAG, "mHandler--KEY_PROGRESS--message progress_cb:" + msg.arg1 +
                                    "，page error ，no in transfering page")
                        }
                    }
                    257 -> {
                        KLog.e(TAG,
                                "mHandler--KEY_STEP--message step:${msg.arg1} result:${msg.arg2}")
                        // A step result of 205 whose description contains "Manifest references",
                        // arriving once progress is 100, counts as success: the result is saved as
                        // true and an end message with true follows 2 seconds later. Every other
                        // step result goes to recordErrorMessage.
                        if (progress == 100 && msg.arg1 == 205 && msg.obj != null &&
                                !TextUtils.isEmpty(msg.obj.toString()) &&
                                msg.obj.toString().contains("Manifest references")) {
                            SaveUtils.saveMergeToAndTransResult(true, SaveInstanceUtil.getInstance().keyUuid)
                            val msg2 = Message()
                            msg2.what = 259
                            msg2.obj = true
                            this@MessageHandler.sendMessageDelayed(msg2, 2000)
                        } else {
                            recordErrorMessage(msg)
                        }
                    }
                    259 -> {
                        KLog.e(TAG, "KEY_MEG_END--$msg")
                        // obj is the Boolean outcome from startTransfer or from the 205 branch
                        // above; a null obj does nothing.
                        msg.obj?.let {
                            if (it as Boolean) {
                                goToNextPage()
                            } else {
                                KLog.e(TAG, "handleMessage: errorCode--$errorCode--isDeviceDisConnect--$deviceLost")
                                // errorCode holds the last code stored by recordErrorMessage. For
                                // the listed codes that handler already showed its own page or
                                // arranged a retry, so the page is left alone; the return is a
                                // non-local return from handleMessage through run and let, so the
                                // trailing log is skipped. Any other code, including 0 when no
                                // step result arrived, shows the Failed page.
                                when (errorCode) {
                                    -6, -37, 106, 105, 200, 3, -40 -> return
                                    else -> setNewFragment(TransferActivity.TransferPage.Failed)
                                }
                            }
                        }
                    }
                    260 -> {
                        // Delayed start check. With progress at 0 the transfer starts. Otherwise
                        // the check re-arms itself 60 seconds later while retryCount is below 3:
                        // starting from 0 it re-arms on the first three busy checks and stops on
                        // the fourth, leaving retryCount at 4. startTransfer puts retryCount back
                        // to 0.
                        if (progress == 0) {
                            startTransfer()
                        } else {
                            // Removing pending 260 messages first keeps at most one start check
                            // queued.
                            removeMessages(260)
                            if (retryCount < 3) {
                                sendEmptyMessageDelayed(260, 60000)
                            }
                            retryCount++
                        }
                    }
                    else -> null
                }
                KLog.d("end")
            }
        }
    }

    /**
     * Child page currently placed in ll_container by setNewFragment; several branches test its
     * type before calling into it.
     */
    private var fragment: BaseFragment? = null
    /**
     * Battery reading taken in setUIArguments; reportTransferStats and checkOldDataAndStart report
     * against it.
     */
    internal var battery = 0f
    /**
     * Last backup percentage from Backupprogress_cb; set to 100 when the native call returns and
     * back to 0 by every setNewFragment call, so 100 marks a finished call only until the next
     * page change.
     */
    private var progress = 0

    /**
     * Set by the detach event and by lostDeviceConnect; most restart paths check it first and go
     * to the lost-device page instead of starting a transfer.
     */
    internal var deviceLost = false
    /**
     * Code of the last step result, stored by recordErrorMessage and read by the 259 branch to
     * decide whether a false outcome still needs the Failed page.
     */
    internal var errorCode = 0
    /**
     * Counts busy 260 checks; re-arming stops once it reaches 3.
     */
    private var retryCount = 0

    /**
     * Starts at 0, so the first real space check happens on the fifth call.
     */
    private var spaceCheckCount = 0 //The number of times used to reduce the detection frequency of available device space

    /**
     * Lets a fail message be applied to a new fail page only once, until a Transfering or
     * OpenFindMyPhone page clears it.
     */
    private var failMsgSet = false

    /**
     * Created in setUIArguments and nulled in onDestroy and onLivePageCall; every sender uses ?.
     * so callbacks after that are dropped.
     */
    internal var handler: Handler? = null
    /**
     * Brightness override read before dimming; resetBrightness only logs it and restores the
     * system default.
     */
    private var screenBrightness = 1.0f
    private var tmpDbPath: String = ""
    /**
     * Folder passed to the native copy for its log files.
     */
    private val logDir = FileUtils.getToAndStorageLogDir() + "connectionlog/"

    /**
     * Swaps the child page for type and always returns true. progress is zeroed first for every
     * page, which also clears the finish marker onResume looks at. UnlockPhone keeps the current
     * child instance; Failed reuses a fail page already shown without a new transaction, so its
     * text stays. Exceptions from the transaction are caught and logged.
     */
    internal fun setNewFragment(type: TransferActivity.TransferPage, s: String? = ""): Boolean {
        progress = 0
        val fm = childFragmentManager
        var exist = false
        try {
            when (type) {
                TransferActivity.TransferPage.Transfering -> {
                    failMsgSet = false
                    KLog.e(TAG, "setNewFragment--Transfering")
                    initToolBarText(UIUtils.getString(R.string.copy_title))
                    fragment = TransferingToAndFragment()
                }
                TransferActivity.TransferPage.UnlockPhone -> {
                    resetBrightness()
                    KLog.e(TAG, "setNewFragment--UnlockPhone")
                }
                TransferActivity.TransferPage.OpenFindMyPhone -> {
                    failMsgSet = false
                    resetBrightness()
                    KLog.e(TAG, "setNewFragment--OpenFindMyPhone")
                    initToolBarText(UIUtils.getString(R.string.find_phone))
                    fragment = TransferIosUpFragment()
                }
                TransferActivity.TransferPage.Failed -> {
                    resetBrightness()
                    KLog.e(TAG, "setNewFragment--Failed")
                    initToolBarText(UIUtils.getString(R.string.copy_failed))
                    if (fragment is TransferFailFragment) {
                        exist = true
                    } else {
                        fragment = TransferFailFragment()
                        // The message s, empty by default, is set only on the first fail page
                        // created after the flag was cleared.
                        if (!failMsgSet) {
                            s?.let {
                                failMsgSet = true
                                (fragment as TransferFailFragment).setFailMsg(it)
                            }
                        }
                    }
                }
                TransferActivity.TransferPage.NoTmp -> {
                    resetBrightness()
                    KLog.e(TAG, "setNewFragment--NoTmp")
                    initToolBarText(UIUtils.getString(R.string.copy_failed))
                    fragment = TempEmptyToAndFragment()
                }
                else -> null
            }
            // Commits with the page name as tag, replacing whatever is in ll_container.
            if (!exist && null != fragment) {
                val ft = fm.beginTransaction()
                ft.replace(R.id.ll_container, fragment!!, type.toString())
                ft.commit()
            }
        } catch (e: Exception) {
            KLog.e(TAG, "setNewFragment: ${e.localizedMessage}")
        }
        return true
    }

    /**
     * -1 means no finished native call is pending; startTransfer sets it to 1 or 0 after the call
     * returns, and onResume uses it with progress to resume routing.
     */
    private var transferResult = -1
    /**
     * Set by showErrorPage and read when the fail page's button is pressed; reset to TransferRetry
     * after each press.
     */
    private var failType = TransferActivity.TransferFailType.TransferRetry
    /**
     * Entry point for a new run: clears the saved merge result and error code, shows the progress
     * page, builds a fresh handler and then registers this fragment with the connect manager under
     * TAG, so callbacks that arrive right away find a handler. With a key uuid the start check 260
     * is queued 20 seconds later; without one the lost-device page is shown.
     */
    override fun setUIArguments(args: Bundle?) {
        super.setUIArguments(args)
        errorCode = 0
        setNewFragment(TransferActivity.TransferPage.Transfering)
        SaveUtils.saveMergeToAndTransResult(false, "")
        handler = MessageHandler(Looper.getMainLooper(), this)
        ServiceLocator.getInstance().connectManager.into(TAG)
        ServiceLocator.getInstance().connectManager.setmOnConnect(TAG, this)
        ServiceLocator.getInstance().connectManager.setmCallBack(TAG, this)
        if (!TextUtils.isEmpty(SaveInstanceUtil.getInstance().keyUuid)) {
            deviceLost = false
            progress = 0
            transferResult = -1
            battery = getBattery()
            KLog.e(TAG, "initData--mUUid:" + SaveInstanceUtil.getInstance().keyUuid + "}")
            launch {
                handler?.sendEmptyMessageDelayed(260, 20000)
            }
        } else {
            KLog.e(TAG, "initData--keyUuid is null")
            KLog.d(TAG, "setUIArguments--keyUuid is null, call lostDevice")
            lostDeviceConnect()
        }
    }

    /**
     * Routes after a finished copy using the saved result string split on the comma: for
     * "true,ABC" res is "true" and keyUuid is "ABC". Without a comma the Failed page is shown.
     * toBoolean gives true only for "true" in any letter case, so any other first part shows
     * Failed. A true result moves on only when both Manifest.db and the data path under
     * iosback_merge/<uuid>/ report a size above 0; otherwise the iOS space tip is shown.
     */
    private fun goToNextPage() {
        val readTransResult = SaveUtils.getMergeToAndTransResult()
        KLog.d(TAG, "readTransResult=$readTransResult")
        if (!TextUtils.isEmpty(readTransResult) && readTransResult.contains(",")) {
            val result = readTransResult.split(",")
            val res = result[0]
            val keyUuid = result[1]
            val manifestDb = BaseApplication.instance().filesDir().toString() + "iosback_merge/" + keyUuid + "/Manifest.db"
            val iosBackDir = BaseApplication.instance().filesDir().toString() + "iosback_merge/" + keyUuid + "/" + WBNameHelper.getIosDataName()
            KLog.d(TAG, "manifestDb = $manifestDb")
            KLog.d(TAG, "iosBackDir = $iosBackDir")

            launch {
                if (progress == 100 && iosBackDir.isEmpty()) {
                    iosBackDir.apply {
                        sendReport("transfer failed report",
                                "SocialAppBackup to android progress_cb:$progress iosDir is:$this manifestDb:$manifestDb")
                    }
                    showErrorMsg("try again")
                } else {
                    if (res.toBoolean()) {
                        if (FileUtils.getFileSize(iosBackDir) > 0 && FileUtils.getFileSize(manifestDb) > 0) {
                            SaveUtils.saveNeedMergeIosData(false)
                            // Even with the files ready, a detach since then leads to the
                            // lost-device page rather than the next step.
                            if (deviceLost) {
                                lostDeviceConnect()
                            } else {
                                toNextPage(AllStepActivity.StepPage.Transferring, Bundle())
                            }
                        } else {
                            tipIosSpace()
                        }
                    } else {
                        setNewFragment(TransferActivity.TransferPage.Failed)
                    }
                }
            }
        } else {
            setNewFragment(TransferActivity.TransferPage.Failed)
        }
    }

    private fun initToolBarText(@Suppress("SameParameterValue") msg: String) {
        // Sends the title to the host activity as an InitTitle step callback; a host that is not a
        // FragmentListener gets nothing.
        if (requireActivity() is IBaseFragment.FragmentListener<*>) {
            (requireActivity() as IBaseFragment.FragmentListener<AllStepActivity.StepPage>)
                    .onFragmentCallback(AllStepActivity.StepPage.InitTitle, msg)
        }
    }


    override fun onFragmentCallback(page: TransferActivity.TransferPage, e: Any) {
        // Receives button actions from child pages; only OpenFindMyPhone and Failed do work, the
        // other pages are only logged.
        when (page) {
            TransferActivity.TransferPage.Transfering -> {
                KLog.d(TAG, "onFragmentCallback--Transfering")
            }
            TransferActivity.TransferPage.TransferDone -> {
                KLog.d(TAG, "onFragmentCallback--TransferDone")
            }
            TransferActivity.TransferPage.UnlockPhone -> {
                KLog.d(TAG, "onFragmentCallback--UnlockPhone")
            }
            TransferActivity.TransferPage.OpenFindMyPhone -> {
                KLog.d(TAG, "onFragmentCallback--OpenFindMyPhone")
                // The find-phone page's action starts the copy again.
                startTransfer()
            }
            TransferActivity.TransferPage.Failed -> {
                KLog.d(TAG, "onFragmentCallback--Failed")
                // A lost device always leads back to connection selection, and the early return
                // keeps failType for the next press.
                if (deviceLost) {
                    openConnectSelect()
                    return
                }
                // resetPage shows the progress page at 0 first; each branch below then navigates
                // on or restarts.
                resetPage()
                when (failType) {
                    // Both space tips set this type, so the button skips the merge and continues
                    // to the Transferring step.
                    TransferActivity.TransferFailType.NoSpacesAndroid -> {
                        SaveUtils.saveNeedMergeIosData(false)
                        toNextPage(AllStepActivity.StepPage.Transferring, Bundle())
                    }
                    TransferActivity.TransferFailType.NeedReconnect -> {
                        KLog.d(TAG, "lostDeviceConnect finish click")
                        openConnectSelect()
                    }
                    TransferActivity.TransferFailType.RestartIphone -> {
                        KLog.d(TAG, "-40 need restart iphone finish click")
                        openConnectSelect()
                    }
                    TransferActivity.TransferFailType.RestartApp -> {
                        KLog.d(TAG, "restartApp finish click")
                        RxBus.getInstance()
                                .post(RestartAppEvent(true, "AllStepActivity"))
                    }
                    TransferActivity.TransferFailType.NoSpacesIphone -> {
                        resetConnectCallbacks()
                        KLog.d(TAG, "tipSpace finish click")
                        toNextPage(AllStepActivity.StepPage.Transferring, Bundle())
                    }
                    TransferActivity.TransferFailType.NoInstallWhatsApp -> {
                        resetConnectCallbacks()
                        KLog.d(TAG, "NoInstallWhatsApp finish click")
                        toNextPage(AllStepActivity.StepPage.Transferring, Bundle())
                        resetPage()
                    }
                    TransferActivity.TransferFailType.NeedPassWord -> {
                        resetConnectCallbacks()
                        toNextPage(AllStepActivity.StepPage.ForgetPassWord, Bundle())
                        resetPage()
                    }
                    else -> {
                        // TransferRetry and any other remaining type retry the copy unless the
                        // device was lost.
                        if (!deviceLost) {
                            startTransfer()
                        } else {
                            lostDeviceConnect()
                        }
                    }
                }
                // Reset so that a later fail page without its own type retries.
                failType = TransferActivity.TransferFailType.TransferRetry
            }
            else -> null
        }
    }

    /**
     * Shows the progress page at 0 and clears progress and transferResult, so onResume no longer
     * sees a finished copy.
     */
    internal fun resetPage() {
        setNewFragment(TransferActivity.TransferPage.Transfering, "")
        if (fragment is TransferingToAndFragment) {
            (fragment as TransferingToAndFragment).setProcess(0)
        }
        progress = 0
        transferResult = -1
    }

    /**
     * Starts one native copy. State from the last attempt is cleared, a lost device short-circuits
     * to the lost-device page, and free space is checked before anything runs. When the call
     * returns, progress is set to 100 and, if the fragment is still running and the coroutine
     * active, the outcome is posted as message 259 after 200 ms.
     */
    internal fun startTransfer() {
        transferResult = -1
        retryCount = 0
        errorCode = 0
        KLog.e(TAG, "startTransfer:KEY_UUID---" + SaveInstanceUtil.getInstance().keyUuid +
                "--KEY_ID--" + SaveInstanceUtil.getInstance().keyId)
        if (deviceLost) {
            KLog.d("startTransfer but device lost")
            lostDeviceConnect()
            return
        }
        // Five makes the next isDiskSpaceOk call count six and check at once instead of after four
        // more calls.
        spaceCheckCount = 5
        if (!isDiskSpaceOk()) return
        // Dims the screen to 40 of 255 during the copy; the failure pages restore the system
        // default.
        setScreenBrightnessValue(40)
        showTransferingPage()
        launch {
            var res = 0
            try {
                SaveUtils.setStartTransTime(System.currentTimeMillis())

                // The native call returns a Boolean, mapped to 1 or 0; the business variant is
                // chosen when isTransBusiness returns 1. The outcome is saved with the key uuid
                // for goToNextPage.
                res = if (ServiceLocator.getInstance().connectManager.socialAppIOSBackupToAndroid(
                                SaveInstanceUtil.getInstance().keyUuid, SaveInstanceUtil.getInstance().keyId,
                                getTmpDbPath(), logDir,
                                if (SaveUtils.isTransBusiness() == 1) {
                                    ConnectJNI.SocialAppKind.WABusiness_Social.id
                                } else {
                                    ConnectJNI.SocialAppKind.WhatsApp_Social.id
                                })) 1 else 0
                KLog.e(TAG, "startTransfer--result:${res != 0}" +
                        "--isDeviceDisConnect--$deviceLost")
                SaveUtils.saveMergeToAndTransResult(res != 0, SaveInstanceUtil.getInstance().keyUuid)
            } catch (e: Exception) {
                // On an exception res stays 0, so the run ends as a failed copy.
                e.printStackTrace()
                KLog.e(TAG, "startTransfer--socialAppAndroidToIOS e:$e")
            }
            // Set to 100 whatever the outcome; the 205 test in handleMessage and the read-timeout
            // handling in recordErrorMessage test for 100.
            progress = 100
            transferResult = if (res == 0) 1 else 0
            // With the fragment not running no message is posted; onResume later sees progress 100
            // with transferResult set and calls goToNextPage.
            if (isFragmentRunning && isActive) {
                KLog.d(TAG, "startTransfer--Handler res")
                val msg = Message()
                msg.what = 259
                msg.obj = res != 0 //true表示转移成功，false表示转移失败

                handler?.sendMessageDelayed(msg, 200)
            }

        }
    }

    /**
     * Maps a step-result code from BackupResult_cb to a page or action and stores it in errorCode
     * for the 259 branch. Any exception while doing so is sent as a report instead of reaching the
     * handler.
     */
    private fun recordErrorMessage(msg: Message) {
        // Handles the read-timeout description for code -1009 by progress: below 50 the
        // wait-for-backup page is shown, at exactly 100 the files on disk decide, and anything
        // else, including other descriptions or progress 50 to 99, shows Failed.
        fun handleLastFile() {
            if (msg.obj != null && msg.obj.toString() == "BACKUP_E_READ_TIMEOUT" && progress < 50) {
                KLog.e(" -1009  read backup file time out ")
                // NoTmp is placed and then replaced by the Failed page with the wait text through
                // showWaitBackupPage, which also drops queued messages.
                setNewFragment(TransferActivity.TransferPage.NoTmp)
                showWaitBackupPage()
            } else if (msg.obj != null && msg.obj.toString() == "BACKUP_E_READ_TIMEOUT" && progress == 100) {
                //only when get Manifest time out
                KLog.e(" -1009  read Manifest file time out, need to check is all file finish")
                checkAllFilesFinished()
            } else {
                setNewFragment(TransferActivity.TransferPage.Failed)
            }
        }
        try {
            errorCode = msg.arg1
            KLog.e(TAG, "mHandler--recordErr income--$errorCode")
            when (msg.arg1) {
                -1004, -37 -> {
                    // These codes show the find-phone page; its action restarts the copy through
                    // onFragmentCallback.
                    failReason("OpenFindmyiPhone", msg.arg2)
                    KLog.e(TAG, "KEY_STEP", "Check Find Iphone--step:${msg.arg1} result:$msg")
                    sendReport("transfer failed report", "OpenFindmyiPhone")
                    setNewFragment(TransferActivity.TransferPage.OpenFindMyPhone)
                }
                -40 -> {
                    // Goes straight to the lost-device page, which also cancels the transfer.
                    lostDeviceConnect()
                }
                -35 -> {
                    failReason("LockScreen", msg.arg2)
                    KLog.e(TAG, " -35 ->{ LockScreen")
                    sendReport("transfer failed report", "LockScreen")
                    setNewFragment(TransferActivity.TransferPage.Failed)
                }
                -31 -> {
                    failReason("BackupIsEncrypted", msg.arg2)
                    KLog.e(TAG, " -31 ->{ BackupIsEncrypted")
                    sendReport("transfer failed report", "BackupIsEncrypted")
                    setNewFragment(TransferActivity.TransferPage.Failed)
                }
                -355 -> {
                    failReason("LockScreeniOS13", msg.arg2)
                    KLog.e(TAG, " -355 ->{ LockScreeniOS13")
                    sendReport("transfer failed report", "LockScreeniOS13")
                    setNewFragment(TransferActivity.TransferPage.Failed)

                }
                -356 -> {
                    failReason("LockScreeniOS13Complete", msg.arg2)
                    KLog.e(TAG, " -356 ->{ LockScreeniOS13Complete")
                    sendReport("transfer failed report", "LockScreeniOS13Complete")
                    setNewFragment(TransferActivity.TransferPage.Failed)

                }
                3 -> {
                    val tip = UIUtils.getString(R.string.re_tips)
                    // Sets RestartIphone, whose button returns to connection selection.
                    showErrorPage(tip, TransferActivity.TransferFailType.RestartIphone)
                }
                207 -> {
                    failReason("NeedSetBackupPassword", msg.arg2)
                    sendReport("transfer failed report", "NeedSetBackupPassword")
                    KLog.e(TAG, " 207  ->{ NeedSetBackupPassword")
                    showNeedPasswordPage()
                }
                200 -> {
                    KLog.e(" 200  ->{ task canceling }")
                    // Re-arms the start check for 1 second later; it starts a new copy only if
                    // progress is 0 by then, otherwise it keeps polling up to the retry cap.
                    handler?.apply {
                        removeMessages(260)
                        sendEmptyMessageDelayed(260, 1000)
                    }
                }
                25 -> {
                    KLog.e(" 25   ->{ iCloud reading backup }")
                    setNewFragment(TransferActivity.TransferPage.NoTmp)
                    showWaitBackupPage()
                }
                -2000, -1012 -> {
                    KLog.e(" -2000||-1012   ->{ task canceled }")
                    // Clearing progress and retryCount lets the next queued 260 check start a
                    // fresh copy.
                    progress = 0
                    retryCount = 0
                }
                -1009 -> {
                    KLog.e(" -1009   ->{ ${msg.obj} }")
                    handleLastFile()
                }
                -1010 -> {
                    KLog.e(" -1010   ->{ BACKUP_E_DEVICE_REMOVED }")
                    lostDeviceConnect()
                }
                205, 104 -> {
                    failReason("MBErrorDomain", msg.arg2)
                    KLog.e(TAG, "205->{MBErrorDomain")
                    val tip = UIUtils.getString(R.string.manifest_file_not_found)
                    // Reached for 205 when the success test in handleMessage did not match; shows
                    // the manifest text with a retry button.
                    showErrorMsg(tip)
                }
                106 -> {
                    failReason("IOS_InsufficientFreeDevice", msg.arg2)
                    KLog.e(TAG, "106->{IOS_InsufficientFreeDevice")
                    sendReport("transfer failed report", "IOS_InsufficientFreeDevice")
                    // 106 is in the 259 branch's list, so this space page stays when the false
                    // outcome arrives.
                    tipIosSpace()
                }
                105 -> {
                    failReason("Android_InsufficientFreeDisk", msg.arg2)
                    KLog.e(TAG, "105 ->{ Android_InsufficientFreeDisk")
                    sendReport("transfer failed report", "Android_InsufficientFreeDisk")
                    tipSpace()
                }
                -6 -> {
                    // Reported as not installed only while the device is attached; after a detach
                    // the lost-device page wins.
                    if (!deviceLost) {
                        failReason("AppIsNoInstalled", msg.arg2)
                        KLog.e(TAG, "Tapp not install")
                        sendReport("transfer failed report", "AppIsNoInstalled")
                        tipWhatsappNotInstall()
                    } else {
                        lostDeviceConnect()
                    }
                }
                -5 -> {
                    failReason("BackupWillEncrypted", msg.arg2)
                    KLog.e(TAG, " -5 ->{ BackupWillEncrypted")
                    sendReport("transfer failed report", "BackupWillEncrypted")
                    setNewFragment(TransferActivity.TransferPage.Failed)
                }
                -4 -> {
                    failReason("iOSVersionIsHigh", msg.arg2)
                    KLog.e(TAG, " -4 ->{ iOSVersionIsHigh")
                    sendReport("transfer failed report", "iOSVersionIsHigh")
                    setNewFragment(TransferActivity.TransferPage.Failed)
                }
                -3 -> {
                    failReason("iOSVersionIsLow", msg.arg2)
                    sendReport("transfer failed report", "iOSVersionIsLow")
                    KLog.e(TAG, " -3 ->{ iOSVersionIsLow")
                    setNewFragment(TransferActivity.TransferPage.Failed)
                }
                -2 -> {
                    failReason("DisConnection", msg.arg2)
                    sendReport("transfer failed report", "DisConnection")
                    KLog.e(TAG, " -2 ->{ disconnection")
                    setNewFragment(TransferActivity.TransferPage.Failed)
                }
                -1 -> {
                    KLog.e(TAG, "TransferPage.Failed:-1->{ //未知错误")
                    failReason("unknown mistake", msg.arg2)
                    sendReport("transfer failed report", "TranferFailed")
                    setNewFragment(TransferActivity.TransferPage.Failed)
                }
                -27 -> {
                    failReason("InvalidPassWord", msg.arg2)
                    KLog.e(TAG, " -27 ->{ InvalidPassWord")
                    sendReport("transfer failed report", "InvalidPassWord")
                    setNewFragment(TransferActivity.TransferPage.Failed)
                }
                22 -> {
                    failReason("MDMEncryption", msg.arg2)
                    KLog.e(TAG, " 22 ->{ MDMEncryption")
                    sendReport("transfer failed report", "MDMEncryption")
                    setNewFragment(TransferActivity.TransferPage.Failed)
                }
                -8 -> {
                    failReason("DeviceGetInfoFailed", msg.arg2)
                    KLog.e(TAG, " -8 ->{ DeviceGetInfoFailed")
                    sendReport("transfer failed report", "DeviceGetInfoFailed")
                    setNewFragment(TransferActivity.TransferPage.Failed)
                }
                -7 -> {
                    failReason("DeviceInitFailed", msg.arg2)
                    KLog.e(TAG, " -7 ->{ DeviceInitFailed")
                    sendReport("transfer failed report", "DeviceInitFailed")
                    setNewFragment(TransferActivity.TransferPage.Failed)
                }
                else -> {
                    // A zero code cancels the pending start check without changing the page; any
                    // other unlisted code is reported and shows Failed.
                    if (msg.arg1 == 0) {
                        handler?.removeMessages(260)
                    } else {
                        sendReport("transfer failed report", "the errorCode is--" + msg.arg1)
                        setNewFragment(TransferActivity.TransferPage.Failed)
                    }
                }
            }
        } catch (e: Exception) {
            sendReport("transfer failed report", e.localizedMessage ?: "deal error code exception")
        }
    }

    internal fun reportTransferStats(transferStart: Long, transferEnd: Long, keyUuid: String) {
        // Runs in GlobalScope, so it keeps going after the fragment is gone. Sends the time since
        // the saved start time (only when that start is earlier than now), the battery used since
        // the snapshot in battery, and the size of this uuid's backup folder; failures are logged.
        GlobalScope.launch {
            try {
                val endTime = System.currentTimeMillis()
                val startTime = SaveUtils.getStartTransTime()
                if (startTime < endTime) {
                    sendEvent("Merge_Android_Transfer_Time",
                            TimeUtil.timeFormatIntervalStr(endTime - startTime))
                }
                sendEvent("Transfer_Android_Spend_Battery",
                        ToolUtil.batteryFormatIntervalStr(battery - getBattery()).toString())
                sendEvent("iOS_Size",
                        FileUtils.fileLengthFormatInterval(FileUtils.getFileSize(
                                BaseApplication.instance().filesDir().toString() +
                                        "iosback_merge/" + keyUuid)))
            } catch (e: Exception) {
                KLog.e(TAG, "handleMessage: ${e.localizedMessage}")
            }
        }
    }

    private fun showTransferingPage() {
        setNewFragment(TransferActivity.TransferPage.Transfering)
    }

    /*************************************** 生命周期等使用接口**********************************/
    override fun initData() {
        KLog.e(TAG, "initData--income")
    }

    override fun onStepChange(step: Int) {
        KLog.e(TAG, "onStepChange--$step")
    }

    override fun initView() {
        KLog.e(TAG, "initView--income")
        // The detach subscription lives until the view is destroyed. It always sets deviceLost;
        // the lost-device page is shown now only while the fragment is running, otherwise onResume
        // shows it.
        RxBus.getInstance().register(DeviceDetachedEvent::class.java,
                bindUntilEvent(FragmentEvent.DESTROY_VIEW), Consumer<DeviceDetachedEvent> {
            KLog.e(TAG, "mUsbReceiver--DeviceDetachedEvent")
            deviceLost = true
            if (isFragmentRunning) {
                lostDeviceConnect()
            }
        })
        setNewFragment(TransferActivity.TransferPage.Transfering)
    }

    override fun layoutId() = R.layout.to_ios_activity_transfering
    override fun onConnectResult(result: ConnectJNI.ConnectResult) {
        KLog.e(TAG, "onConnectResult--State:" + result.state)
    }

    override fun onUserInteraction(userInteraction: ConnectJNI.ConnectUserInteraction) {
        KLog.e(TAG, "onUserInteraction--")
    }

    override fun onDestroy() {
        KLog.e(TAG, "onDestroy--unRegisterReceiver")
        // Clearing and nulling the handler drops queued messages and any later callbacks; the
        // connect manager callbacks are then detached before the base class tears down.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        resetConnectCallbacks()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        KLog.d(TAG, "$progress && $transferResult")
        // Completes routing for a copy that ended while the fragment was paused.
        if (progress == 100 && transferResult != -1) {
            goToNextPage()
        }
        if (deviceLost && isFragmentRunning) {
            lostDeviceConnect()
        }
    }

    override fun onLivePageCall() {
        // Resets to the progress page at 0 and discards the handler; callbacks are dropped until
        // setUIArguments builds a new one.
        setNewFragment(TransferActivity.TransferPage.Transfering)
        if (fragment is TransferingFragment) {
            (fragment as TransferingFragment).showProcess(0)
        }
        deviceLost = false
        progress = 0
        handler?.removeCallbacksAndMessages(null)
        handler = null
        super.onLivePageCall()
    }

    override fun onBackPress(): Boolean {
        // Back presses are consumed and a confirmation is asked; confirming goes to connection
        // selection with the backup cancelled.
        showCancelDialog()
        return true
    }

    private fun showCancelDialog() {
        showDialog(UIUtils.getString(R.string.cancel_trans),
                UIUtils.getString(R.string.cancel), UIUtils.getString(R.string.yes),
                View.OnClickListener {
                    if (mDialog != null) {
                        mDialog!!.dismiss()
                    }
                }, View.OnClickListener {
                    if (mDialog != null) mDialog!!.dismiss()
                    openConnectSelect()
                })
    }

    override fun lazyLoad(view: View) {
    }

    /*****************************Connect 库回调处理************************************/
    override fun progress_cb(progress: Double) {}
    override fun BackupResult_cb(errorCode: Int, errorDesc: String?) {
        // Native step result, forwarded as message 257 with the code in arg1 and the description
        // in obj so recordErrorMessage runs on the main looper; dropped when handler is null.
        KLog.e(TAG, "BackupResult_cb--errorCode：$errorCode--errorDesc:$errorDesc")
        val message = Message()
        message.what = 257
        message.arg1 = errorCode
        message.obj = errorDesc
        handler?.sendMessage(message)
    }

    override fun transferStep(step: Int, result: Int) {}
    override fun Backupprogress_cb(progress: Double) {
        // Stores the percentage at once, truncated by toInt (99.9 becomes 99), then posts it as
        // message 256 for the bar and the space check.
        KLog.e(TAG, "Backupprogress_cb--${progress.toInt()}")
        this.progress = progress.toInt()
        val backupProgressMsg = Message()
        backupProgressMsg.what = 256
        backupProgressMsg.arg1 = progress.toInt()
        handler?.sendMessage(backupProgressMsg)
    }

    private fun tipIosSpace() {
        // Shows the fail page with the space text and type NoSpacesAndroid, plus a dialog whose
        // only button clears the need-merge flag and continues to the Transferring step, or to the
        // lost-device page after a detach.
        KLog.e(TAG, "tipIOSSpace--income")
        sendEvent("iOS_Not_Enough", "")
        val tip = UIUtils.getString(R.string.space_tips)
        showErrorPage(tip, TransferActivity.TransferFailType.NoSpacesAndroid)
        showImageDialog(
                UIUtils.getString(R.string.merge_fail_storage_full),
                R.drawable.wutsapper_ic_merge_fail, "",
                UIUtils.getString(R.string.not_merge),
                cancelClick = null, okClick = View.OnClickListener {
            mDialog?.dismiss()
            SaveUtils.saveNeedMergeIosData(false)
            if (deviceLost) {
                lostDeviceConnect()
            } else {
                toNextPage(AllStepActivity.StepPage.Transferring, Bundle())
            }
        }
        )
    }

    private fun tipSpace() {
        // Same flow as tipIosSpace with a different event; also reached from isDiskSpaceOk after
        // the backup was cancelled.
        KLog.e(TAG, "tipSpace--income")
        sendEvent("Android_Not_Enough", "")
        val tip = UIUtils.getString(R.string.space_tips)
        showErrorPage(tip, TransferActivity.TransferFailType.NoSpacesAndroid)
        showImageDialog(
                UIUtils.getString(R.string.merge_fail_storage_full),
                R.drawable.wutsapper_ic_merge_fail, "",
                UIUtils.getString(R.string.not_merge),
                cancelClick = null, okClick = View.OnClickListener {
            mDialog?.dismiss()
            SaveUtils.saveNeedMergeIosData(false)
            if (deviceLost) {
                lostDeviceConnect()
            } else {
                toNextPage(AllStepActivity.StepPage.Transferring, Bundle())
            }
        }
        )
    }

    private fun tipWhatsappNotInstall() {
        KLog.e(TAG, "tipWhatsappNotInstall--income")
        val tip = UIUtils.getString(R.string.app_installed_tips)
        showErrorPage(tip, TransferActivity.TransferFailType.NoInstallWhatsApp)
    }

    private fun showNeedPasswordPage() {
        KLog.e(TAG, "needSetPassword--income")
        val tip = UIUtils.getString(R.string.need_set_password)
        showErrorPage(tip, TransferActivity.TransferFailType.NeedPassWord)
    }

    private fun showWaitBackupPage() {
        val tip = UIUtils.getString(R.string.wait_iphone_backup_finish)
        showErrorPage(tip, TransferActivity.TransferFailType.TransferRetry)
    }

    private fun restartApp() {
        KLog.e(TAG, "restartApp--income")
        val tip = UIUtils.getString(R.string.restart_app)
        showErrorPage(tip, TransferActivity.TransferFailType.RestartApp)
    }

    private fun showErrorPage(msg: String, failType: TransferActivity.TransferFailType) {
        // Every error page passes here: failType is stored for the fail page's button, all queued
        // handler messages such as the 260 start check and the 259 end are dropped, and the Failed
        // page is shown with msg unless a fail page is already present.
        this.failType = failType
        handler?.removeCallbacksAndMessages(null)
        setNewFragment(TransferActivity.TransferPage.Failed, msg)
    }

    private fun showErrorMsg(errorMsg: String) {
        KLog.e(TAG, "showErrorMsg--income")
        showErrorPage(errorMsg, TransferActivity.TransferFailType.TransferRetry)
    }

    private fun failReason(reason: String, errorCode: Int): String {
        // Only logs; the returned value is the reason passed in.
        KLog.e(TAG, "failReason--$reason,fail code--$errorCode")
        return reason
    }

    /*****************************工具方法************************************/
    internal fun lostDeviceConnect() {
        // Dismisses any dialog, marks the device lost, cancels the transfer and shows the
        // reconnect page, whose button then goes to connection selection.
        mDialog?.dismiss()
        deviceLost = true
        ServiceLocator.getInstance().connectManager.cancelTransfer(TAG)
        KLog.d(TAG, "lostDeviceConnect--income")
        val tip = UIUtils.getString(R.string.device_lost_tip)
        showErrorPage(tip, TransferActivity.TransferFailType.NeedReconnect)
    }

    private fun openConnectSelect() {
        // Cancels the backup and detaches this fragment's callbacks before moving to connection
        // selection with lost_device set to true; resetPage then puts the child page back to
        // progress 0.
        cancelTransferTask()
        val b = Bundle()
        b.putBoolean("lost_device", true)
        toNextPage(AllStepActivity.StepPage.ConnectSelect, b)
        resetPage()
    }

    /**
     * Restores the system default screen brightness.
     */
    private fun resetBrightness() {
        val window = requireActivity().window
        val lp = window.attributes
        KLog.d(TAG, "resetBrightness--income$screenBrightness")
        // -1 removes the window's override so the system brightness applies.
        lp.screenBrightness = -1f
        window.attributes = lp
    }

    private fun setScreenBrightnessValue(value: Int) {
        // value is on a 0 to 255 scale and the window attribute on 0 to 1. The override is applied
        // when the current one is brighter than value, absent (0 or below) or full (1 or above).
        // With value 40: a current 0.5 is 127.5, so 40/255, about 0.157, is set; a current 0.1 is
        // 25.5 and is kept.
        val window = requireActivity().window
        val lp = window.attributes
        screenBrightness = lp.screenBrightness
        KLog.d(TAG, "setScreenBrightnessValue--income$screenBrightness")
        if (screenBrightness * 255 > value || (screenBrightness <= 0) || (screenBrightness >= 1)) {
            val brightness = value.toFloat() / 255
            KLog.d(TAG, "setScreenBrightnessValue--income$brightness")
            lp.screenBrightness = brightness
            window.attributes = lp
        } else {
            KLog.d(TAG, "Brightness in user is very low,no need change。" + screenBrightness * 255)
        }
    }

    /**
     * Restarts the transfer on the UI thread, or reports the lost device.
     */
    internal fun deleteAndRestartTransfer() {
        // Posts to the UI thread, since checkAllFilesFinished calls it from a coroutine.
        requireActivity().runOnUiThread {
            if (deviceLost) {
                lostDeviceConnect()
            } else {
                startTransfer()
            }
        }
    }

    internal fun isMergeFilesReady(): Boolean {
        // True only when both the Manifest.db path and the data path under iosback_merge/<uuid>/
        // report a size above 0 from FileUtils.getFileSize; goToNextPage applies the same test.
        val keyUuid = SaveInstanceUtil.getInstance().keyUuid
        val manifestDb = BaseApplication.instance().filesDir().toString() + "iosback_merge/" + keyUuid + "/Manifest.db"
        val iosBackDir = BaseApplication.instance().filesDir().toString() + "iosback_merge/" + keyUuid + "/" + WBNameHelper.getIosDataName()
        KLog.d(TAG, "manifestDb = $manifestDb")
        KLog.d(TAG, "iosBackDir = $iosBackDir")
        val iosBackDirSize = FileUtils.getFileSize(iosBackDir)
        val manifestDbSize = FileUtils.getFileSize(manifestDb)
        KLog.d(TAG, "iosBackDirSize = $iosBackDirSize")
        KLog.d(TAG, "manifestDbSize = $manifestDbSize")
        return iosBackDirSize > 0 && manifestDbSize > 0
    }

    private fun checkAllFilesFinished() {
        // Used when the manifest read times out at progress 100: present files are saved as a
        // successful result and routed, otherwise the copy restarts or the lost-device page
        // appears.
        launch {
            if (isMergeFilesReady()) {
                SaveUtils.saveMergeToAndTransResult(true, SaveInstanceUtil.getInstance().keyUuid)
                goToNextPage()
            } else {
                deleteAndRestartTransfer()
            }
        }
    }

    /**
     * 每执行5次执行一次磁盘容量检测，假如资源不足在此处进行提示
     *
     * @return false when the transfer was cancelled for lack of space
     */
    private fun isDiskSpaceOk(): Boolean {
        // The limit is 1024 * 1024 * 300 = 314,572,800 bytes. While a dialog is showing it returns
        // true without cancelling, so the space dialog is not opened twice.
        spaceCheckCount++
        if (spaceCheckCount >= 5) {
            spaceCheckCount = 0
            val availableMemory = DeviceStorage.availableSize()
            KLog.e(TAG, "transfer android device space=$availableMemory")
            if (availableMemory < 1024L * 1024 * 300) {
                if (mDialog != null && mDialog!!.isShowing) return true
                KLog.e(TAG, "transfer space not enough  ！！！")
                ServiceLocator.getInstance().connectManager.cancelBackup(TAG)
                tipSpace()
                return false
            }
        }
        return true
    }

    private fun cancelTransferTask() {
        // Cancels the native backup and detaches this fragment from the connect manager.
        ServiceLocator.getInstance().connectManager.cancelBackup(TAG)
        resetConnectCallbacks()
    }

    internal fun resetConnectCallbacks() {
        // Unregisters this fragment's callback and connect listener under TAG and resets the
        // manager's tag.
        ServiceLocator.getInstance().connectManager.setmCallBack(TAG, null)
        ServiceLocator.getInstance().connectManager.setmOnConnect(TAG, null)
        ServiceLocator.getInstance().connectManager.reSetTag()
    }

    private fun getTmpDbPath(): String {
        // Root folder handed to the native copy; the per-uuid Manifest.db and data path read
        // elsewhere lie beneath it.
        tmpDbPath = BaseApplication.instance().filesDir().toString() + "iosback_merge/"
        KLog.e(TAG, "getTmpDbPath: $tmpDbPath")
        return tmpDbPath
    }

    /**
     * Awaits isMergeFilesReady() before branching. When it reports leftover data the user is asked first;
     * otherwise the transfer starts at once.
     */
    private suspend fun CoroutineScope.checkOldDataAndStart() {
        // isMergeFilesReady runs in a child async and is awaited at once, so the branch waits for
        // the file check.
        val isAllFileFinishCheckTask = async { isMergeFilesReady() }
        val hasOldData = isAllFileFinishCheckTask.await()
        if (hasOldData) {
            KLog.e(
                TAG, "had old data !"
            )
            val instance = SaveInstanceUtil.getInstance()
            val toPath =
                BaseApplication.getInstance().getRootPath() + "iosback_merge/" + instance.keyUuid + "/" + WBNameHelper.getIosDataName()
            // File.lastModified gives 0 when the path is missing.
            val transferTime = NumberUtils.toLong(File(toPath).lastModified())
            // Ask the user whether to keep the data found from an earlier merge
            withContext(Dispatchers.Main) {
                val format =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(transferTime)
                val format1 =
                    String.format(UIUtils.getString(R.string.merge_data_has_data), format)
                showDialog(
                    format1,
                    UIUtils.getString(R.string.no),
                    UIUtils.getString(R.string.yes),
                    DismissDialogClickListener(this@TransferToAndActivity),
                    DismissAndSendResultClickListener(this@TransferToAndActivity)
                )
            }
        } else {
            // Before starting, the battery snapshot is sent as an event and saved.
            withContext(Dispatchers.Main) {
                KLog.e(TAG, "initView--startTransfer")
                sendEvent("Merge_Battery", ToolUtil.batteryFormatIntervalStr(battery))
                SaveUtils.saveMergeBattery(battery)
                startTransfer()
            }
        }
    }

}
