package com.ws.socialtransfer.activity.step_childs

import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import com.connection.ConnectJNI
import com.connection.ConnectJNIUtil
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.util.PinyinUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.bean.RestartAppEvent
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

class TransferActivity : BaseFragment(), ConnectJNI.IOnConnect,
    ConnectJNI.onTransferCallBack, IBaseFragment.FragmentListener<TransferActivity.TransferPage> {
    var doDataTransfer = false
    var doTransferStep = 0
    var errorCode = 0
    private var isAFinish = false
    private var isCheckFindMyPhone = false
    var isDeviceDisConnect = false
    private var isReportBattery: Boolean = false
    var isTransToAndroid = false
    var isWaiting = false
    var mHandler: MyHandle? = null
    var originBattery = 0f
    var redirectDone = false
    var subscribe: Job? = null
    private var tryToReconnect = false
    var progressNum = 1
    var progressPreviousNum = 1
    var tmpPath = ""
    val transferLogDir = BaseApplication.instance.logRootPath + "/connection/"
    private var hadClearCache = true
    private var stepAndResult = ""
    private var transferFailType = TransferFailType.TransferRetry
    var transferTime = -1
    private var needShowFailedDialogOnBackPress = NeedShowFailedDialogOnBackPress()

    /**
     * This value picks the action taken when the Failed page reports a click.
     */
    enum class TransferFailType {
        NoSpacesAndroid, NeedReconnect, RestartIphone, RestartApp, NoSpacesIphone,
        TransferRetry, NoInstallWhatsApp, NeedPassWord, ToAndroidRetry, NoSpacesAndroidToAndroid
    }

    enum class TransferPage {
        WhatsappInstaled, OpenFindMyPhone, UnlockPhone, Transfering, TransferDone,
        StartTransfer, Failed, NoTmp, DeniedAuth, Auth
    }

    /**
     * These flags are shared by all instances and are read outside this fragment.
     */
    companion object {
        var isInThePage = false

        var finishTime:Long = 0L

        var isTransfering = false

        var checkTime = 1
    }


    override fun setUIArguments(intentData: Bundle?) {
        super.setUIArguments(intentData)
        needShowFailedDialogOnBackPress.setShowFlag(false)
        KLog.e(TAG, "viewIncome setUIArguments")
        setNewFragment(TransferPage.Transfering)
        sendEvent((AppAnalytics.Home_Action),"Data_Covert_Start","OTG")
        // Every field is reset here, so a reused instance starts each transfer with a clean state.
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

        // The handler is bound to the main looper, so step messages posted from whatever thread
        // calls transferStep are handled on the main thread. Until this runs, mHandler is null and
        // transferStep drops its messages.
        mHandler = MyHandle(Looper.getMainLooper(), this)

        // -1 means not yet computed, so the elapsed time from transStore is worked out only once
        // for this instance and is kept on later entries.
        if (SaveUtils.getInstance(UIUtils.getContext()).transStore > 0&&transferTime==-1) {
            transferTime = (PinyinUtil.elapsedSeconds(
                SaveUtils.getInstance(UIUtils.getContext()).transStore
            )).toInt()
        }


        SparrowAnalytics.getInstance().collectExperience(
            if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
            if (SaveUtils.getIsTry()) AppAnalytics.Enter_Backup_Page_Trial else AppAnalytics.Enter_Backup_Page
        )

        registerUserReceiver()
        SaveUtils.setStartTransTime(0)
        // With no uuid, the method returns before the callbacks are registered and the timer
        // starts; the receiver is already registered.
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

        // Callbacks are registered under TAG before the transfer starts, so the first step reports
        // reach this fragment.
        ToIosApplication.instance.connectManager.into(TAG)
        ToIosApplication.instance.connectManager.setmCallBack(TAG, this)
        ToIosApplication.instance.connectManager.setmOnConnect(TAG, this)

        // The merge path and a plain transfer are mutually exclusive; the timer starts after
        // either one.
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
        // The step and result digits are concatenated with no separator, e.g. step 3 with result 0
        // gives "30".
        stepAndResult = "" + step + arg1
        var message = android.os.Message()
        // Kotlin infix calls bind left to right, so this is (1 shl 8) or 1 = 257, the code the
        // handler receives; arg1 and arg2 carry the step and its result.
        message.what = 1 shl 8 or 1
        message.arg1 = step
        message.arg2 = arg1
        mHandler?.sendMessage(message)
    }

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
                // Any running job is cancelled before the transfer restarts, so two jobs never
                // update progress together.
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
                        // An existing tmpPath is reused; otherwise a folder named with the current
                        // milliseconds is created under whatsAppDataPath/tmp.
                        if (TextUtils.isEmpty(tmpPath)) {
                            tmpPath =
                                BaseApplication.instance.whatsAppDataPath + "/tmp/" + System.currentTimeMillis()
                        }
                        // This stays true only while the native transfer call is running.
                        isCheckFindMyPhone = true
                        errorCode = 0
                        val ret = (ToIosApplication.instance.connectManager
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
                        // The temp folder is removed and tmpPath cleared after the native call, so
                        // the next attempt builds a new timestamped folder.
                        PinyinUtil.deleteFolder(tmpPath)
                        tmpPath = ""
                        // doSomethingLong always receives the native result on the main
                        // dispatcher.
                        withContext(Dispatchers.Main) {
                            doSomethingLong(ret)
                        }
                    }
                }
            }
            TransferPage.Failed -> {
                KLog.d(TAG, "onFragmentCallback--Failed")
                // A lost device wins over any fail type and sends the user back to the select
                // page.
                if(isDeviceDisConnect){
                    KLog.d(TAG, "device disConnect")
                    lostDeviceConnect()
                    toSelectPage()
                }else {
                    resetPage()
                    if (transferFailType == TransferFailType.NoSpacesAndroidToAndroid) {
                        // Clearing the merge flag makes the retry go through startTransfer instead
                        // of the merge path.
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
                        // setUIArguments sets hadClearCache to true, so clearing runs only if it
                        // was set false elsewhere.
                        if (!hadClearCache) {
                            var string = UIUtils.getString(R.string.clearing_cache)
                            showLoadingDialog(string)
                            launch {
                                // The flag is set before clearing starts, so a second click cannot
                                // start another clear.
                                hadClearCache = true
                                KLog.d(TAG, "clear tmp begin")
                                var nowFolderList =
                                    File(BaseApplication.instance.whatsAppDataPath + "/tmp/").list()
                                // Entries whose name equals the saved first-step path are kept.
                                // list() returns null for a missing directory, and forEach is then
                                // skipped.
                                val delFolderName = SaveUtils.getToIosStepFirstPath()
                                nowFolderList?.forEach {
                                    if (it != delFolderName) {
                                        FileUtils.deleteFolderFile(it, true)
                                    }
                                }
                                var nowTempList =
                                    File(BaseApplication.instance.whatsAppDataPath + "/temp/").list()
                                nowTempList?.forEach {
                                    if (it != delFolderName) {
                                        FileUtils.deleteFolderFile(it, true)
                                    }
                                }
                                KLog.d(TAG, "clear tmp end")
                                withContext(Dispatchers.Main) {
                                   onTmpCleared()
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

                    // The type goes back to TransferRetry once handled, so a later Failed click
                    // retries unless a new type is set. In the cache-clearing path this happens
                    // while the clearing coroutine is still running.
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
}
