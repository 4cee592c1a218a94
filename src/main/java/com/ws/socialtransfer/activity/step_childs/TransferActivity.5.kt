package com.ws.socialtransfer.activity.step_childs

import android.content.Intent
import android.content.IntentFilter
import android.os.Message
import com.connection.ConnectJNI
import com.ws.socialtransfer.R
import com.ws.socialtransfer.fragment.TransferingFragment
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics

class TransferActivity : BaseFragment(), ConnectJNI.IOnConnect, ConnectJNI.onTransferCallBack,
        IBaseFragment.FragmentListener<TransferActivity.TransferPage> {

    companion object {
        /**
         * Kept in the companion, so it is shared by every instance and survives recreation of this
         * fragment.
         */
        private var isTransfering = false
    }

    var currentFragment: IBaseFragment? = null
    var mHandler: MyHandle? = null

    var isTransToAndroid = false
    var isDeviceDisConnect = false

    /**
     * Starts at 1 and is reset to 1 on cancel and in resetPage(). The -1009 branch compares it
     * against 50.
     */
    var progressNum = 1
    var doTransferStep = 0

    //error info
    var errorCode = 0
    var failReson: String = ""


    enum class TransferPage {
        WhatsappInstaled,
        OpenFindMyPhone,
        UnlockPhone,
        Transfering,
        TransferDone,     //转移完成
        StartTransfer,
        Failed,
        NoTmp,
        DeniedAuth,       //拒绝授权
        Auth
    }

    enum class TransferFailType {
        NoSpacesAndroid,
        NeedReconnect,       //需要重新连接
        RestartIphone,       //需要重启Iphone
        RestartApp,          //需要重启App
        NoSpacesIphone,
        TransferRetry,
        NoInstallWhatsApp,
        NeedPassWord,
        ToAndroidRetry,
        NoSpacesAndroidToAndroid
    }

    /**
     * Reset to 0 on -2000 and -1012.
     */
    private var cancelTaskCount = 0
    private var tryToReconnect = false

    /**
     * 安卓传输错误码处理
     */
    private fun recordErrToAndroid(message: Message) {
        if (errorCode == 0 && message.arg1 != 0) {
            try {
                // Clears any toast still showing, such as the 60 s unlock toast, before a new code
                // is handled.
                ToastUtil.getInstance().cancel()
                errorCode = message.arg1
                sendEvent("To_Android_Transfer_Error_Code", errorCode.toString())
                // The message text is sent only when obj is present.
                message.obj?.let { sendEvent("To_Android_Transfer_Error_Msg", it.toString()) }
                KLog.e(TAG, "mHandler--recordErr income--" + errorCode)

                when (message.arg1) {
                    -1010 -> {
                        KLog.e(" -1010   ->{ BACKUP_E_DEVICE_REMOVED }")
                        lostDeviceConnect()
                    }
                    // Code 200 means cancelling. Removing any pending 4100 first keeps exactly one
                    // 4100 queued, 10000 ms from the latest 200.
                    200 -> {
                        KLog.e(" 200  ->{ task canceling }")
                        isTransToAndroid = true
                        mHandler?.removeMessages(4100)
                        mHandler?.sendEmptyMessageDelayed(4100, 10000)
                    }
                    -2000, -1012 -> {
                        KLog.e(" -2000||-1012   ->{ task canceled }")
                        // After a cancel, progress and the cancel counter go back to their
                        // starting values.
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
                        // Shown only while the fragment has an activity. The duration is 60 * 1000
                        // = 60000 ms.
                        activity?.let { mActivity ->
                            ToastUtil.getInstance().show(mActivity,
                                    UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock),
                                    60 * 1000)
                        }
                        // Waiting for unlock is not a failure, so errorCode is cleared and a later
                        // code is still handled.
                        errorCode = 0
                    }

                    10001 -> {
                        KLog.d("NeedEnterIPhonePassword unlock screen success")
                        mDialog?.dismiss()
                        // Unlock succeeded, so errorCode is cleared, and the unlock dialog and the
                        // 60 s toast from 10000 are dismissed.
                        errorCode = 0
                        ToastUtil.getInstance().cancel()
                    }
                    -1009 -> {
                        KLog.e(" -1009   ->{ " + message.obj + " }")
                        // The read timeout is split by progressNum. Below 50 (e.g. 30) the iPhone
                        // backup is stopped and NoTmp is shown. At exactly 50 the Manifest is
                        // being read, so finished files are checked instead. Above 50 (e.g. 70) it
                        // drops to the generic backup_read_fail page.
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
                        // A -8 while tryToReconnect is false goes to deviceGetInfoFailed(). Only
                        // when tryToReconnect is true is it reported, the Failed page shown and
                        // the connection dropped.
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
                        // Same rule as -8: the failure is final only when tryToReconnect is true.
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
                        // -6 means WhatsApp is missing only while the device is still connected.
                        // After a disconnect it is handled as a lost connection.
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
                        // A mux error under -3 means the phone is locked, so the unlock message is
                        // shown instead of the Failed page.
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
     * -1 is the value resetPage() restores.
     */
    private var finishResult: Int = -1


    private fun registerUserReceiver() {
        KLog.d(TAG, "registerReceiver--income")
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so a receiver registered for it gets the
        // current battery state right away.
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        registerReceiver(mBatteryReceiver, intentFilter)
    }

    private var phoneBrightness = 1f

    private fun resetBrightness() {
        activity?.let {
            val window = it.window
            val layoutParams = window.attributes
            KLog.d(TAG, "resetBrightness--income" + phoneBrightness)
            // -1f is BRIGHTNESS_OVERRIDE_NONE: the window returns to the system brightness.
            // phoneBrightness is only logged here, not applied.
            layoutParams.screenBrightness = -1f
            window.attributes = layoutParams
        }
    }

    private fun resetPage() {
        isTransfering = false
        // The Transfering page must be set first, so currentFragment is a TransferingFragment
        // before showProcess(1) is called.
        setNewFragment(TransferPage.Transfering, false)
        if (currentFragment is TransferingFragment) {
            (currentFragment as TransferingFragment).showProcess(1)
        }
        // These match the field defaults, so a restarted transfer begins in the same state as a
        // new instance.
        progressNum = 1
        finishResult = -1
        doTransferStep = 0
    }

    internal fun restartApp() {
        KLog.e(TAG, "restartApp--income")
        val msg = UIUtils.getString(R.string.restart_app)
        showErrorPage(msg, TransferFailType.RestartApp)
    }

}
