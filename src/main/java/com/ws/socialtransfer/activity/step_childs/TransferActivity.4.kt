package com.ws.socialtransfer.activity.step_childs

import android.os.Message
import com.connection.ConnectJNI
import com.ws.socialtransfer.R
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

/**
 * A BaseFragment that receives connection and transfer callbacks. recordErr maps (step, code)
 * pairs from msg.arg1 and msg.arg2 to pages, reports and analytics.
 */
class TransferActivity : BaseFragment(), ConnectJNI.IOnConnect, ConnectJNI.onTransferCallBack, IBaseFragment.FragmentListener<TransferActivity.TransferPage>
{

    /**
     * Passed to showErrorPage to choose the kind of error shown.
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
     * Pages passed to setNewFragment; Failed is the usual end for an unrecoverable code.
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
     * Holds the reason text of the error that recordErr handled.
     */
    var failReson = ""

    private var tryToReconnect = false


    /**
     * Set by code 200 while a delayed 261 message is pending, so a repeated 200 does not schedule
     * it again.
     */
    var isWaiting = false

    var doDataTransfer = false


    /**
     * 0 means no error is recorded yet. Any other value makes recordErr ignore further codes.
     */
    var errorCode = 0


    //交易结果错误消息处理
    private fun recordErr(msg: Message) {
        // step 1024 reports codes 8..19 that are not errors
        if (msg.arg1 == 1024 && msg.arg2 > 7 && msg.arg2 < 20) return
        // Only the first nonzero code per transfer is handled, because later ones are dropped
        // while errorCode is set. Codes 10000 and 10001 reset it to 0, so they never block a later
        // real error. A zero arg2 means no error and is ignored.
        if (errorCode != 0 || msg.arg2 == 0) return
        try {
            // errorCode is set before any handling. If a branch throws, the catch below only
            // reports it, and every later error is still ignored.
            errorCode = msg.arg2
            KLog.e(TAG, "mHandler--recordErr income")
            // A first -8 is not sent as a fail code, because it is handled as a get-info failure.
            // It is only reported when tryToReconnect is set. If the device is disconnected,
            // -10086 is reported instead of the real code, e.g. "32 >> -10086".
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

                    setNewFragment(TransferPage.Failed, s2 = UIUtils.getString(R.string.crypt15_backup_guide_title))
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
                    SaveUtils.getDeviceVersion()
                    // Without tryToReconnect, this goes to deviceGetInfoFailed. With it set, the
                    // failure is treated as a lost connection.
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
                    setNewFragment(TransferPage.Failed, s2 = UIUtils.getString(R.string.crypt15_backup_guide_title))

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

                // Code 25 sends no failure report and leaves failReson unchanged; the user is only
                // asked to stop the backup on the iPhone.
                25 -> {
                    KLog.e(" 25   ->{ iCloud reading backup }")
                    needStopBackupInIphone()
                    sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，iCloud reading backup")

                }
                // These four codes all lead to the Find My iPhone page. No failure report is sent
                // for them.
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

                    // Code 105 goes to checkSpaces() rather than straight to a Failed page.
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
                    // Unlike the other codes, this raw name is stored without failReason(), and
                    // the app is restarted.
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
                    // The unlock hint stays up for 60000 ms (60 s) or until 10001 cancels it.
                    // errorCode goes back to 0, so this is not a final error.
                    activity?.let { UIUtils.getString(R.string.wut_ios_backup_need_ios_unlock).let { it1 -> ToastUtil.getInstance().show(it, it1, 60000) } }
                    errorCode = 0
                }
                10001 -> {
                    KLog.d("NeedEnterIPhonePassword unlock screen success")
                    // Unlocking closes any open dialog and the 60 s toast, and clears errorCode so
                    // later codes are handled again.
                    mDialog?.dismiss()
                    errorCode = 0
                    ToastUtil.getInstance().cancel()
                }

                200 -> {//任务想新的开始倒计时,但是要等上一个任务结束完毕
                    KLog.e(" 200  task want new start,but need wait cancel finish")
                    // isWaiting stops a repeated 200 from queuing more than one delayed 261
                    // message. The delay is 30000 ms, that is 30 s.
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
                    // If the device dropped, -1001 is treated as a disconnection whatever the step
                    // is.
                    if (isDeviceDisConnect) {
                        KLog.e(" ${msg.arg2}  ->{ Device DisConnect data be deleted so data miss.")
                        sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "Device DisConnect")
                        lostDeviceConnect()
                    } else {
                        KLog.e(" ${msg.arg2}  ->{ error code can not handle")
                        // At step 8, both finish-step flags and the first path are cleared before
                        // the restart, so the next run does not resume from them.
                        if (msg.arg1 == 8) {
                            SaveUtils.saveIsTransFinishStep2(false)
                            SaveUtils.saveIsTransFinishStep3(false)
                            SaveUtils.setToIosStepFirstPath("")
                            printDatabaseInfo(true)
                            restartApp()
                            sendEvent(AppAnalytics.Authorized_Restore_Fail_Msg, "${msg.arg2}，db miss")
                        } else if (msg.arg1 == 32) {
                            sendReport("transfer failed report", "-1001 ->android_InsufficientFreeDisk")
                            // At step 32, the copy-failed retry page is shown only when
                            // checkSpaces() returns true; otherwise only the event is sent. For
                            // any other step, -1001 shows no page, and errorCode stays set.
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
            // This runs after any handled code. Without storage permission, the database is
            // closed.
            if (!this@TransferActivity.hasStoragePermission()) {
                UIUtils.closeWssDb()
            }
        } catch (e: Exception) {
            // A null exception message is reported as "recordErr un know", so the report text is
            // never null.
            sendReport("transfer failed report", e.localizedMessage ?: "recordErr un know")
        }
    }

    /**
     * Receives the 261 message that recordErr posts 30 s after code 200.
     */
    var mHandler: MyHandle? = null


    /**
     * When true, fail-code events use -10086, and -1001 is handled as a lost connection.
     */
    var isDeviceDisConnect = false

}
